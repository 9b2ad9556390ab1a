/*
 * Shows one drama in the DJX SDK's drama-detail widget, full screen, and lays this activity's own
 * controls over it: title, episode index, favor, like, share, play speed and the episode gallery.
 * These controls hide after 10 seconds without a touch. onCreate takes the drama from the
 * companion's outerDrama. init then builds a DJXDramaDetailConfig from intent extras, commits the
 * widget's fragment and wires the controls. The SDK drives unlocking through
 * IDJXDramaUnlockListener: the activity shows either an UnlockDialog or a continuous-unlock
 * AlertDialog and reports the choice through callback.onConfirm, and rewarded ads are loaded
 * through TTAdSdk. Draw-feed ads placed between episodes come from the nested DramaDrawAdView,
 * which writes isPlayingDrawAd and the floating task timer state back on the hosting activity.
 */
package com.elreto.klduanju.drama

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.BusEvent
import com.elreto.klduanju.bus.event.DramaFavorEvent
import com.elreto.klduanju.bus.event.DramaLikeEvent
import com.elreto.klduanju.config.CsjSDKConfigManager
import com.elreto.klduanju.drama.fragment.DramaInfoDetailFragment
import com.elreto.klduanju.task.FloatingTaskFragment
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.DefaultAdListener
import com.elreto.klduanju.utils.DefaultDramaListener
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.DrawFeedAdUtils
import com.elreto.klduanju.utils.TToast
import com.elreto.klduanju.utils.UIUtil
import com.elreto.klduanju.utils.WXShareUtil
import com.elreto.klduanju.views.PlaySpeedDialog
import com.elreto.klduanju.views.ShareCustomDialog
import com.elreto.klduanju.views.UnlockDialog
import com.bytedance.sdk.djx.DJXPlaySpeedScope
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXCustomView
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.core.business.view.DJXCircleImage
import com.bytedance.sdk.djx.core.business.view.VerticalViewPager
import com.bytedance.sdk.djx.core.business.view.controller.DJXDrawControllerLayout2
import com.bytedance.sdk.djx.core.business.view.like.DJXLikeButton
import com.bytedance.sdk.djx.core.vod.DJXPlayerView
import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaAdCustomProvider
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.model.DJXDramaUnlockInfo
import com.bytedance.sdk.djx.model.DJXDramaUnlockMethod
import com.bytedance.sdk.djx.model.DJXUnlockModeType
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTAppDownloadListener
import com.bytedance.sdk.openadsdk.TTDrawFeedAd
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTNativeAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import com.hjq.shape.view.ShapeTextView
import com.squareup.picasso.Picasso
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.Locale

/**
 * The caller must set the companion's outerDrama, and optionally enterFrom, before starting this
 * activity, because onCreate reads the drama from there and not from the intent. Every other
 * setting is read lazily from intent extras the first time it is used.
 */
class DramaCustomDetailActivity : AppCompatActivity() {
    /**
     * Assigned in initWechat during onCreate. It is read by shareWebPage and re-registered by the
     * WeChat refresh receiver.
     */
    private lateinit var api: IWXAPI
    //region UI控件
    private val playerView: DJXPlayerView? = null
    private var viewPager: VerticalViewPager? = null
    /**
     * Every view below is looked up lazily with findViewById, so none of them may be touched
     * before setContentView runs in onCreate.
     */
    private val drawAdContainer2: FrameLayout by lazy {
        findViewById<FrameLayout>(R.id.drama_detail_activity_ad_layout)
    }
    /**
     * Its visibility follows isPlayingDrawAd, not the value passed to setUserVisible, and tapping
     * it goes through onBackPressed.
     */
    internal val dramaTopInfoTextView : TextView by lazy {
        findViewById<TextView>(R.id.drama_detail_activity_top_title_text)
    }
    private val dramaOpenMoreView : ImageView by lazy {
        findViewById<ImageView>(R.id.drama_detail_activity_open_more)
    }
    private val dramaCoverView : DJXCircleImage by lazy {
        findViewById<DJXCircleImage>(R.id.drama_detail_activity_item_cover)
    }
    private val dramaTitleView : TextView by lazy {
        findViewById<TextView>(R.id.drama_detail_activity_title_hint)
    }
    internal val dramaIndexView : TextView by lazy {
        findViewById<TextView>(R.id.drama_detail_activity_index_hint)
    }
    private val dramaEnterView : TextView by lazy {
        findViewById<TextView>(R.id.drama_detail_activity_desc_hint)
    }
    private val scriptTipsView : TextView by lazy {
        findViewById<TextView>(R.id.drama_detail_activity_script_tips)
    }
    private val icpTipsView : TextView by lazy {
        findViewById<TextView>(R.id.drama_detail_activity_icp_tips)
    }
    private val selectIndexBtn : ShapeTextView by lazy {
        findViewById<ShapeTextView>(R.id.drama_detail_activity_enter_btn)
    }
    private val setSpeedImageBtn : ImageView by lazy {
        findViewById<ImageView>(R.id.drama_detail_activity_speed_btn)
    }
    private val setSpeedTextBtn : TextView by lazy {
        findViewById<TextView>(R.id.drama_detail_activity_set_speed_text)
    }
    private val detailBackBtn : FrameLayout by lazy {
        findViewById<FrameLayout>(R.id.btn_back_frame_layout)
    }
    private val favorBtn : DJXLikeButton by lazy {
        findViewById<DJXLikeButton>(R.id.drama_detail_activity_favor_btn)
    }
    private val favorText : TextView by lazy {
        findViewById<TextView>(R.id.drama_detail_activity_favor_text)
    }
    internal val likeBtn : DJXLikeButton by lazy {
        findViewById<DJXLikeButton>(R.id.drama_detail_activity_like_btn)
    }
    internal val likeNumView : TextView by lazy {
        findViewById<TextView>(R.id.drama_detail_activity_like_num)
    }
    private val shareIcon: ImageView by lazy {
        findViewById<ImageView>(R.id.drama_detail_activity_share_icon)
    }
    private val shareIconText : TextView by lazy {
        findViewById<TextView>(R.id.drama_detail_activity_share_text)
    }
    /**
     * Hidden and made non-clickable in onCreate. unlockFlowEnd hides it again when an unlock ends
     * with no error code.
     */
    internal val blockView: LinearLayout by lazy {
        findViewById<LinearLayout>(R.id.block_view)
    }
    //endregion
    //region SDK内部外部数据
    private var speedDialog: PlaySpeedDialog? = null
    /**
     * Replaced each time initWidget runs (init, switchDrama, onBackPressed). onDestroy destroys
     * whichever instance is held at that moment.
     */
    var dpWidget: IDJXWidget? = null
    /**
     * The drama on screen. It starts as outerDrama and is swapped by switchDrama and
     * onBackPressed. freeSet, lockSet and insertDrawAdConfigStr read its total only once, so later
     * swaps do not change them.
     */
    var customDrama: DJXDrama? = null
    /**
     * Start position handed to the widget through currentDuration and to DramaInfoDetailFragment.
     * It is set from playDuration in init and from the info fragment in onBackPressed, not from
     * live playback.
     */
    var dramaDuration: Long = 0
    /**
     * Cleared at the start of every unlock when continuous unlock is off. dispatchTouchEvent
     * checks it in that mode.
     */
    var isRewardArrived: Boolean = false
    var drawController: DJXDrawControllerLayout2? = null
    /**
     * Set true by DramaDrawAdView when a draw ad shows or plays. While it is true, touches do not
     * bring the controls back and the top title stays invisible.
     */
    var isPlayingDrawAd : Boolean = false
    var isPlayingRewardAd : Boolean = false
    var currPage : Int = 0
    var needSetCurrPage : Boolean = false
    /**
     * Like state of the current episode. The like button reads it to choose between like and
     * unlike, and DramaLikeEvent from other senders updates it.
     */
    var currIndexLikeStatus : Boolean = false
    /**
     * Set false when a continuous-unlock dialog opens and true in unlockFlowEnd, both in
     * continuous mode only.
     */
    var isContinueUnlockEnd : Boolean = false
    /**
     * The continuous-unlock dialog now on screen. unlockFlowEnd closes it by clicking its negative
     * button and then drops the reference.
     */
    internal var continueUnlockDialog: AlertDialog? = null
    /**
     * While it is 0, the next continuous-unlock dialog clicks its own positive button at once. It
     * is incremented after that click and reset to 0 by every unlockFlowEnd, so each unlock flow
     * auto-confirms exactly once.
     */
    internal var unlockTimes: Int = 0
    //endregion
    //region 终端参数配置
    private var isInsertCustomView: Boolean = false
    private var isHideFavor: Boolean = false
    private var isHideInfo: Boolean = false
    private var isHideEnter: Boolean = false
    private var isHideLike: Boolean = false
    /**
     * Number of free episodes passed to DJXDramaDetailConfig.obtain. The "key_drama_free_set"
     * extra wins when present. Otherwise the default comes from AppUtil when the drama's total is
     * known, else it is 10; for example, a total of 0 with no extra gives 10.
     */
    private val freeSet: Int by lazy {
        val total = customDrama?.total ?: 0
        if (total != 0) {
            val defaultFreeSet = AppUtil.getDefaultDramaFreeSet(applicationContext, total)
            intent.getIntExtra("key_drama_free_set", defaultFreeSet)
        } else {
            intent.getIntExtra("key_drama_free_set", 10)
        }
    }

    /**
     * Same rules as freeSet, with its default from AppUtil.getDefaultDramaLockSet.
     */
    private val lockSet: Int by lazy {
        // The resolved value is used both as the count shown in UnlockDialog and as the number of
        // episodes each confirmed unlock requests.
        val total = customDrama?.total ?: 0
        if (total != 0) {
            val defaultLockSet = AppUtil.getDefaultDramaLockSet(applicationContext, total)
            intent.getIntExtra("key_drama_lock_set", defaultLockSet)
        } else {
            intent.getIntExtra("key_drama_lock_set", 10)
        }
    }

    /**
     * Initial playback position; 0 when the extra is absent. init copies it into dramaDuration.
     */
    private val playDuration: Long by lazy {
        intent.getLongExtra("key_drama_play_duration", 0L)
    }

    private val enableInfiniteScroll: Boolean by lazy {
        intent.getBooleanExtra("key_drama_enable_infinity", true)
    }

    /**
     * Chooses the unlock flow: the single UnlockDialog, or the chained continuous dialog from
     * showContinuesDialog. It also decides which completion flag dispatchTouchEvent tests.
     */
    internal val enableContinuesUnlock: Boolean by lazy {
        intent.getBooleanExtra("key_drama_enable_continues_unlock", false)
    }

    /**
     * When true, the SDK's report entry opens DramaCustomReportActivity through enterCustomReport.
     */
    private val enableCustomReport: Boolean by lazy {
        intent.getBooleanExtra("key_custom_report_page", false)
    }

    /**
     * A missing extra, or one of another type, fails the safe cast and falls back to MODE_COMMON.
     */
    private val adMode: DJXDramaUnlockAdMode by lazy {
        val serializableExtra = intent.getSerializableExtra("key_drama_ad_mode")
        serializableExtra as? DJXDramaUnlockAdMode ?: DJXDramaUnlockAdMode.MODE_COMMON
    }

    /**
     * -1 when absent. initWidget passes it on as the string "-1".
     */
    private val fromGid:Long by lazy {
        intent.getLongExtra("from_gid", -1)
    }

    /**
     * When true, the config gets an adCustomProvider that places draw ads at the positions from
     * insertDrawAdConfigStr.
     */
    private val insertDrawAd: Boolean by lazy {
        intent.getBooleanExtra("key_drama_insert_draw_ad", true)
    }

    /**
     * Comma-separated episode positions for draw ads. A non-empty extra is used as given;
     * otherwise positions come from AppUtil.getInsertPositions(total), and the result is null when
     * there is no drama. For example, "3,8" becomes [3, 8] in toNumberList.
     */
    private val insertDrawAdConfigStr: String? by lazy {
        val keyDramaInsertDrawAdConfig = intent.getStringExtra("key_drama_insert_draw_ad_config")
        if (keyDramaInsertDrawAdConfig == null || keyDramaInsertDrawAdConfig.isEmpty()) {
            customDrama?.total?.let { AppUtil.getInsertPositions(it) }
        } else {
            keyDramaInsertDrawAdConfig
        }
    }

    private var isPlayingState : Boolean = true

    internal var preDramaId: Long = -1
    /**
     * Created once and wrapped in a new DefaultDramaListener on every config build, so each widget
     * rebuilt by switchDrama or onBackPressed reports to the same listener object.
     */
    private val dramaDetailListener: IDJXDramaListener by lazy {
        DramaDetailListener(this)
    }
    private val customAdListener: IDJXAdListener by lazy {
        CustomAdListener(this)
    }
    //endregion
    companion object {
        /**
         * Also used by the nested DramaDrawAdView for its log lines.
         */
        private const val TAG = "DramaCustomDetailAC"
        /**
         * Static hand-off of the drama between the launcher and this activity. switchDrama and
         * onBackPressed rewrite it so it keeps matching the drama on screen, and it outlives the
         * activity instance.
         */
        var outerDrama: DJXDrama? = null
        /**
         * Read only by init. switchDrama updates it but builds its own widget with DEFAULT.
         */
        var enterFrom: DJXWidgetDramaDetailParams.DJXDramaEnterFrom= DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DEFAULT
    }
    /**
     * Order matters: window flags are set before the content view, and the content view must exist
     * before blockView is touched. The bus listener is registered before init, and it ignores
     * events until isInited is true. The widget is created only when DJXSdk reports a successful
     * start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initFullScreen()
        setContentView(R.layout.drama_custom_detail_activity)
        blockView.isClickable = false
        blockView.visibility = View.GONE
        customDrama = outerDrama
        initWechat()
        Bus.getInstance().addListener(eventListener)
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    /**
     * Runs once, guarded by isInited. It commits the widget fragment, wires the controls in
     * initView and adds the floating task fragment. If initWidget returns null because there is no
     * drama, nothing is wired and isInited stays false.
     */
    private fun init() {
        if (isInited) {
            return
        }
        dramaDuration = playDuration
        dpWidget = initWidget(customDrama, dramaDuration, enterFrom, fromGid)
        if (dpWidget != null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_container_drama_custom_detail, dpWidget!!.fragment, "IDJXWidgetInDetail")
                .commit()
            initView()
            isInited = true
            floatingTaskFragment = FloatingTaskFragment.newInstance(false, true, 1800, "source_tag_watch_duanju")
            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.drama_circle_progress_container, floatingTaskFragment!!).commit()
            // With the visible timer on, taps on the root layout bring the controls back, and the
            // first 10-second hide countdown starts now.
            if (isVisibleTimerEnabled) {
                setOnClickListenerForViews()
                startTimer()
            }
        }
    }
    private var isInited: Boolean = false
    internal var floatingTaskFragment: FloatingTaskFragment? = null
    /**
     * Builds the widget config. The unlock listener below answers the SDK's unlock requests, and
     * the remaining calls copy intent extras into the config.
     */
    private fun initDramaDetailConfig() : DJXDramaDetailConfig {
        val initConfig = DJXDramaDetailConfig.obtain(
            adMode,
            freeSet,
            object : IDJXDramaUnlockListener {
                override fun unlockFlowStart(
                    drama: DJXDrama,
                    callback: IDJXDramaUnlockListener.UnlockCallback,
                    map: Map<String, Any>?
                ) {
                    // In single-unlock mode the reward flag must describe only the ad for this
                    // unlock, so it is cleared here.
                    if (!enableContinuesUnlock) {
                        isRewardArrived = false
                    }
                    if (enableContinuesUnlock) {
                        // Both map keys are safe-cast, so a missing key or a value of another type
                        // gives null. Only a true is_continuity_unlock takes the continuous path;
                        // anything else falls through to UnlockDialog, even in continuous mode.
                        val isContinueUnlock = map?.get("is_continuity_unlock") as? Boolean
                        val unlockFromIndex = map?.get("first_unlock_index") as? Int
                        if (isContinueUnlock == true) {
                            isContinueUnlockEnd = false
                            val unlockNum = lockSet
                            val currIndex = drama.index
                            // The current episode becomes the dialog's startIndex and
                            // first_unlock_index its endIndex. The return leaves this request to
                            // the continuous dialog's buttons.
                            showContinuesDialog(
                                this@DramaCustomDetailActivity,
                                unlockNum,
                                drama,
                                callback,
                                map,
                                currIndex,
                                unlockFromIndex
                            )
                            return
                        }
                    }
                    // The first listener confirms an ad unlock of lockSet episodes, continuous or
                    // default depending on enableContinuesUnlock. The second hides the dialog and
                    // confirms with the sixth argument true and no mode.
                    val dialog = UnlockDialog(this@DramaCustomDetailActivity)
                    dialog.setUnlockSetNum(lockSet)
                    dialog.setListener(
                        { dialog0 ->
                            val unlockMode = if (enableContinuesUnlock) {
                                DJXUnlockModeType.UNLOCKTYPE_CONTINUES
                            } else {
                                DJXUnlockModeType.UNLOCKTYPE_DEFAULT
                            }
                            callback.onConfirm(
                                DJXDramaUnlockInfo(
                                    drama.id,
                                    lockSet,
                                    DJXDramaUnlockMethod.METHOD_AD,
                                    false,
                                    null,
                                    false,
                                    unlockMode
                                )
                            )
                        },
                        { dialog0 ->
                            dialog.hide()
                            callback.onConfirm(
                                DJXDramaUnlockInfo(
                                    drama.id,
                                    lockSet,
                                    DJXDramaUnlockMethod.METHOD_AD,
                                    false,
                                    null,
                                    true,
                                    null
                                )
                            )
                        })
                    dialog.show()
                    dialog.performClick()
                }

                // In continuous mode, an open continuous dialog is closed through its negative
                // button, which also calls that button's onConfirm. unlockTimes is reset so the
                // next continuous dialog auto-confirms again. blockView is hidden only when
                // errCode is null.
                override fun unlockFlowEnd(
                    drama: DJXDrama,
                    errCode: IDJXDramaUnlockListener.UnlockErrorStatus?,
                    map: Map<String, Any?>?
                ) {
                    ElretoLog.d(TAG, "unlockFlowEnd: $drama, code: $errCode, map: $map")
                    if (enableContinuesUnlock) {
                        continueUnlockDialog?.let {
                            it.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
                            continueUnlockDialog = null
                        }
                        isContinueUnlockEnd = true
                    }
                    unlockTimes = 0
                    if (errCode == null) {
                        blockView.visibility = View.GONE
                    }
                }

                // Loads a rewarded video with the configured code id, using a new TTAdNative on
                // each call. The result, and the SDK callback that goes with it, are handled by
                // ShowCustomAdRewardListener.
                override fun showCustomAd(drama: DJXDrama, callback: IDJXDramaUnlockListener.CustomAdCallback) {
                    val config = CsjSDKConfigManager.config
                    val dramaRewardedAdCodeId = config.smallVideo.dramaRewardedAdCodeId
                    val adSlot: AdSlot = AdSlot.Builder()
                        .setCodeId(dramaRewardedAdCodeId)
                        .setAdLoadType(TTAdLoadType.LOAD)
                        .build()
                    val mTTAdNative = TTAdSdk.getAdManager().createAdNative(this@DramaCustomDetailActivity)
                    mTTAdNative.loadRewardVideoAd(adSlot
                        , ShowCustomAdRewardListener(callback, this@DramaCustomDetailActivity))
                }
            })
        if (enableInfiniteScroll) {
            initConfig.infiniteScrollEnabled(true)
        } else {
            initConfig.infiniteScrollEnabled(false)
        }
        initConfig.listener(DefaultDramaListener(dramaDetailListener))
        initConfig.adListener(DefaultAdListener(customAdListener))
        // All these hide flags except the cellular toast default to true, so the SDK's own like,
        // favor, back, top, bottom and more controls stay hidden unless an extra turns them back
        // on. The overlay views here stand in for them, and double-click is always hidden.
        initConfig.hideLikeButton(intent.getBooleanExtra("key_drama_hide_like_button", true))
        initConfig.hideFavorButton(intent.getBooleanExtra("key_drama_hide_favor_button", true))
        initConfig.hideRewardDialog(intent.getBooleanExtra("key_drama_hide_reward_dialog", true))
        initConfig.hideBack(intent.getBooleanExtra("key_drama_hide_back", true),null)
        initConfig.hideTopInfo(intent.getBooleanExtra("key_drama_hide_top_info", true))
        initConfig.hideBottomInfo(intent.getBooleanExtra("key_drama_hide_bottom_info", true))
        initConfig.hideMore(intent.getBooleanExtra("key_drama_hide_more", true))
        initConfig.hideCellularToast(intent.getBooleanExtra("key_drama_hide_cellular_toast", false))
        initConfig.hideDoubleClick(true)
        // Each margin and offset is -1 when its extra is absent.
        initConfig.setScriptTipsTopMargin(intent.getIntExtra("key_drama_script_top_margin", -1))
        initConfig.setIcpTipsBottomMargin(intent.getIntExtra("key_drama_icp_bottom_margin", -1))
        initConfig.setTopOffset(intent.getIntExtra("key_drama_top_offset", -1))
        initConfig.setBottomOffset(intent.getIntExtra("key_drama_bottom_offset", -1))
        if (enableCustomReport) {
            initConfig.setCustomReport { context, gid->
                enterCustomReport(context, gid)
            }
        }
        // The SDK asks the provider for positions and creates a new DramaDrawAdView for each
        // draw-ad slot it requests.
        if (insertDrawAd) {
            initConfig.adCustomProvider(object: IDJXDramaAdCustomProvider{
                override fun getDetailDrawAdPositions(): List<Int>? {
                    return if (insertDrawAdConfigStr != null) {
                        toNumberList(insertDrawAdConfigStr!!)
                    } else {
                        null
                    }
                }

                override fun getDetailAdDrawView(): IDJXCustomView? {
                    return DramaDrawAdView(this@DramaCustomDetailActivity)
                }

            })
        }
        return initConfig
    }
    /**
     * Returns null when there is no drama. Otherwise it builds params from the drama's id and
     * index plus a fresh config, with the start position truncated to Int and the gid passed as a
     * string.
     */
    private fun initWidget(initDrama:DJXDrama?, initPlayDuration: Long, initFrom: DJXWidgetDramaDetailParams.DJXDramaEnterFrom, initGid: Long): IDJXWidget? {
        return if(initDrama != null) {
            val initParams = DJXWidgetDramaDetailParams.obtain(
                initDrama.id,
                initDrama.index,
                initDramaDetailConfig()
            ).currentDuration(initPlayDuration.toInt())
                .fromGid(initGid.toString())
                .from(initFrom);
            DJXSdk.factory().createDramaDetail(initParams)
        }else{
            null
        }
    }
    /**
     * Held in a val so onDestroy can remove this exact lambda from the Bus. Events that arrive
     * before init has run are dropped.
     */
    private val eventListener: (BusEvent) -> Unit = { event ->
        if (isInited) {
            when (event) {
                is DramaFavorEvent -> {
                    onDramaFavorEvent(event)
                }
                is DramaLikeEvent -> {
                    onDramaLikeEvent(event)
                }

            }
        }
    }
    /**
     * Unique per instance through its creation time. onDramaLikeEvent skips events that carry this
     * id.
     */
    private val eventSenderId: String = "DramaCustomDetailActivity-${System.currentTimeMillis()}"
    private val TIMEOUT = 10000L // 定时器超时时间设为10000毫秒（10秒）
    /**
     * Main-thread handler that runs the hide countdown.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Hides the controls with INVISIBLE, so their layout space is kept.
     */
    private val hideViewRunnable = Runnable {
        setUserVisible(View.INVISIBLE)
    }
    private var lastClickTime: Long = 0
    private val isVisibleTimerEnabled: Boolean by lazy {
        intent.getBooleanExtra("key_visible_timer_enabled", true)
    }

    /**
     * Opens the report page for the gid the SDK passes in, and does nothing when no drama is
     * loaded.
     */
    private fun enterCustomReport(context:Context,gid: Long){
        if(customDrama !=null){
            val intent = Intent(context,DramaCustomReportActivity::class.java)
            intent.putExtra("drama_group_id", gid)
            startActivity(intent)
        }
    }
    /**
     * Splits on commas and parses each piece with toInt. An empty string gives an empty list,
     * while a piece with spaces or letters, such as " 8", makes toInt throw NumberFormatException.
     */
    private fun toNumberList(input: String): List<Int> {
        if (input.isEmpty()) {
            return emptyList()
        }
        val result = mutableListOf<Int>()
        val numbers = input.split(",")
        for (number in numbers) {
            result.add(number.toInt())
        }
        return result
    }
    /**
     * Applies only to the drama on screen. It syncs the button, the drama's isFavor and the label,
     * and sets RESULT_OK with isFavorStatusChanged so the caller can see the change. Exceptions
     * are only logged.
     */
    private fun onDramaFavorEvent(event: DramaFavorEvent) {
        try {
            if (customDrama != null && customDrama!!.id == event.dramaId) {
                favorBtn.isLiked = event.favorStatus
                customDrama!!.isFavor = event.favorStatus
                setResult(Activity.RESULT_OK, Intent().putExtra("isFavorStatusChanged", true))
                if (event.favorStatus) {
                    favorText.text = resources.getString(R.string.djx_drama_is_favor_text)
                } else {
                    favorText.text = resources.getString(R.string.djx_drama_favor_text)
                }
            }
        } catch (e: Exception) {
            ElretoLog.d(TAG, e.message)
        }
    }
    /**
     * Values other than VISIBLE, GONE and INVISIBLE are ignored. The top title follows
     * isPlayingDrawAd instead of the argument; for example, VISIBLE during a draw ad still leaves
     * it INVISIBLE.
     */
    private fun setUserVisible(visibleStatus: Int) {
        if (visibleStatus == View.VISIBLE || visibleStatus == View.GONE || visibleStatus == View.INVISIBLE) {
            findViewById<View>(R.id.drama_detail_activity_controller_layout).visibility = visibleStatus
            findViewById<View>(R.id.drama_detail_activity_info_layout).visibility = visibleStatus
            findViewById<View>(R.id.drama_detail_activity_enter_layout).visibility = visibleStatus
            dramaOpenMoreView.visibility = visibleStatus
            scriptTipsView.visibility = visibleStatus
            icpTipsView.visibility = visibleStatus
            setSpeedTextBtn.visibility = visibleStatus
            setSpeedImageBtn.visibility = visibleStatus
            if (isPlayingDrawAd) {
                dramaTopInfoTextView.visibility = View.INVISIBLE
            } else {
                dramaTopInfoTextView.visibility = View.VISIBLE
            }
        }
    }
    /**
     * Applies the same visibility and then overrides the top title so it matches the argument too.
     */
    private fun setDrawAdViewUserVisible(visibleStatus: Int) {
        setUserVisible(visibleStatus)
        dramaTopInfoTextView.visibility = visibleStatus
    }
    /**
     * 初始化收藏按钮 & 点击收藏
     */
    private fun setFavorBtnClickListener() {
        // Plays the button animation first, then asks the SDK for the opposite of the drama's
        // current isFavor. CancelFavorCallback and AddFavorCallback handle the result.
        favorBtn.setOnClickListener(
            { view ->
                try {
                    favorBtn.setAnimColor(Color.YELLOW)
                    favorBtn.onClick(favorBtn)
                    customDrama?.let {
                        if (it.isFavor) {
                            DJXSdk.service()
                                .favorDrama(it.id, false, CancelFavorCallback(it, this, favorBtn))
                        } else {
                            DJXSdk.service()
                                .favorDrama(it.id, true, AddFavorCallback(it, this, favorBtn))
                        }
                    }
                } catch (e: Exception) {
                    ElretoLog.d(TAG, e.message)
                }
            },
        )
    }

    /**
     * 初始化点赞按钮 & 点击点赞
     */
    private fun setLikeBtnClickListener() {
        // Likes or unlikes the current episode depending on currIndexLikeStatus. The result is
        // handled by LikeEpisodeCallback or UnlikeEpisodeCallback.
        likeBtn.setOnClickListener(
            { view ->
                try {
                    likeBtn.onClick(likeBtn)
                    customDrama?.let {
                        if (!currIndexLikeStatus) {
                            DJXSdk.service().likeEpisode(
                                it.id,
                                it.index,
                                true,
                                LikeEpisodeCallback(this@DramaCustomDetailActivity, it, likeBtn))
                        } else {
                            DJXSdk.service().likeEpisode(
                                it.id,
                                it.index,
                                false,
                                UnlikeEpisodeCallback(this@DramaCustomDetailActivity, it, likeBtn))
                        }
                    }
                } catch (e: Exception) {
                    ElretoLog.d(TAG, e.message)
                }
            },
        )
    }

    private fun setShareBtnClickListener() {
        // Tints the icon gray for 1.5 s as press feedback. Sharing opens only when the drama has a
        // cover image.
        shareIcon.setOnClickListener{ view ->
            shareIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
            shareIcon.postDelayed({
                shareIcon.clearColorFilter()
            }, 1500L)
            customDrama?.let { data->
                data.coverImage?.let { img->
                    val userInfo = DiscuzAPI.getElretoUserInfo()
                    val uid = userInfo?.uid ?: 0
                    val inviteCode = userInfo?.inviteCode ?: ""
                    val sharedTime = System.currentTimeMillis().toString()
                    // The link is formatted from the drama id, the user's uid (0 when there is no
                    // user info), the invite code (empty when there is none) and the current time.
                    val shareUri = resources.getString(R.string.share_drama_page_uri, data.id, uid, inviteCode, sharedTime)
                    val shareTitle = resources.getString(R.string.share_drama_page_tile, data.title)
                    val shareDesc = resources.getString(R.string.share_drama_page_desc, data.desc)
                    val shareContext = view.context
                    val dialog = ShareCustomDialog(shareContext)
                    // Scene 0 sends to a WeChat chat and scene 1 to Moments. For Moments the text
                    // is copied to the clipboard first, because the toast asks the user to paste
                    // it by hand.
                    dialog.setWXFriendListener {
                        val shareContent = shareTitle + "\n" + shareDesc
                        shareWebPage(shareUri, data.coverImage, shareTitle, shareDesc, 0)
                    }
                    dialog.setWXTimelineListener {
                        val shareContent = shareTitle + "\n" + shareDesc
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText("share_content", "预设文案：$shareContent")
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(view.context, "内容已复制，请手动粘贴到朋友圈", Toast.LENGTH_LONG).show()

                        shareWebPage(shareUri, data.coverImage, shareTitle, shareDesc, 1)
                    }
                    // The system share sends a poster built from the cover, with the link also
                    // placed in the text.
                    dialog.setSystemShareListener {
                        val shareContent = shareTitle + "\n" + shareDesc + "\n" + shareUri
                        AppUtil.sharePosterImage(view.context, data.coverImage, shareUri, shareContent, shareTitle)
                    }
                    dialog.show()
                }
            }
        }
    }
    /**
     * Parses both strings as Uris and hands them to WXShareUtil with the registered API. Any
     * exception is logged and not rethrown.
     */
    fun shareWebPage(pageUri:String, thumbUri:String, title: String, description: String, targetScene: Int) {
        try {
            val context: Context = this@DramaCustomDetailActivity
            val iwxapi = api
            val url = Uri.parse(pageUri)
            val thumb = Uri.parse(thumbUri)
            WXShareUtil.shareWebPageToWX(
                context,
                iwxapi,
                url,
                thumb,
                title,
                description,
                targetScene
            )
        } catch (e: Exception) {
            ElretoLog.d(TAG, e.message)
        }
    }
    /**
     * Registers the app with WeChat, then registers again whenever WeChat broadcasts its refresh
     * action.
     */
    private fun initWechat() {
        try {
            api = WXAPIFactory.createWXAPI(this@DramaCustomDetailActivity,
                "YOUR_WECHAT_APP_ID",
                false)
            api.registerApp("YOUR_WECHAT_APP_ID")
            val receiver: BroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    api.registerApp("YOUR_WECHAT_APP_ID")
                }
            }
            val filter: IntentFilter =
                IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
            registerReceiver(receiver, filter)
        } catch (e: Exception) {
            ElretoLog.d(TAG, e.message)
        }
    }
    /**
     * Replaces the whole root layout with the info fragment and adds it to the back stack, so back
     * returns here. commitAllowingStateLoss avoids the exception a normal commit throws after
     * onSaveInstanceState.
     */
    private fun showDramaInfoDetail(drama: DJXDrama, currentDuration: Long) {
        val fragment = DramaInfoDetailFragment.newInstance(drama, drama.index, currentDuration)
        supportFragmentManager.beginTransaction()
            .replace(R.id.drama_detail_activity_layout, fragment, "DramaInfoDetailFragment")
            .addToBackStack("DramaInfoDetailFragment")
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            .commitAllowingStateLoss()
    }
    /**
     * Fills the controls from customDrama and ends by showing them. The cover is loaded into a 40
     * dp square with center crop. The ICP and script lines are written only when their fields are
     * non-empty; otherwise the earlier text stays.
     */
    internal fun refreshViewInfo() {
        customDrama?.let {
            dramaTopInfoTextView.text = resources.getString(R.string.drama_detail_activity_top_index, it.index)
            dramaTitleView.text = it.title
            dramaIndexView.text = resources.getString(R.string.drama_detail_holder_index, it.index, it.desc)
            dramaEnterView.text = resources.getString(R.string.drama_detail_enter_desc, it.total, it.type)
            val targetWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics).toInt()
            val targetHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics).toInt()
            try {
                Picasso.get()
                    .load(Uri.parse(it.coverImage.toString()))
                    .resize(targetWidth, targetHeight)
                    .centerCrop().into(dramaCoverView)
            } catch (e: Exception) {
                ElretoLog.d(TAG, e.message)
            }

            if (it.icpNumber.isNotEmpty()) {
                icpTipsView.text = resources.getString(R.string.djx_draw_drama_icp_tips, it.icpNumber.toString())
            }

            if (it.scriptName.isNotEmpty() && it.scriptAuthor.isNotEmpty()) {
                scriptTipsView.text = resources.getString(R.string.drama_detail_script_tips, it.scriptName, it.scriptAuthor)
            }
            favorBtn.isLiked = it.isFavor
            favorText.text = if (it.isFavor) resources.getString(R.string.djx_drama_is_favor_text) else resources.getString(R.string.djx_drama_favor_text)
            setUserVisible(View.VISIBLE)
        }
    }
    /**
     * Skips its own events, then applies only those for the same drama id and episode index. A
     * likeNum of -1 leaves the count text unchanged.
     */
    private fun onDramaLikeEvent(event: DramaLikeEvent) {
        try {
            if (event.senderId != eventSenderId) {
                customDrama?.let {
                    if (it.id == event.dramaId) {
                        val index = it.index
                        val dramaIndex = event.dramaIndex
                        if (dramaIndex != null && index == dramaIndex) {
                            likeBtn.isLiked = event.likeState
                            currIndexLikeStatus = event.likeState
                            if (event.likeNum == null || event.likeNum != -1){
                                likeNumView.text = event.likeNum.toString()
                            }
                        }

                    }
                }
            }
        } catch (e: Exception) {
            ElretoLog.d(TAG, e.message)
        }
    }
    /**
     * Keeps the screen on while this activity exists; onDestroy clears the flag.
     */
    private fun initFullScreen() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        AppUtil.toggleFullScreen(this, true)
    }
    /**
     * A negative index keeps the current episode, and a duration of 0 or less skips the seek.
     */
    fun playDrama(sourceTag: String, dramaIndex: Int, duration: Long) {
        dpWidget?.let {
            if (dramaIndex >= 0) {
                it.setCurrentDramaIndex(dramaIndex)
            }
            if (duration > 0) {
                it.seekTo(duration)
            }
        }
    }
    /**
     * Ignored when the drama id is unchanged. Otherwise it updates both customDrama and the static
     * outerDrama and builds a widget that starts at 0, using the drama's groupId as the gid. The
     * widget goes on the back stack, and isInited is set without running initView.
     */
    fun switchDrama(sourceTag: String, newDrama: DJXDrama, from: DJXWidgetDramaDetailParams.DJXDramaEnterFrom) {
        if (customDrama?.id != newDrama.id) {
            customDrama = newDrama
            outerDrama = customDrama
            enterFrom = from
            dpWidget = initWidget(customDrama, 0, DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DEFAULT,customDrama!!.groupId)
            if (dpWidget != null) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fl_container_drama_custom_detail, dpWidget!!.fragment, "IDJXWidgetInDetail")
                    .addToBackStack("IDJXWidgetInDetail")
                    .commit()
                refreshViewInfo()
                isInited = true
            }
        }
    }
    /**
     * With a non-empty back stack: if the info fragment exists and is hidden, it is shown again,
     * its drama and position become current, the widget is rebuilt from them and the stack is
     * popped once. Any other entry is just popped. Only an empty stack lets the default back
     * finish the activity.
     */
    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        if (fragmentManager.backStackEntryCount != 0) {
            val fragmentByTag = supportFragmentManager.findFragmentByTag("DramaInfoDetailFragment")
            if (fragmentByTag != null && fragmentByTag.isHidden) {
                supportFragmentManager.beginTransaction().show(fragmentByTag).commit()
                val dramaInfoDetailFragment = fragmentByTag as DramaInfoDetailFragment
                outerDrama = dramaInfoDetailFragment.currDrama
                customDrama = dramaInfoDetailFragment.currDrama
                dramaDuration = dramaInfoDetailFragment.currDuration
                dpWidget = initWidget(customDrama, dramaDuration, DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DEFAULT, customDrama!!.groupId)
                if (dpWidget != null) {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.fl_container_drama_custom_detail, dpWidget!!.fragment, "IDJXWidgetInDetail")
                        .commit()
                    refreshViewInfo()
                    isInited = true
                }
                supportFragmentManager.popBackStack()
                return
            }
            supportFragmentManager.popBackStack()
            return
        }
        super.onBackPressed()
    }

    /**
     * Destroys the current widget, unregisters the bus lambda, cancels a pending hide and clears
     * keep-screen-on.
     */
    override fun onDestroy() {
        super.onDestroy()
        dpWidget?.destroy()
        Bus.getInstance().removeListener(eventListener)
        handler.removeCallbacks(hideViewRunnable)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * True between onResume and onPause.
     */
    internal var isVisibleToUser = true

    override fun onResume() {
        super.onResume()
        isVisibleToUser = true
    }

    /**
     * Pauses the floating task timer once init has created it.
     */
    override fun onPause() {
        super.onPause()
        isVisibleToUser = false
        if(checkInitialization()){
            floatingTaskFragment!!.timerPause = true
        }
    }

    private fun setOnClickListenerForViews() {
        val layoutContainer: View = findViewById(R.id.drama_detail_activity_layout)
        layoutContainer.setOnClickListener { view: View? ->
            handleClickEvent(
                view!!
            )
        }
    }

    /**
     * Records the tap, brings the controls back unless a draw ad is playing, and restarts the hide
     * countdown.
     */
    private fun handleClickEvent(view: View) {
        lastClickTime = System.currentTimeMillis()
        if (!isPlayingDrawAd) {
            setUserVisible(View.VISIBLE)
        }
        startTimer()
    }

    /**
     * Removing before posting keeps at most one hide pending, so the controls vanish 10 s after
     * the last touch.
     */
    private fun startTimer() {
        handler.removeCallbacks(hideViewRunnable)
        handler.postDelayed(hideViewRunnable, TIMEOUT)
    }
    // 处理触摸事件
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Runs before any child sees the event, so touches the widget consumes still bring the
        // controls back and reset the countdown.
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            lastClickTime = System.currentTimeMillis()
            if (!isPlayingDrawAd) {
                setUserVisible(View.VISIBLE)
            }
            startTimer()
        }

        if (ev?.action == MotionEvent.ACTION_MOVE && isPlayingRewardAd
            && ((enableContinuesUnlock && isContinueUnlockEnd) || (!enableContinuesUnlock && isRewardArrived))) {
            ev.y
            if (ev.historySize > 0) {
                ev.getHistoricalY(0)
            }
        }
        // The event is always passed on, so children still handle it.
        return super.dispatchTouchEvent(ev)
    }
    fun getPlayingDrama(): DJXDrama? {
        return customDrama
    }
    /**
     * btn_drama_back finishes directly, while detailBackBtn and the top title go through
     * onBackPressed and pop fragments first. Cover, title and index open the info page at
     * dramaDuration.
     */
    private fun initView(){

        findViewById<Button>(R.id.btn_drama_back).setOnClickListener{ finish() }

        //初始化收藏按钮 & 点击收藏
        setFavorBtnClickListener()

        //初始化点赞按钮 & 点击点赞
        setLikeBtnClickListener()

        //点击分享
        setShareBtnClickListener()

        dramaCoverView.setOnClickListener { customDrama?.let { showDramaInfoDetail(it, dramaDuration) } }
        dramaTitleView.setOnClickListener { customDrama?.let { showDramaInfoDetail(it, dramaDuration) } }
        dramaIndexView.setOnClickListener { customDrama?.let { showDramaInfoDetail(it, dramaDuration) } }
        //返回
        detailBackBtn.setOnClickListener { this.onBackPressed() }
        dramaTopInfoTextView.setOnClickListener { this.onBackPressed() }

        //进入剧集选择弹窗
        dramaEnterView.setOnClickListener { dpWidget?.openDramaGallery() }
        selectIndexBtn.setOnClickListener { dpWidget?.openDramaGallery() }

        //进入更多按钮
        dramaOpenMoreView.setOnClickListener{
            try {
                dpWidget?.openMoreDialog();
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // One dialog instance, created here and reused for every speed change.
        speedDialog = PlaySpeedDialog(this)
        setSpeedItemClickListener()
        setSpeedImageBtn.setOnClickListener { speedDialog?.show() }
        setSpeedTextBtn.setOnClickListener { speedDialog?.show() }
        refreshViewInfo()
    }
    private fun setSpeedItemClickListener() {
        val speedItemClickListener = object : PlaySpeedDialog.OnItemClickListener {
            // Shows the tips toast, applies the speed and relabels the button: the default label
            // at 1.0, otherwise the current speed.
            override fun onItemClick(speed: Float, tips: String?) {
                Toast.makeText(this@DramaCustomDetailActivity, tips, Toast.LENGTH_LONG).show()
                setPlaySeed(speed)
                if (speed == 1.0f) {
                    setSpeedTextBtn.text =
                        resources.getString(R.string.drama_detail_activity_set_speed)
                } else {
                    setSpeedTextBtn.text = resources.getString(
                        R.string.drama_detail_activity_curr_speed,
                        speed.toString()
                    )
                }
            }
        }
        speedDialog?.setItemClickListener(speedItemClickListener)
    }

    /**
     * Applies the speed to the whole drama, not just the current episode. Failures are printed and
     * ignored.
     */
    private fun setPlaySeed(speed: Float) {
        dpWidget?.let {
            try {
                (it as IDJXWidget).setSpeedPlay(speed, DJXPlaySpeedScope.DJX_VIDEO_SPEED_SCOPE_DRAMA)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * True once init has added the floating task fragment. Every !! access to it is guarded by
     * this check.
     */
    internal fun checkInitialization(): Boolean {
        return floatingTaskFragment != null
    }

    /**
     * i is the number of episodes per unlock. The message covers startIndex to startIndex+i-1; for
     * example, i=3 and startIndex=5 give 5-7, and endIndex=8 gives a next hint of 8-10. When i is
     * 1, String.format ignores the extra argument.
     */
    private fun showContinuesDialog(
        activity: Activity,
        i: Int,
        drama: DJXDrama,
        callback: IDJXDramaUnlockListener.UnlockCallback,
        map: Map<String, Any>?,
        startIndex: Int,
        endIndex: Int?
    ){
        val builder = AlertDialog.Builder(activity)
        var message = ""
        message = if(i==1){
            String.format(Locale.getDefault(),"您已解锁第%d集", (startIndex), startIndex + i - 1)
        }else{
            String.format(Locale.getDefault(),"您已解锁第%d-%d集", (startIndex), startIndex + i - 1)
        }
        // Without a first unlock index the dialog is not built, and the method returns here.
        if (endIndex == null) {
            return
        }
        var nextHint = ""
        if(i==1){
            nextHint = String.format(Locale.getDefault(),"再解锁第%d集",(endIndex),endIndex+i-1)
        }else{
            nextHint = String.format(Locale.getDefault(),"再解锁%d-%d集",(endIndex),endIndex+i-1)
        }
        // Not cancelable, so only the buttons dismiss it. Positive requests a continuous ad unlock
        // of i more episodes; negative confirms with the sixth argument true and no mode, then
        // cancels the dialog.
        builder.setMessage(message).setCancelable(false)
            .setPositiveButton(nextHint) { dialog, id ->
                callback.onConfirm(DJXDramaUnlockInfo(
                    drama.id,
                    i,
                    DJXDramaUnlockMethod.METHOD_AD,
                    false,
                    null,
                    false,
                    DJXUnlockModeType.UNLOCKTYPE_CONTINUES
                ))
            }
            .setNegativeButton("关闭弹窗"
            ) { dialog, id ->
                callback.onConfirm(
                    DJXDramaUnlockInfo(
                        drama.id,
                        i,
                        DJXDramaUnlockMethod.METHOD_AD,
                        false,
                        null,
                        true,
                        null
                    )
                )
                dialog.cancel() }

        val alertDialog = builder.create()
        continueUnlockDialog = alertDialog
        alertDialog.show()
        // The first dialog after a reset of unlockTimes confirms itself, so the first extra batch
        // chains without user input; later dialogs wait for a tap.
        if (unlockTimes == 0) {
            // 首次弹出时自动确认继续解锁
            continueUnlockDialog?.let {
                it.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
            }
            unlockTimes++
        }
    }

    /**
     * One instance per draw-ad slot. bindHolder returns an empty container at once, and the ad is
     * added to it after an asynchronous load and render. ctx must be a DramaCustomDetailActivity,
     * because the callbacks cast it to write isPlayingDrawAd and the task timer.
     */
    class DramaDrawAdView(val ctx: Context) : IDJXCustomView {
        private var mExpressAdInteractionListener : MediationExpressRenderListener? = null
        private var mAdInteractionListener : TTNativeAd.AdInteractionListener? = null
        private var mVideoAdListener : TTFeedAd.VideoAdListener? = null
        private var mDrawFeedAdListener: TTAdNative.DrawFeedAdListener? = null
        private var mDrawVideoListener: TTDrawFeedAd.DrawVideoListener? = null
        private var mTTFeedAd: TTFeedAd? = null
        private var mFeedContainer: FrameLayout? = null
        /**
         * 0 after a load error or an empty result, 2 after a successful render.
         */
        private var isLoadSuccess: Int = 0
        /**
         * The SDK's notify hook. It is cleared in onDestroy, so late load or render failures no
         * longer call notifyDelete.
         */
        private var myListener: IDJXCustomView.IDJXNotifyListener? = null
        override fun notifyListener(listener: IDJXCustomView.IDJXNotifyListener?) {
            myListener = listener
        }

        override fun createHolder(position: Int, index: Int) {
            ElretoLog.d(TAG, "DramaDrawAdView createHolder")
        }

        /**
         * Sets the native interaction listener before loading, because the non-express render path
         * passes it on to DrawFeedAdUtils.
         */
        override fun bindHolder(position: Int,index: Int): View {
            val positionTxt = "Position = $position ; Index = $index"
            ElretoLog.d(TAG, "DramaDrawAdView bindHolder")
            val htmlGroup = LinearLayout(ctx)
            htmlGroup.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            htmlGroup.setVerticalGravity(Gravity.CENTER)
            val forceBindTips = "DrawAdView bindHolder with position = $position,index = $index; custom drama = ${(ctx as DramaCustomDetailActivity).customDrama.toString()}"
            initNativeAdInteractionListener()
            loadDrawAd(position, index, htmlGroup)
            return htmlGroup
        }

        override fun selectHolder(position: Int,index: Int) {
            ElretoLog.d(TAG, "DramaDrawAdView selectHolder")
        }

        override fun onDestroy() {
            ElretoLog.d(TAG, "DramaDrawAdView onDestroy")
            myListener = null
        }

        /**
         * Requests one unmuted draw ad with deep links allowed and an image size equal to the
         * screen size.
         */
        private fun loadDrawAd(position:Int, index:Int, htmlGroup: ViewGroup) {
            val config = CsjSDKConfigManager.config
            val dramaDrawAdCodeId = config.smallVideo.dramaDrawAdCodeId
            val slot: AdSlot = AdSlot.Builder()
                .setCodeId(dramaDrawAdCodeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(UIUtil.getScreenWidth(ctx), UIUtil.getScreenHeight(ctx))
                .setMediationAdSlot(MediationAdSlot.Builder()
                    .setMuted(false)
                    .build())
                .setAdCount(1)
                .build()
            val mTTAdNative = TTAdSdk.getAdManager().createAdNative(ctx)
            mTTAdNative.loadDrawFeedAd(slot, object : TTAdNative.DrawFeedAdListener {
                // On a load error the SDK is told to drop this slot through notifyDelete.
                override fun onError(code: Int, message: String?) {
                    ElretoLog.e(TAG, "LoadDrawFeedAd Error$code, $message")
                    isLoadSuccess = 0
                    myListener?.notifyDelete()
                }
                override fun onDrawFeedAdLoad(ads: MutableList<TTDrawFeedAd>?) {
                    ElretoLog.d(TAG, "LoadDrawAd ExpressId = ")
                    if (ads != null) {
                        if (ads.isEmpty()) {
                            isLoadSuccess = 0
                            return
                        }
                        // Only the first ad is used. The video listener is attached before
                        // rendering so play events reach the activity from the start. If the
                        // mediation manager is null, the method returns before rendering.
                        val feedAd = ads[0]
                        val feedInfoMsg = "Feed Ad List Size = ${ads.size} ; isExpress = ${ads[0].mediationManager.isExpress()} ${ads[0]}"
                        ads[0].setCanInterruptVideoPlay(true)
                        initVideoAdListener(ads[0], htmlGroup)
                        val mediationManager = feedAd.mediationManager
                        if (mediationManager == null) {
                            return
                        }
                        // Express ads are added as their own adView. Non-express ads are rendered
                        // and then wrapped in a view built by DrawFeedAdUtils.
                        if (mediationManager.isExpress()) {
                            showDrawExpressAd(feedAd, htmlGroup)
                        } else { //非模板广告
                            initExpressRenderListener(ads[0], htmlGroup, false)
                            ads[0].render()
                        }
                    }
                }

            })
        }
        private fun showDrawExpressAd(feedAd: TTFeedAd, htmlGroup: ViewGroup) {
            initExpressRenderListener(feedAd, htmlGroup, true)
            feedAd.render()
        }
        /**
         * On success the container is cleared and the ad view is added. The adView is first
         * detached from any earlier parent, because a view with a parent cannot be added again.
         */
        private fun initExpressRenderListener(feedAd: TTFeedAd, htmlGroup: ViewGroup, isExpressAd: Boolean) {
            feedAd.setExpressRenderListener(object : MediationExpressRenderListener {
                override fun onRenderSuccess(view: View?, width: Float, height: Float, isExpress: Boolean) {
                    ElretoLog.d(TAG, "onRenderSuccess   expressId=")
                    Log.i(TAG, "onRenderSuccess")
                    isLoadSuccess = 2
                    val adView = feedAd.adView
                    if (null != adView) {
                        if (isExpressAd) {
                            if (adView.parent != null) {
                                (adView.parent as ViewGroup).removeView(adView)
                            }
                            htmlGroup.removeAllViews()
                            htmlGroup.addView(adView)
                        } else {
                            val videoAdView: View? = DrawFeedAdUtils.getFeedAdFromFeedInfo(
                                feedAd, ctx  as Activity, null, mAdInteractionListener
                            )
                            if (videoAdView != null) {
                                if (adView.parent != null) {
                                    (adView.parent as ViewGroup).removeView(adView)
                                }
                                htmlGroup.removeAllViews()
                                htmlGroup.addView(videoAdView)
                            }
                        }
                    }
                }
                // A render failure asks the SDK to drop the slot.
                override fun onRenderFail(view: View?, msg: String?, code: Int) {
                    ElretoLog.e(TAG, "展示广告时失败了，onRenderFail msg=$msg code=$code ")
                    myListener?.notifyDelete()
                }
                override fun onAdClick() {
                    ElretoLog.d(TAG, "onAdClick")
                }
                // Once the ad shows, the activity is marked as playing a draw ad and all controls,
                // the top title included, are hidden.
                override fun onAdShow() {
                    Log.i(TAG, "onAdShow")
                    Log.i(TAG, "ad mediaExtraInfo ${feedAd.mediaExtraInfo}")
                    (ctx as DramaCustomDetailActivity).isPlayingDrawAd = true
                    (ctx).setDrawAdViewUserVisible(View.INVISIBLE)
                }

            })
        }

        private fun initAdInteractionListener(feedAd : TTFeedAd, htmlGroup: ViewGroup) {
            feedAd.setAdInteractionListener { i: Int, map: Map<String?, Any?>? ->
                if (i == 1) {
                    if (map != null) {
                        val uid = map["open_uid"] as String?
                        Log.i(TAG, "授权成功 --> uid：$uid")
                        Toast.makeText(ctx, "抖音授权成功", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        /**
         * Used only by the non-express path through DrawFeedAdUtils. On show it marks the draw ad
         * as playing and hides the controls.
         */
        private fun initNativeAdInteractionListener() {
            mAdInteractionListener = object: TTNativeAd.AdInteractionListener {
                override fun onAdClicked(view: View, ad: TTNativeAd) {
                    Log.d(TAG, "draw click")
                }
                override fun onAdCreativeClick(view: View, ad: TTNativeAd) {
                    Log.d(TAG, "draw creative click")
                }
                override fun onAdShow(ad: TTNativeAd) {
                    Log.d(TAG, "draw show")
                    (ctx as DramaCustomDetailActivity).isPlayingDrawAd = true
                    (ctx).setDrawAdViewUserVisible(View.INVISIBLE)
                }
            }
        }
        private fun initDrawVideoListener() {
            mDrawVideoListener = DramaDrawVideoListener()
        }
        /**
         * Start and resume mark a draw ad as playing, hide the controls and set the task timer's
         * pause flag to false. Complete and pause set it back to true, and each write is guarded
         * by checkInitialization.
         */
        private fun initVideoAdListener(feedAd: TTFeedAd, feedAdContainer: ViewGroup) {
            feedAd.setVideoAdListener(object : TTFeedAd.VideoAdListener {
                override fun onVideoLoad(ad: TTFeedAd?) {
                    Log.d(TAG, "onVideoLoad: ")
                }
                override fun onVideoAdStartPlay(view: TTFeedAd?) {
                    Log.d(TAG, "onVideoAdStartPlay")
                    val activity = ctx as DramaCustomDetailActivity
                    activity.isPlayingDrawAd = true
                    activity.setDrawAdViewUserVisible(View.INVISIBLE)
                    if(activity.checkInitialization()){
                        activity.floatingTaskFragment!!.timerPause = false
                    }
                }
                override fun onVideoAdComplete(view: TTFeedAd?) {
                    Log.d(TAG, "onVideoAdComplete")
                    view?.adView
                    val activity = ctx as DramaCustomDetailActivity
                    if(activity.checkInitialization()){
                        activity.floatingTaskFragment!!.timerPause = true
                    }
                }
                override fun onProgressUpdate(current: Long, duration: Long) { Log.d(TAG, "onProgressUpdate")}
                override fun onVideoError(errorCode: Int, extraCode: Int) { Log.d(TAG, "onVideoError") }
                override fun onVideoAdPaused(view: TTFeedAd?) {
                    Log.d(TAG, "onVideoAdPaused")
                    val activity = ctx as DramaCustomDetailActivity
                    if(activity.checkInitialization()){
                        activity.floatingTaskFragment!!.timerPause = true
                    }
                }
                override fun onVideoAdContinuePlay(view: TTFeedAd?) {
                    Log.d(TAG, "onVideoAdContinuePlay")
                    val activity = ctx as DramaCustomDetailActivity
                    activity.isPlayingDrawAd = true
                    activity.setDrawAdViewUserVisible(View.INVISIBLE)
                    if(activity.checkInitialization()){
                        activity.floatingTaskFragment!!.timerPause = false
                    }
                }
            })
        }
        private fun initAppDownloadListener(feedAd: TTFeedAd, feedAdContainer: ViewGroup) {
            feedAd.setDownloadListener(object : TTAppDownloadListener {
                var mHasShowDownloadActive = false
                override fun onIdle() {
                    TToast.show(ctx, "点击开始下载", Toast.LENGTH_LONG)
                }
                override fun onDownloadActive(
                    totalBytes: Long, currBytes: Long, fileName: String, appName: String) {
                    if (!mHasShowDownloadActive) {
                        mHasShowDownloadActive = true
                        TToast.show(ctx, "下载中，点击暂停", Toast.LENGTH_LONG)
                    }
                }
                override fun onDownloadPaused(
                    totalBytes: Long,
                    currBytes: Long,
                    fileName: String,
                    appName: String
                ) {
                    TToast.show(ctx, "下载暂停，点击继续", Toast.LENGTH_LONG)
                }

                override fun onDownloadFailed(
                    totalBytes: Long,
                    currBytes: Long,
                    fileName: String,
                    appName: String
                ) {
                    TToast.show(ctx, "下载失败，点击重新下载", Toast.LENGTH_LONG)
                }

                override fun onInstalled(fileName: String, appName: String) {
                    TToast.show(ctx, "安装完成，点击图片打开", Toast.LENGTH_LONG)
                }

                override fun onDownloadFinished(totalBytes: Long, fileName: String, appName: String) {
                    TToast.show(ctx, "点击安装", Toast.LENGTH_LONG)
                }
            })
        }
    }
}
