/*
 * Hosts the NovSdk story home widget in a fragment container once DJXSdk has started, and connects
 * the reader to this app's ads and dialogs. Start-up runs either directly in onCreate or later
 * through a DJXStartEvent on the Bus, and the isInited flag lets only the first successful init
 * take effect. init builds one NovReaderConfig carrying four collaborators: an unlock listener
 * that shows rewarded videos, a reader listener that handles back presses, a middle-page ad
 * provider and a banner provider. Each ad code id is read from CsjSDKConfigManager at the moment
 * its ad is built.
 */
package com.elreto.klduanju.story

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.IBusListener
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.config.CsjSDKConfigManager
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.CsjAdBannerUtil
import com.elreto.klduanju.utils.CsjAdFeedUtil
import com.elreto.klduanju.utils.UIUtil
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.nov.api.NovSdk
import com.bytedance.sdk.nov.api.iface.INovBannerAdProvider
import com.bytedance.sdk.nov.api.iface.INovMiddlePageAdProvider
import com.bytedance.sdk.nov.api.iface.INovReaderListener
import com.bytedance.sdk.nov.api.iface.INovUnlockListener
import com.bytedance.sdk.nov.api.model.NovPage
import com.bytedance.sdk.nov.api.model.NovStory
import com.bytedance.sdk.nov.api.params.NovReaderConfig
import com.bytedance.sdk.nov.api.params.NovWidgetHomeParams
import com.bytedance.sdk.nov.api.widget.AbsNovBannerView
import com.bytedance.sdk.nov.api.widget.AbsNovPageView
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.nov.api.NovRewardAdResult

class StoryHomeActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "StoryHomeActivity"
    }

    /**
     * Set only after the fragment is committed, so a failed widget creation leaves it false and a
     * later start event can try again.
     */
    private var isInited = false

    /**
     * Kept as a field so onDestroy removes the same instance that onCreate added; any event other
     * than a successful DJXStartEvent is ignored.
     */
    private val function = IBusListener { event ->
        if (event is DJXStartEvent && event.isSuccess) {
            init()
        }
    }
    /**
     * Number of pages between middle-page ads, read by the provider below; stays 10 unless the
     * config gives a positive value.
     */
    private var pageInterval = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.story_activity_home)
        // Registered before the start check so that a start completing after this point still
        // reaches init.
        Bus.getInstance().addListener(function)
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listener so the bus no longer calls init on this finished activity.
        Bus.getInstance().removeListener(function)
    }

    private fun init() {
        // Both onCreate and the bus listener can call this; the guard keeps the container fragment
        // from being replaced twice.
        if (isInited) return
        val storyFeedPageInterval =
            CsjSDKConfigManager.config.shortStory.storyFeedPageInterval
        // Zero or negative values keep the current interval; for example a config value of 0 keeps
        // 10, while 5 makes it 5.
        if (storyFeedPageInterval > 0) {
            pageInterval = storyFeedPageInterval
        }
        val config = NovReaderConfig()
        // Paired with onShowCustomAd in the unlock listener, where this class loads and shows the
        // rewarded video itself.
        config.setRewardAdMode(NovReaderConfig.NovRewardAdMode.MODE_CUSTOM)
        config.setUnlockListener(createUnlockListener())
        config.setReaderListener(createReaderListener())
        config.setMiddlePageAdProvider(createMiddlePageAdProvider())
        // The provider builds a new banner view on every getView call.
        config.setBannerViewAdProvider(object : INovBannerAdProvider {
            override fun getView(): AbsNovBannerView? {
                return createReaderBanner()
            }
        })
        val widget = NovSdk.factory()?.createStoryHome(NovWidgetHomeParams(config))
        // A null factory or widget returns here with isInited still false and the container left
        // empty.
        if (widget == null) {
            return
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_container, widget.fragment)
            .commit()

        isInited = true
    }

    private fun createReaderListener(): INovReaderListener {
        return object : INovReaderListener {
            override fun onEnter(extraInfo: Map<String, Any>) {
                ElretoLog.d(TAG, "onEnter map=$extraInfo")
            }

            override fun onExit(extraInfo: Map<String, Any>) {
                ElretoLog.d(TAG, "onExit map=$extraInfo")
            }

            override fun onPageSelected(extraInfo: Map<String, Any>) {
                ElretoLog.d(TAG, "onPageSelected map=$extraInfo")
            }

            override fun onChapterSelected(extraInfo: Map<String, Any>): Pair<Boolean, String>? {
                ElretoLog.d(TAG, "onChapterSelected map=$extraInfo")
                return null
            }

            override fun onBookEnd(extraInfo: Map<String, Any>) {
                ElretoLog.d(TAG, "onBookEnd map=$extraInfo")
            }

            /**
             * Returning true sends back presses to onBackPressed below.
             */
            override fun isDelegateBackPressed(): Boolean {
                return true
            }

            override fun onBackPressed(
                context: Activity,
                story: NovStory,
                callback: INovReaderListener.INovBackCallback
            ) {
                // A story not yet on the shelf gets a dialog: confirm calls onShelf and then
                // onFinished, cancel calls only onFinished; a favorite story finishes at once.
                if (!story.isFavorite) {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                    builder.setTitle("要加入书架吗")
                    builder.setMessage("加入书架，方便下次查看哦。")
                    builder.setPositiveButton("确认") { dialog, _ ->
                        dialog.dismiss()
                        callback.onShelf()
                        callback.onFinished()
                    }
                    builder.setNegativeButton("取消") { dialog, _ ->
                        dialog.dismiss()
                        callback.onFinished()
                    }
                    builder.show()
                } else {
                    callback.onFinished()
                }
            }

        }
    }

    private fun createMiddlePageAdProvider(): INovMiddlePageAdProvider {
        return object : INovMiddlePageAdProvider {

            /**
             * Read at call time, so the value set in init is the one returned.
             */
            override fun getPageInterval(): Int {
                return this@StoryHomeActivity.pageInterval
            }

            /**
             * Each call creates a new page and starts a feed ad load into its content layout with
             * the configured code id.
             */
            override fun getView(): AbsNovPageView {
                val page = StoryMiddleAdPage(this@StoryHomeActivity)
                val csjConfig = CsjSDKConfigManager.config
                val storyFeedAdCodeId = csjConfig.shortStory.storyFeedAdCodeId
                CsjAdFeedUtil.inflateAdView(page.contentLayout, storyFeedAdCodeId)
                return page
            }
        }
    }

    /**
     * Builds the reader banner: a full-size StoryBannerView holding the inflated banner layout,
     * whose FrameLayout receives the loaded banner ad.
     */
    private fun createReaderBanner(): AbsNovBannerView {
        val context = this
        val view = StoryBannerView(context)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val adContainerView =
            View.inflate(view.context, R.layout.story_view_reader_banner, null)
        view.addView(adContainerView)

        val csjConfig = CsjSDKConfigManager.config
        val storyBannerAdCodeId = csjConfig.shortStory.storyBannerAdCodeId
        CsjAdBannerUtil.load(
            context,
            adContainerView.findViewById<FrameLayout>(R.id.fl_banner_container),
            storyBannerAdCodeId,
            0,
            50
        )

        // The reader is given a height of 50dp converted to pixels, separate from the layout
        // params set above.
        val height = UIUtil.dp2px(50f)
        view.realMeasureHeight = height
        return view
    }

    private fun createUnlockListener(): INovUnlockListener {
        return object : INovUnlockListener {
            /**
             * Only logs and shows a long toast; the ad itself comes from onShowCustomAd.
             */
            override fun onUnlockStart(storyInfo: NovStory, pageInfo: NovPage) {
                ElretoLog.d(TAG, "onUnlockStart story=$storyInfo, page=$pageInfo")
                Toast.makeText(
                    this@StoryHomeActivity,
                    "观看激励视频，解锁故事新章节",
                    Toast.LENGTH_LONG
                ).show()
            }

            override fun onUnlockEnd(
                isSuccess: Boolean,
                status: INovUnlockListener.UnlockErrorStatus?,
                storyInfo: NovStory?,
                pageInfo: NovPage?,
            ) {
                ElretoLog.d(
                    TAG,
                    "onUnlockEnd isSuccess=$isSuccess status=$status story=$storyInfo, page=$pageInfo"
                )
            }

            /**
             * Loads a rewarded video with the configured code id and shows it once it loads; the
             * reader learns the outcome only through callback.onRewardVerify.
             */
            override fun onShowCustomAd(callback: INovUnlockListener.CustomAdCallback) {
                ElretoLog.d(TAG, "onShowCustomAd")

                val csjConfig = CsjSDKConfigManager.config
                val storyRewardedAdCodeId = csjConfig.shortStory.storyRewardedAdCodeId

                val adSlot = AdSlot.Builder()
                    .setCodeId(storyRewardedAdCodeId)
                    .setAdLoadType(TTAdLoadType.LOAD)
                    .build()
                TTAdSdk.getAdManager()
                    .createAdNative(this@StoryHomeActivity)
                    .loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
                        override fun onError(p0: Int, p1: String?) {
                            // Reported as no reward, so the reader does not wait for an ad that never shows.
                            callback.onRewardVerify(NovRewardAdResult(false))
                        }

                        override fun onRewardVideoAdLoad(ttRewardVideoAd: TTRewardVideoAd?) {
                            // Prevents a second report: once onRewardArrived has reported,
                            // onAdClose stays silent. For example, reward then close reports once
                            // with the reward's validity, while close alone reports false once.
                            var rewarded = false
                            ttRewardVideoAd?.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                                override fun onAdShow() {
                                    callback.onShow("")
                                }

                                override fun onAdVideoBarClick() {
                                }

                                override fun onAdClose() {
                                    // Closed before the reward: reported as failed so the reader does not wait.
                                    if (!rewarded) callback.onRewardVerify(NovRewardAdResult(false))
                                }

                                @Deprecated("Deprecated in Java")
                                override fun onRewardVerify(
                                    rewardVerify: Boolean,
                                    rewardAmount: Int,
                                    rewardName: String,
                                    errorCode: Int,
                                    errorMsg: String
                                ) {
                                }

                                override fun onRewardArrived(
                                    isRewardValid: Boolean,
                                    rewardType: Int,
                                    extraInfo: Bundle
                                ) {
                                    rewarded = true
                                    // The result follows isRewardValid, so a reward that arrives
                                    // but is invalid still reports false.
                                    val result = NovRewardAdResult(isRewardValid)
                                    callback.onRewardVerify(result)
                                }

                                override fun onSkippedVideo() {
                                }

                                override fun onVideoComplete() {
                                }

                                override fun onVideoError() {
                                }

                            })
                            // With a null ad, neither the listener is set nor the show call made.
                            ttRewardVideoAd?.showRewardVideoAd(this@StoryHomeActivity)
                        }

                        @Deprecated("Deprecated in Java")
                        override fun onRewardVideoCached() {
                        }

                        override fun onRewardVideoCached(p0: TTRewardVideoAd?) {
                        }

                    })
            }
        }
    }
}
