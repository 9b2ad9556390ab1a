/*
 * Builds a settings screen for opening a short story in the Nov reader, then opens the story with
 * those settings. onCreate listens on the bus and checks DJXSdk so that isSdkInit turns true once
 * the DJX SDK has started. The enter button needs that flag and a numeric story ID before it
 * requests the story, seeds lockMap and calls openReader. openReader reads the switches, spinners
 * and text fields into a NovReaderConfig and attaches the providers and listeners built by the
 * create methods. Those objects keep reading this activity's views while the reader runs, and they
 * share lockMap to track which chapters count as locked.
 */
package com.elreto.klduanju.story

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible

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
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.nov.api.INovCallback
import com.bytedance.sdk.nov.api.NovRewardAdResult
import com.bytedance.sdk.nov.api.NovSdk
import com.bytedance.sdk.nov.api.iface.INovBannerAdProvider
import com.bytedance.sdk.nov.api.iface.INovLockerInterceptor
import com.bytedance.sdk.nov.api.iface.INovLockerViewProvider
import com.bytedance.sdk.nov.api.iface.INovMenuDialogViewProvider
import com.bytedance.sdk.nov.api.iface.INovMiddleLineAdProvider
import com.bytedance.sdk.nov.api.iface.INovMiddlePageAdProvider
import com.bytedance.sdk.nov.api.iface.INovReaderListener
import com.bytedance.sdk.nov.api.iface.INovUnlockListener
import com.bytedance.sdk.nov.api.model.NovPage
import com.bytedance.sdk.nov.api.model.NovStory
import com.bytedance.sdk.nov.api.params.NovReaderConfig
import com.bytedance.sdk.nov.api.params.NovWidgetReaderParams
import com.bytedance.sdk.nov.api.widget.AbsNovBannerView
import com.bytedance.sdk.nov.api.widget.AbsNovLineView
import com.bytedance.sdk.nov.api.widget.AbsNovLockerView
import com.bytedance.sdk.nov.api.widget.AbsNovMenuDialogView
import com.bytedance.sdk.nov.api.widget.AbsNovPageView
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.kyleduo.switchbutton.SwitchButton

import java.util.LinkedHashMap

import kotlin.Pair

class StoryReaderConfigActivity : AppCompatActivity() {

    companion object {
        /**
         * Used as the tag for every ElretoLog call in this activity.
         */
        private const val TAG = "ReaderConfigFragment"
    }

    /**
     * Maps chapter numbers as strings ("1", "2", ...) to whether that chapter is locked. Both
     * seeding loops insert keys in ascending order, and onChapterSelected depends on that order to
     * find the first locked chapter. Example with total 3: after the request it holds {"1"=true,
     * "2"=false, "3"=false}; after onEnter all three are true; a successful unlock of chapter "2"
     * sets "2"=false again.
     */
    val lockMap = LinkedHashMap<String, Boolean>()
    /**
     * Null stands for the spinner's first entry and is passed to setDefaultPageTurnMode unchanged.
     */
    private var pageTurnMode: NovReaderConfig.NovPageTurnMode? = null
    /**
     * Null leaves the end-page card style unset, because openReader applies it only when it is
     * non-null.
     */
    private var myEndPageCardStyle: NovReaderConfig.NovEndPageCardStyle? = null
    /**
     * Set either by onCreate's direct check or by the bus event, whichever comes first. No code
     * here sets it back to false.
     */
    private var isSdkInit: Boolean = false

    /**
     * Only a successful DJXStartEvent sets the flag; other events and failed starts change
     * nothing. The listener is kept in a field so onDestroy can remove the same instance.
     */
    private val busListener = IBusListener { event ->
        if (event is DJXStartEvent && event.isSuccess) {
            isSdkInit = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.story_activity_reader_config)
        // Registering before the direct check means a start that finishes after the check is still
        // caught by the listener.
        Bus.getInstance().addListener(busListener)
        if (DJXSdk.isStartSuccess()) {
            isSdkInit = true
        }
        initView()
    }

    /**
     * Gives each switch a listener that keeps its label in step, fills the two spinners, and wires
     * the enter button. The switch states themselves are read only later, by openReader and the
     * reader listener.
     */
    private fun initView() {
        findViewById<SwitchButton>(R.id.item_btn_ad_mode).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.item_tv_ad_mode).text = if (isChecked) "自定义" else "默认"
        }
        findViewById<SwitchButton>(R.id.item_btn_use_custom_locker).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.item_tv_use_custom_locker).text = if (isChecked) "自定义" else "默认"
        }

        findViewById<SwitchButton>(R.id.item_btn_use_custom_dialog).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.item_tv_use_custom_dialog).text = if (isChecked) "自定义" else "默认"
        }
        findViewById<SwitchButton>(R.id.item_btn_insert_locker).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.item_tv_insert_locker).text = if (isChecked) "开启" else "关闭"
        }

        // Checked before the listener is attached, so the listener does not run for this initial
        // state. The label and the count and start rows keep what the layout defines until the
        // first toggle.
        findViewById<SwitchButton>(R.id.item_btn_insert_middle_ad_line).isChecked = true
        findViewById<SwitchButton>(R.id.item_btn_insert_middle_ad_line).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.item_tv_insert_middle_ad_line).text = if (isChecked) "开启" else "关闭"
            // The line-ad count and start rows are visible only while the line-ad switch is on.
            findViewById<RelativeLayout>(R.id.layout_middle_ad_line_count).isVisible = isChecked
            findViewById<RelativeLayout>(R.id.layout_middle_ad_line_start).isVisible = isChecked
        }

        findViewById<SwitchButton>(R.id.item_btn_insert_middle_ad_page).isChecked = true
        findViewById<SwitchButton>(R.id.item_btn_insert_middle_ad_page).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.item_tv_insert_middle_ad_page).text = if (isChecked) "开启" else "关闭"
            // Only the interval row depends on the page-ad switch.
            findViewById<RelativeLayout>(R.id.layout_middle_ad_page_interval).isVisible = isChecked
        }

        findViewById<SwitchButton>(R.id.item_btn_add_reader_banner).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.item_tv_add_reader_banner).text = if (isChecked) "开启" else "关闭"
        }

        findViewById<SwitchButton>(R.id.item_btn_show_exit_dialog).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.item_tv_show_exit_dialog).text = if (isChecked) "开启" else "关闭"
        }


        findViewById<Spinner>(R.id.item_sp_page_turn_mode).apply {
            val adapter = ArrayAdapter.createFromResource(
                this@StoryReaderConfigActivity,
                R.array.story_page_turn_mode_array,
                R.layout.drama_spinner_item)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.adapter = adapter
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long,
                ) {
                    // Positions map onto the order of story_page_turn_mode_array: 0 and anything
                    // past 4 give null, and, for example, position 2 gives
                    // TURN_LEFT_RIGHT_SIMULATE. Reordering the array without changing this mapping
                    // selects a different mode.
                    pageTurnMode = when (position) {
                        0 -> null
                        1 -> NovReaderConfig.NovPageTurnMode.TURN_LEFT_RIGHT_TRANSLATE
                        2 -> NovReaderConfig.NovPageTurnMode.TURN_LEFT_RIGHT_SIMULATE
                        3 -> NovReaderConfig.NovPageTurnMode.TURN_LEFT_RIGHT_SLIP
                        4 -> NovReaderConfig.NovPageTurnMode.TURN_UP_DOWN
                        else -> null
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    pageTurnMode = null
                }

            }
        }

        findViewById<Spinner>(R.id.item_sp_endpage_card_style).apply {
            val adapter = ArrayAdapter.createFromResource(
                this@StoryReaderConfigActivity,
                R.array.story_endpage_card_style_array,
                R.layout.drama_spinner_item)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.adapter = adapter
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long,
                ) {
                    // Same scheme as the page-turn spinner: position 0 or an unknown position
                    // means no style, 1 means text only, 2 means mixed.
                    myEndPageCardStyle = when (position) {
                        0 -> null
                        1 -> NovReaderConfig.NovEndPageCardStyle.STYLE_ONLY_TEXT
                        2 -> NovReaderConfig.NovEndPageCardStyle.STYLE_MIX
                        else -> null
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    myEndPageCardStyle = null
                }

            }
        }

        findViewById<Button>(R.id.btn_enter_reader).setOnClickListener {
            // The checks run in order: first the SDK flag, then a parsable ID. The story is
            // requested only when both pass.
            if (!isSdkInit) {
                Toast.makeText(this, "SDK 未完成初始化", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // toIntOrNull gives null for blank text, letters and values outside the Int range; for
            // example, "12a" and "3000000000" both fail.
            val storyId = findViewById<EditText>(R.id.item_et_book_id).text.toString().toIntOrNull()
            // Empty or non-numeric input only shows a toast. If service() returns null, nothing is
            // requested and no message is shown.
            if (storyId == null) {
                Toast.makeText(this, "请输入正确的短故事 ID", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Requests the single parsed ID. The callback below both seeds lockMap and opens the
            // reader, so nothing opens until the response arrives.
            NovSdk.service()?.requestStoryByIds(
                listOf(storyId),
                1,
                20,
                object : INovCallback<List<NovStory>> {
                    override fun onSuccess(data: List<NovStory>, others: DJXOthers?) {
                        // Only the first returned story is used.
                        val story = data.first()
                        // For total 4 this writes "1"=true and "2" to "4"=false. When total is 0,
                        // the range 1..0 is empty and nothing is written.
                        for (i in 1..story.total) {
                            lockMap[i.toString()] = i == 1
                        }
                        // openReader reads the switches and fields at this moment, so changes made
                        // while the request is pending are picked up.
                        openReader(story)
                    }

                    // A failed request shows the error code in a toast and logs both the code and
                    // the message; lockMap is left untouched.
                    override fun onError(error: DJXError) {
                        Toast.makeText(
                            this@StoryReaderConfigActivity,
                            "短故事请求失败，code=${error.code}",
                            Toast.LENGTH_SHORT
                        ).show()
                        ElretoLog.e(
                            TAG,
                            "requestStoryByIds error code=${error.code}, msg=${error.msg}"
                        )
                    }

                })
        }
    }

    /**
     * Reads every option from the views at call time. A switch that is off leaves its config field
     * unset by this method. Custom views and ads are not built here; the providers build them each
     * time the reader asks.
     */
    fun openReader(storyInfo: NovStory) {
        val readerConfig = NovReaderConfig()
        // The same rewarded code ID is read again in onShowCustomAd when the custom mode loads its
        // own ad.
        readerConfig.rewardCodeId =
            CsjSDKConfigManager.config.shortStory.storyRewardedAdCodeId
        readerConfig.setRewardAdMode(
            if (findViewById<SwitchButton>(R.id.item_btn_ad_mode).isChecked) {
                NovReaderConfig.NovRewardAdMode.MODE_CUSTOM
            } else {
                NovReaderConfig.NovRewardAdMode.MODE_SDK
            })
        // Both listeners are set on every open, whatever the switches say.
        readerConfig.unlockListener = createUnlockListener()
        readerConfig.readerListener = createReaderListener()

        if (findViewById<SwitchButton>(R.id.item_btn_use_custom_locker).isChecked) {
            // Each getView call builds a fresh locker view rather than reusing one.
            readerConfig.setCustomLockerViewProvider(object : INovLockerViewProvider {
                override fun getView(): AbsNovLockerView {
                    return createCustomLockerView()
                }

            })
        }

        if (findViewById<SwitchButton>(R.id.item_btn_use_custom_dialog).isChecked) {
            readerConfig.setCustomMenuDialogViewProvider(object : INovMenuDialogViewProvider {
                override fun getView(): AbsNovMenuDialogView {
                    return createCustomDialogView()
                }

            })
        }
        // The insert-locker switch also decides, inside onChapterSelected, whether chapter
        // selection reports a lock.
        if (findViewById<SwitchButton>(R.id.item_btn_insert_locker).isChecked) {
            readerConfig.lockerInterceptor = createLockerInterceptor()
        }
        // The switch alone is not enough: both fields must parse as Int. For example, start "3"
        // with an empty interval adds no line ads. The provider's toInt calls parse these same two
        // fields.
        if (findViewById<SwitchButton>(R.id.item_btn_insert_middle_ad_line).isChecked &&
            findViewById<EditText>(R.id.item_et_middle_ad_line_start).text.toString().toIntOrNull() != null &&
            findViewById<EditText>(R.id.item_et_middle_ad_line_interval).text.toString().toIntOrNull() != null
        ) {
            readerConfig.middleLineAdProvider = createMiddleLineAdProvider()
        }

        // Only the switch is checked here; the provider parses the interval field later.
        if (findViewById<SwitchButton>(R.id.item_btn_insert_middle_ad_page).isChecked) {
            readerConfig.middlePageAdProvider = createMiddlePageAdProvider()
        }

        if (findViewById<SwitchButton>(R.id.item_btn_add_reader_banner).isChecked) {
            readerConfig.bannerViewAdProvider = object : INovBannerAdProvider {
                override fun getView(): AbsNovBannerView {
                    return createReaderBanner()
                }
            }
        }
        // Passed even when null, unlike the text sizes and the card style, which are skipped when
        // absent.
        readerConfig.setDefaultPageTurnMode(pageTurnMode)
        // Like the end-page size below, the default text size is skipped when blank.
        findViewById<EditText>(R.id.item_et_default_para_text_size).text.toString().toIntOrNull()
            ?.let {
                readerConfig.setDefaultTextSize(it)
            }
        findViewById<EditText>(R.id.item_et_reader_end_rec_size).text.toString().toIntOrNull()
            ?.let {
                readerConfig.setEndPageRecSize(it)
            }
        // Applied only when the spinner picked a style other than position 0.
        myEndPageCardStyle?.let {
            readerConfig.setEndPageCardStyle(it)
        }
        val params = NovWidgetReaderParams(
            storyInfo,
            readerConfig)
        // Because of the safe call, if factory() returns null nothing opens and no message
        // appears.
        NovSdk.factory()?.openReader(params)
    }

    /**
     * Wraps the inflated locker layout in a StoryLockerView that fills its parent. It registers
     * the layout's btn_locker as the unlock button and sets its real measure height to 550dp
     * converted to pixels.
     */
    private fun createCustomLockerView(): StoryLockerView {
        val lockerView = StoryLockerView(this)
        lockerView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        val view = View.inflate(this, R.layout.story_view_reader_locker, null)
        lockerView.addView(view)
        lockerView.setUnlockButton(view.findViewById(R.id.btn_locker))
        lockerView.setRealMeasureHeight(UIUtil.dp2px(550F))
        return lockerView
    }

    /**
     * Builds a StoryMenuDialogView that fills its parent and holds the custom dialog layout. The
     * layout's two buttons only show toasts.
     */
    private fun createCustomDialogView(): StoryMenuDialogView {
        val dialogView = StoryMenuDialogView(this)
        dialogView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        val view = View.inflate(this, R.layout.story_view_reader_custom_dialog, null)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        view.findViewById<Button>(R.id.button1).setOnClickListener {
            Toast.makeText(this, "进入广告1", Toast.LENGTH_SHORT).show()
        }
        view.findViewById<Button>(R.id.button2).setOnClickListener {
            Toast.makeText(this, "进入广告2", Toast.LENGTH_SHORT).show()
        }
        dialogView.addView(view)
        return dialogView
    }

    private fun createUnlockListener(): INovUnlockListener {
        return object : INovUnlockListener {
            /**
             * Only logs; lockMap changes only when an unlock ends.
             */
            override fun onUnlockStart(
                storyInfo: NovStory,
                pageInfo: NovPage,
            ) {
                ElretoLog.d(TAG, "onUnlockStart story=${storyInfo}, page=${pageInfo}")
            }

            override fun onUnlockEnd(
                isSuccess: Boolean,
                status: INovUnlockListener.UnlockErrorStatus?,
                storyInfo: NovStory?,
                pageInfo: NovPage?,
            ) {
                ElretoLog.d(
                    TAG,
                    "onUnlockEnd isSuccess=$isSuccess status=$status story=${storyInfo}, page=${pageInfo}"
                )
                // Only a successful unlock clears an entry, keyed by the page's chapterId. For
                // example, unlocking chapter "2" sets "2"=false, so the interceptor stops blocking
                // its first page and onChapterSelected reports it as unlocked.
                if (isSuccess) {
                    pageInfo?.let {
                        lockMap[it.chapterId] = false
                    }
                }
            }

            /**
             * Loads and shows a rewarded video itself; the reader learns the result only through
             * callback.onShow and callback.onRewardVerify; a failed load or a close before the
             * reward is reported as no reward, so the reader does not wait.
             */
            override fun onShowCustomAd(callback: INovUnlockListener.CustomAdCallback) {
                ElretoLog.d(TAG, "onShowCustomAd")
                val adId = CsjSDKConfigManager.config.shortStory.storyRewardedAdCodeId;
                // TTAdLoadType.LOAD marks this as a load made at the moment the ad is needed; the
                // code ID comes from the shared short-story config.
                val adSlot: AdSlot = AdSlot.Builder()
                    .setCodeId(adId)
                    .setAdLoadType(TTAdLoadType.LOAD)
                    .build()
                TTAdSdk.getAdManager().createAdNative(this@StoryReaderConfigActivity)
                    .loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
                        // A failed load still reports an unverified reward, so the unlock ends
                        // instead of waiting.
                        override fun onError(code: Int, message: String?) {
                            callback.onRewardVerify(NovRewardAdResult(false))
                        }

                        override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                            // A new flag for each load, captured by the interaction listener
                            // below; it records whether a reward result has already been sent.
                            var rewarded = false
                            ad?.setRewardAdInteractionListener(object :
                                TTRewardVideoAd.RewardAdInteractionListener {
                                override fun onAdShow() {
                                    Toast.makeText(
                                        this@StoryReaderConfigActivity,
                                        "自定义广告展示",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    // Tells the reader the ad is showing before any reward result
                                    // arrives.
                                    callback.onShow("")
                                }

                                override fun onAdVideoBarClick() {
                                }

                                override fun onAdClose() {
                                    // Skips the report when a reward already arrived, so closing
                                    // after onRewardArrived does not send a second, negative
                                    // result.
                                    if (!rewarded) callback.onRewardVerify(NovRewardAdResult(false))
                                }

                                override fun onVideoComplete() {
                                }

                                override fun onRewardArrived(
                                    isRewardValid: Boolean,
                                    rewardType: Int,
                                    extraInfo: Bundle,
                                ) {
                                    // Set before the callback, so the later onAdClose sees it.
                                    rewarded = true
                                    // isRewardValid is passed through unchanged, so an invalid
                                    // reward also reaches the reader as a result of false.
                                    val result = NovRewardAdResult(isRewardValid)
                                    callback.onRewardVerify(result)
                                }

                                override fun onSkippedVideo() {
                                }

                                override fun onVideoError() {
                                }

                                @Deprecated("Deprecated in Java")
                                override fun onRewardVerify(
                                    rewardVerify: Boolean,
                                    rewardAmount: Int,
                                    rewardName: String,
                                    code: Int,
                                    msg: String,
                                ) {
                                }
                            })
                            // Called after the interaction listener is attached, so onAdShow and
                            // onRewardArrived have a receiver.
                            ad?.showRewardVideoAd(this@StoryReaderConfigActivity)
                        }

                        @Deprecated("Deprecated in Java")
                        override fun onRewardVideoCached() {

                        }

                        override fun onRewardVideoCached(ad: TTRewardVideoAd?) {

                        }

                    })
            }

        }
    }

    /**
     * Intercepts only the first page (pageIndex 0) of a chapter whose lockMap entry is true. A
     * missing key counts as unlocked because null == true is false. Example: with chapter "3"
     * locked, pageIndex 0 gives true and pageIndex 1 gives false.
     */
    private fun createLockerInterceptor(): INovLockerInterceptor {
        return object : INovLockerInterceptor {
            override fun onInterceptPage(pageInfo: NovPage): Boolean {
                return lockMap[pageInfo.chapterId] == true && pageInfo.pageIndex == 0
            }
        }
    }

    private fun createReaderListener(): INovReaderListener {
        return object : INovReaderListener {
            // Switch state is read once, when the listener is created
            private val delegateBackPressed =
                findViewById<SwitchButton>(R.id.item_btn_show_exit_dialog).isChecked

            /**
             * Returns the value captured when openReader built this listener; toggling the switch
             * afterwards has no effect on this reader session.
             */
            override fun isDelegateBackPressed(): Boolean {
                return delegateBackPressed
            }

            override fun onBackPressed(
                context: Activity,
                storyInfo: NovStory,
                callback: INovReaderListener.INovBackCallback,
            ) {
                // A story not yet favorited gets a dialog: confirming calls onShelf and then
                // onFinished, and cancelling calls only onFinished. A favorited story finishes at
                // once.
                if (!storyInfo.isFavorite) {
                    // Uses the Activity the reader passes in, so the dialog appears over the
                    // reader rather than over this screen.
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("要加入书架吗")
                    builder.setMessage("加入书架，方便下次查看哦。")
                    builder.setPositiveButton("确认") { dialog, which ->
                        dialog.dismiss()
                        callback.onShelf()
                        callback.onFinished()
                    }
                    builder.setNegativeButton("取消") { dialog, which ->
                        dialog.dismiss()
                        callback.onFinished()
                    }
                    builder.show()
                } else {
                    callback.onFinished()
                }
            }

            override fun onEnter(info: Map<String, Any>) {
                ElretoLog.d(TAG, "onEnter map=$info")
                // The cast requires the map to hold a NovStory under "storyInfo". The loop below
                // marks every chapter from 1 to total as locked, replacing what the request
                // callback wrote for those keys.
                val storyInfo = info["storyInfo"] as NovStory
                for (i in 1..(storyInfo.total)) {
                    lockMap[i.toString()] = true
                }
            }

            override fun onExit(info: Map<String, Any>) {
                ElretoLog.d(TAG, "onExit map=$info")
            }

            override fun onPageSelected(info: Map<String, Any>) {
                ElretoLog.d(TAG, "onPageSelected map=$info")
            }

            /**
             * Returns null when no chapter is locked or the insert-locker switch is off. Otherwise
             * it pairs whether the selected chapter is locked with the key of the first locked
             * chapter. Example: {"1"=false, "2"=true, "3"=true} with chapterId "3" gives
             * Pair(true, "2"). The switch is read live here, unlike the back-press flag.
             */
            override fun onChapterSelected(info: Map<String, Any>): kotlin.Pair<Boolean, String>? {
                ElretoLog.d(TAG, "onChapterSelected map=$info")
                val chapterId = info["chapterId"] as String
                // filter keeps the LinkedHashMap order, so "first" means the lowest chapter number
                // among the locked chapters.
                val firstLock = lockMap.filter { it.value }.entries.firstOrNull()?.key
                return if (firstLock != null && findViewById<SwitchButton>(R.id.item_btn_insert_locker).isChecked) Pair(
                    lockMap[chapterId] == true,
                    firstLock
                ) else null
            }

            override fun onBookEnd(info: Map<String, Any>) {
                ElretoLog.d(TAG, "onBookEnd map=$info")
            }

        }
    }

    private fun createMiddleLineAdProvider(): INovMiddleLineAdProvider {
        return object : INovMiddleLineAdProvider {
            /**
             * Parses the start field on every call, so the value shown in the field when the
             * reader asks is the one used.
             */
            override fun getStartLineNumber(): Int {
                // Read from the field on every call; openReader adds this provider only when the
                // field holds a number.
                return findViewById<EditText>(R.id.item_et_middle_ad_line_start).text.toString()
                    .toInt()
            }

            /**
             * originalPageSize is ignored; the interval comes straight from the field, which
             * openReader checks holds a number before adding this provider.
             */
            override fun getInsertInterval(originalPageSize: Int): Int {
                return findViewById<EditText>(R.id.item_et_middle_ad_line_interval).text.toString()
                    .toInt()
            }

            /**
             * Builds a new line view on each call, always with the same fixed title, description,
             * source and action text.
             */
            override fun getView(): AbsNovLineView {
                val view = StoryMiddleAdLine(this@StoryReaderConfigActivity)
                view.setTitle("不要再玩假传奇了！今日霸气公测 💥")
                view.setDesc("跟天南海北的人一起打怪！升级！爆装备！别提多爽了！🐶")
                view.setAdFrom("真·传奇游戏")
                view.setActionText("立即下载")
                return view
            }


        }
    }

    private fun createMiddlePageAdProvider(): INovMiddlePageAdProvider {
        return object : INovMiddlePageAdProvider {
            /**
             * Parses the interval field on every call; openReader checked only the switch, not
             * this field.
             */
            override fun getPageInterval(): Int {
                return findViewById<EditText>(R.id.item_et_middle_ad_page_interval).text.toString()
                    .toInt()
            }

            /**
             * Each call creates a new page and passes its content layout to CsjAdFeedUtil together
             * with the feed ad code ID. The page is returned straight after that call.
             */
            override fun getView(): AbsNovPageView {
                val adPageView = StoryMiddleAdPage(this@StoryReaderConfigActivity)
                val adCodeId = CsjSDKConfigManager.config.shortStory.storyFeedAdCodeId
                CsjAdFeedUtil.inflateAdView(
                    adPageView.getContentLayout() as ViewGroup,
                    adCodeId
                )
                return adPageView
            }


        }
    }

    /**
     * Wraps the banner layout in a StoryBannerView that fills its parent. CsjAdBannerUtil.load is
     * given fl_banner_container and the banner code ID, and the real measure height is fixed at
     * 100dp in pixels.
     */
    private fun createReaderBanner(): AbsNovBannerView {
        val rootView = StoryBannerView(this)
        rootView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val view = View.inflate(this, R.layout.story_view_reader_banner, null)
        rootView.addView(view)
        val adCodeId = CsjSDKConfigManager.config.shortStory.storyBannerAdCodeId
        CsjAdBannerUtil.load(
            this,
            view.findViewById<FrameLayout>(R.id.fl_banner_container),
            adCodeId,
            0,
            0
        )
        // 设置真实高度
        rootView.realMeasureHeight = UIUtil.dp2px(100f)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the same listener instance that onCreate added, so the bus stops holding a
        // reference to this activity.
        Bus.getInstance().removeListener(busListener)
    }


}
