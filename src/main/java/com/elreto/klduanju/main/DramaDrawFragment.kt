/*
 * Hosts the SDK's immersive vertical short-drama feed in a child container and lays its own like,
 * favor, share, info and enter-detail controls over it. Setup waits for the SDK to start:
 * onViewCreated calls init at once if the SDK is already running, and otherwise the bus listener
 * calls it on a successful start event. init reads the arguments, binds the views, builds the
 * widget through initDrawWidget and adds a floating task fragment. Each onDJXVideoPlay callback
 * rebuilds currDrama from the SDK's map and syncs the overlay from the matching on-screen
 * controller. The click and bus handlers then read and update that shared state, and playback and
 * visibility callbacks pause or resume the floating task's timer.
 */
package com.elreto.klduanju.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.elreto.klduanju.MainActivity
import com.elreto.klduanju.R
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.BusEvent
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.bus.event.DramaFavorEvent
import com.elreto.klduanju.bus.event.DramaLikeEvent
import com.elreto.klduanju.config.CsjSDKConfigManager
import com.elreto.klduanju.drama.DramaCustomDetailActivity
import com.elreto.klduanju.drama.fragment.DramaInfoDetailFragment
import com.elreto.klduanju.search.SearchActivity
import com.elreto.klduanju.task.FloatingTaskFragment
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.CsjAdBannerUtil
import com.elreto.klduanju.utils.CsjAdFeedUtil2
import com.elreto.klduanju.utils.DefaultAdListener
import com.elreto.klduanju.utils.DefaultDramaListener
import com.elreto.klduanju.utils.DefaultDramaUnlockListener
import com.elreto.klduanju.utils.DefaultDrawListener
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.views.DynamicLayoutCreator
import com.elreto.klduanju.views.ShareCustomDialog
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.IDJXWidget
import com.bytedance.sdk.djx.core.business.view.DJXCircleImage
import com.bytedance.sdk.djx.core.business.view.controller.DJXDrawControllerLayout2
import com.bytedance.sdk.djx.core.business.view.like.DJXLikeButton
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig
import com.bytedance.sdk.djx.model.DJXDramaUnlockAdMode
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams
import com.hjq.shape.view.ShapeTextView
import com.squareup.picasso.Picasso

class DramaDrawFragment : Fragment() {
    /**
     * Set only after the widget has been created and both child fragments committed, so a repeated
     * start event or a second init call does nothing. If createDraw yields null, it stays false
     * and the next call retries.
     */
    private var isInited = false
    private var isInsertCustomView = false
    /**
     * The default true holds only until init runs with arguments. At that point a bundle without
     * the key yields false.
     */
    private var isCustomDetail = true

    private var isHideLike = false
    private var isHideFavor = false
    private var isHideInfo = false
    private var isHideEnter = false

    /**
     * Both default to 1 and are passed unchanged to the draw params. A channelType of 1 also hides
     * the channel name there.
     */
    private var channelType = 1
    private var contentType = 1
    private var dramaFree = 1

    /**
     * Playback position reported by onDurationChange. It is reset to 0 on every new play and
     * passed to the detail screens so they can continue from it.
     */
    private var dramaDuration = 0L
    /**
     * Forwarded as the free-episode setting of the SDK detail config, which is used only when the
     * custom detail activity is off.
     */
    private var dramaDetailFree = -1
    /**
     * Forwarded as topDramaId. The default -1 is passed through as is.
     */
    private var dramaTopId = -1

    /**
     * Last feed page reported by onDJXPageChange. onDJXVideoPlay pushes it back to the widget with
     * setCurrentPage.
     */
    private var currPage = 0

    /**
     * Unique per instance because of the creation timestamp. Like events carry it, so
     * onDramaLikeEvent can skip the echo of this instance's own broadcasts while other instances
     * still react.
     */
    internal val eventSenderId = "DramaDrawFragment-" + System.currentTimeMillis()

    /**
     * Created only inside init after the widget exists. Every access from callbacks is guarded by
     * checkInitialization, because pause, play and lifecycle callbacks can arrive earlier.
     */
    private lateinit var floatingTaskFragment: FloatingTaskFragment

    internal lateinit var likeBtn: DJXLikeButton
    internal lateinit var likeNumView: TextView
    /**
     * Tracks whether the current episode is liked. It picks between the like and unlike calls and
     * is updated only when the SDK succeeds or another sender reports a change.
     */
    internal var currIndexLikeStatus = false
    internal lateinit var favorText: TextView
    internal lateinit var favorBtn: DJXLikeButton
    /**
     * Replaced on every onDJXVideoPlay. An id of -1 marks that no drama is known yet, which the
     * enter button checks.
     */
    internal var currDrama = DJXDrama()

    private lateinit var enterBtn: ShapeTextView
    private var djxWidget: IDJXWidget? = null
    /**
     * The SDK controller view showing the current episode. Its dramaDetail is the source for the
     * initial favor, like and like-count state.
     */
    private var drawController: DJXDrawControllerLayout2? = null

    private lateinit var dramaCoverView: DJXCircleImage
    private lateinit var dramaDescView: TextView
    private lateinit var dramaTitleView: TextView
    private lateinit var dramaEnterView: TextView
    private lateinit var scriptTipsView: TextView
    private lateinit var icpTipsView: TextView
    /**
     * Kept in a field so that onDestroy removes the exact lambda that onViewCreated registered.
     * Events of other types are ignored.
     */
    private val listener = { event: BusEvent ->
        when (event) {
            is DJXStartEvent -> {
                // Covers the case where the fragment's view was created before the SDK had
                // finished starting. init's own guard makes a late duplicate event harmless.
                if (event.isSuccess) {
                    init()
                }
            }
            is DramaFavorEvent -> {
                onDramaFavorEvent(event)
            }
            is DramaLikeEvent -> {
                onDramaLikeEvent(event)
            }

            else -> {}
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.draw_drama_holder_custom, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registering before the start check ensures a start event that arrives right afterwards
        // is not missed.
        Bus.getInstance().addListener(listener)
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    private fun init() {
        if (isInited) return
        // Resets the sentinel so the enter button refuses to open details until a real drama has
        // played.
        currDrama.id = -1
        // Without arguments, every setting keeps its field default.
        arguments?.let {
            channelType = it.getInt(CHANNEL_TYPE, 1)
            contentType = it.getInt(CONTENT_TYPE, 1)
            isCustomDetail = it.getBoolean(IS_CUSTOM_DETAIL, false)
            isHideLike = it.getBoolean(HIDE_LIKE, false)
            isHideFavor = it.getBoolean(HIDE_FAVOR, false)
            isHideInfo = it.getBoolean(HIDE_INFO, false)
            isHideEnter = it.getBoolean(HIDE_ENTER, false)
            isInsertCustomView = it.getBoolean(INSERT_CUSTOM_VIEW, false)

            dramaFree = it.getInt(DRAMA_FREE, 1)
            dramaDetailFree = it.getInt(DRAMA_DETAIL_FREE, -1)
            dramaTopId = it.getInt(DRAMA_TOP_ID, -1)
        }

        // 初始化视图
        view?.let { initView(it) }

        // 初始化沉浸式组件
        initDrawWidget()

        // 设置Fragment可见性
        djxWidget?.fragment?.userVisibleHint = userVisibleHint

        // 加载组件及悬浮任务
        djxWidget?.let { widget ->
            childFragmentManager.beginTransaction()
                .replace(R.id.draw_drama_frame, widget.fragment)
                .commitAllowingStateLoss()

            // Created with fixed arguments each time init succeeds. The tag used for it below is
            // the one setUserVisibleHint looks up later.
            floatingTaskFragment = FloatingTaskFragment.newInstance(
                false,
                true,
                1800,
                "source_tag_watch_duanju"
            )

            // Uses a plain commit, unlike the widget replace above, and targets a separate
            // container in the inflated layout.
            childFragmentManager.beginTransaction()
                .add(R.id.home_circle_progress_container, floatingTaskFragment, "floating_task_fragment")
                .commit()

            isInited = true
        }
    }

    private fun initView(view: View) {
        // 搜索按钮
        view.findViewById<View>(R.id.btn_search).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                startActivity(Intent(context, SearchActivity::class.java))
            }
        }

        // 进入详情按钮
        enterBtn = view.findViewById<ShapeTextView>(R.id.djx_drama_enter_btn).apply {
            setOnClickListener {
                // The id stays -1 until onDJXVideoPlay sees a positive drama id, and it returns to
                // -1 when a play map carries none.
                if (currDrama.id.toInt() == -1) {
                    Toast.makeText(context, "Drama Id is null", Toast.LENGTH_SHORT).show()
                } else {
                    enterDetail(context)
                }
            }
        }
        // 喜欢相关
        likeNumView = view.findViewById(R.id.djx_home_draw_like_num)
        likeBtn = view.findViewById<DJXLikeButton>(R.id.drama_draw_frag_like_btn).apply {
            setOnClickListener {
                try {
                    // Runs the button's own click animation first. The liked state and the count
                    // change only in the success callback, so a failed request leaves the UI as it
                    // was apart from the animation.
                    likeBtn.onClick(this)
                    if (!currIndexLikeStatus) {
                        // Like and unlike go to the same call with a flag. The current episode is
                        // identified by drama id plus episode index, so each episode has its own
                        // like state.
                        DJXSdk.service().likeEpisode(
                            currDrama.id, currDrama.index, true,
                            object : IDJXService.IDJXCallback<Any?> {
                                override fun onSuccess(data: Any?, others: DJXOthers?) {
                                    likeBtn.setLiked(true)
                                    // The new count is the SDK's answer (else the displayed
                                    // text plus one, e.g. "12" becomes 13), shown formatted like
                                    // the initial count and broadcast so other screens can update.
                                    val num = (data as? Number)?.toInt() ?: (likeNumView.text.toString().toInt() + 1)
                                    likeNumView.text = AppUtil.formatNumber(num)
                                    currIndexLikeStatus = true
                                    Bus.getInstance().sendEvent(
                                        DramaLikeEvent(currDrama.id, currDrama.index, true, num, eventSenderId)
                                    )
                                }

                                override fun onError(error: DJXError) {
                                    // On failure, only a toast with the SDK's code and message is
                                    // shown, and currIndexLikeStatus keeps its old value.
                                    Toast.makeText(
                                        this@apply.context,
                                        getString(R.string.drama_like_fail_tip, "code=${error.code}, msg=${error.msg}"),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            })
                    } else {
                        DJXSdk.service().likeEpisode(
                            currDrama.id, currDrama.index, false,
                            object : IDJXService.IDJXCallback<Any?> {
                                override fun onSuccess(data: Any?, others: DJXOthers?) {
                                    likeBtn.setLiked(false)
                                    // Mirrors the like branch. The SDK's count is used when it
                                    // returns a number; otherwise the displayed text minus one is
                                    // used, e.g. "13" becomes 12.
                                    val num = (data as? Number)?.toInt() ?: (likeNumView.text.toString().toInt() - 1)
                                    likeNumView.text = AppUtil.formatNumber(num)
                                    currIndexLikeStatus = false
                                    Bus.getInstance().sendEvent(
                                        DramaLikeEvent(currDrama.id, currDrama.index, false, num, eventSenderId)
                                    )
                                }

                                override fun onError(error: DJXError) {
                                    Toast.makeText(
                                        this@apply.context,
                                        getString(R.string.drama_like_cancel_fail_tip, "code=${error.code}, msg=${error.msg}"),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            })
                    }
                } catch (e: Exception) {
                    ElretoLog.e(TAG, e.message)
                }
            }
        }

        // 追剧相关
        favorText = view.findViewById(R.id.djx_tv_draw_favor)
        favorBtn = view.findViewById<DJXLikeButton>(R.id.djx_btn_draw_favor).apply {
            setOnClickListener {
                try {
                    // The animation color is set before onClick so that the yellow animation plays
                    // on this click.
                    favorBtn.setAnimColor(Color.YELLOW)
                    favorBtn.onClick(this)
                    // The current favor state picks the direction: a favored drama is unfavored
                    // and vice versa. Favor applies to the whole drama, not to one episode, so no
                    // index is sent.
                    if (currDrama.isFavor) {
                        DJXSdk.service().favorDrama(currDrama.id, false,
                            object : IDJXService.IDJXCallback<Any?> {
                                override fun onSuccess(data: Any?, others: DJXOthers?) {
                                    // Broadcasts before updating the local fields.
                                    // onDramaFavorEvent in this same instance also receives it,
                                    // because favor events carry no sender id.
                                    Bus.getInstance().sendEvent(DramaFavorEvent(currDrama.id, false))
                                    favorBtn.setLiked(false)
                                    currDrama.isFavor = false
                                    favorText.text = resources.getString(R.string.djx_drama_favor_text)
                                }

                                override fun onError(error: DJXError) {
                                    Toast.makeText(
                                        this@apply.context,
                                        getString(R.string.drama_favor_cancel_fail_tip, "code=${error.code}, msg=${error.msg}"),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            })
                    } else {
                        DJXSdk.service().favorDrama(currDrama.id, true,
                            object : IDJXService.IDJXCallback<Any?> {
                                override fun onSuccess(data: Any?, others: DJXOthers?) {
                                    Bus.getInstance().sendEvent(DramaFavorEvent(currDrama.id, true))
                                    favorBtn.setLiked(true)
                                    currDrama.isFavor = true
                                    favorText.text = resources.getString(R.string.djx_drama_is_favor_text)
                                }

                                override fun onError(error: DJXError) {
                                    Toast.makeText(
                                        this@apply.context,
                                        getString(R.string.drama_favor_fail_tip, "code=${error.code}, msg=${error.msg}"),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            })
                    }
                } catch (e: Exception) {
                    ElretoLog.e(TAG, e.message)
                }
            }
        }

        // 分享相关
        view.findViewById<ImageView>(R.id.djx_draw_item_share_icon).apply {
            setOnClickListener {
                // Tints the icon gray for 1.5 seconds as press feedback, whether or not anything
                // is shared.
                this.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
                this.postDelayed({ this.clearColorFilter() }, 1500)
                // Sharing happens only once a drama with a cover image has played. Otherwise the
                // click just shows the tint.
                if (currDrama.coverImage != null) {
                    val userInfo = DiscuzAPI.getElretoUserInfo()
                    // Without user info, the link is still built, with uid 0 and an empty invite
                    // code.
                    val uid = userInfo?.uid ?: 0
                    val inviteCode = userInfo?.inviteCode ?: ""
                    val timestamp = System.currentTimeMillis().toString()

                    val link = getString(R.string.share_drama_page_uri, currDrama.id, uid, inviteCode, timestamp)
                    val title = getString(R.string.share_drama_page_tile, currDrama.title)
                    val description = getString(R.string.share_drama_page_desc, currDrama.desc)

                    // Only MainActivity offers the three-way dialog, since only it provides
                    // shareWebPage. In any other host, the click goes straight to the system
                    // poster share.
                    if (activity is MainActivity) {
                        val sharePopup = ShareCustomDialog(requireContext(), null, Gravity.BOTTOM)
                        sharePopup.setWXFriendListener {
                            // 分享给微信好友
                            (activity as MainActivity).shareWebPage(link, currDrama.coverImage, title, description, 0)
                        }
                        // The timeline choice first copies title and description to the clipboard
                        // and tells the user so with a toast, then calls shareWebPage with 1 where
                        // the friend choice passes 0.
                        sharePopup.setWXTimelineListener {
                            val shareContent = "$title\n$description"
                            val clipboard = this@apply.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(
                                ClipData.newPlainText("share_content", getString(R.string.share_pre_content, shareContent))
                            )
                            Toast.makeText(
                                this@apply.context,
                                getString(R.string.share_timeline_clipboard_copy_tip),
                                Toast.LENGTH_LONG
                            ).show()
                            // 分享到朋友圈
                            (activity as MainActivity).shareWebPage(link, currDrama.coverImage, title, description, 1)
                        }
                        // The system share text adds the link under title and description, the
                        // same text the non-MainActivity path builds.
                        sharePopup.setSystemShareListener {
                            val shareText = "$title\n$description\n$link"
                            AppUtil.sharePosterImage(this@apply.context, currDrama.coverImage, link, shareText, title)
                        }
                        sharePopup.show()
                    } else {
                        val shareText = "$title\n$description\n$link"
                        AppUtil.sharePosterImage(this@apply.context, currDrama.coverImage, link, shareText, title)
                    }
                }
            }
        }

        // 视频相关
        dramaCoverView = view.findViewById<DJXCircleImage>(R.id.djx_draw_item_avatar).apply {
            // Cover, title and index line all open the info panel for currDrama at the recorded
            // play position.
            setOnClickListener {
                showDramaInfoDetail(currDrama, dramaDuration)
            }
        }

        dramaTitleView = view.findViewById<TextView>(R.id.djx_drama_title_hint).apply {
            setOnClickListener {
                showDramaInfoDetail(currDrama, dramaDuration)
            }
        }

        dramaDescView = view.findViewById<TextView>(R.id.djx_drama_index_hint).apply {
            setOnClickListener {
                showDramaInfoDetail(currDrama, dramaDuration)
            }
        }

        // The view in the desc_hint slot shows the total-episode text and opens the detail screen
        // directly. Unlike enterBtn, it does not check for the -1 id.
        dramaEnterView = view.findViewById<TextView>(R.id.djx_drama_desc_hint).apply {
            setOnClickListener {
                enterDetail(context)
            }
        }

        scriptTipsView = view.findViewById<TextView>(R.id.djx_script_tips)
        icpTipsView = view.findViewById(R.id.djx_icp_tips)
    }

    // 初始化组件
    private fun initDrawWidget() {
        // The enter-from value used by the custom detail delegate. enterDetail sets the same value
        // itself.
        val from = DJXWidgetDramaDetailParams.DJXDramaEnterFrom.SKIT_MIXED

        val listener = object : IDJXDrawListener() {
            /**
             * 数据请求成功，显示自定义的控制层
             * @param map
             */
            override fun onDJXRequestSuccess(map: List<Map<String, Any>>?) {
                super.onDJXRequestSuccess(map)
                ElretoLog.d(TAG, "onDJXRequestSuccess with  Params = $map")
                // Until a request succeeds with data, the controller, info and enter layouts keep
                // the visibility they have in the inflated layout.
                if (map == null) return
                this@DramaDrawFragment.view?.let { view ->
                    dramaCoverView.visibility = View.VISIBLE
                    view.findViewById<View>(R.id.djx_draw_controller_layout).visibility = View.VISIBLE
                    view.findViewById<View>(R.id.djx_drama_info_layout).visibility = View.VISIBLE
                    view.findViewById<View>(R.id.djx_drama_enter_layout).visibility = View.VISIBLE
                }
            }

            /**
             * 页面播放至结尾时的回调
             * @param map
             */
            override fun onDJXVideoOver(map: Map<String, Any>?) {
                super.onDJXVideoOver(map)
            }

            /**
             * 当前集播放完成，还有后续剧集时进入详情页
             * @param map
             */
            override fun onDJXVideoCompletion(map: Map<String, Any>?) {
                super.onDJXVideoCompletion(map)
                // Auto-advances only while episodes remain. For example, with index 3 and total 10
                // the index becomes 4, the position resets to 0, and the detail screen opens on
                // episode 4. At index 10 of 10, nothing happens.
                if (currDrama.index < currDrama.total) {
                    currDrama.index += 1
                    dramaDuration = 0L
                    enterDetail(requireContext())
                }
            }

            /**
             * 页面切换回调，记录当前页
             * @param position
             * @param map
             */
            override fun onDJXPageChange(position: Int, map: Map<String, Any>?) {
                try {
                    super.onDJXPageChange(position, map)
                    // Any exception from the super call is logged, and currPage then keeps its old
                    // value.
                    currPage = position
                } catch (e: Exception) {
                    ElretoLog.e(TAG, e.message)
                }
            }

            override fun onDJXRequestStart(map: Map<String, Any>?) {
                super.onDJXRequestStart(map)
                ElretoLog.d(TAG, "onDJXRequestStart with  Params = $map")
            }

            /**
             * 标准的页面暂停时机
             * @param map
             */
            override fun onDJXVideoPause(map: Map<String, Any>?) {
                super.onDJXVideoPause(map)
                ElretoLog.d(TAG, "onDJXVideoPause with  Params = $map")
                // 计时逻辑
                if (checkInitialization()) {
                    floatingTaskFragment.timerPause = true
                }
            }

            /**
             * 标准的页面继续播放时机
             * @param map
             */
            override fun onDJXVideoContinue(map: Map<String, Any>?) {
                super.onDJXVideoContinue(map)
                ElretoLog.d(TAG, "onDJXVideoContinue with  Params = $map")
                // 计时逻辑
                if (checkInitialization()) {
                    floatingTaskFragment.timerPause = false
                }
            }

            /**
             * 标准的页面打开+视频播放的时机
             * @param map
             */
            override fun onDJXVideoPlay(map: Map<String, Any>?) {
                super.onDJXVideoPlay(map)
                ElretoLog.d(TAG, "onDJXVideoPlay with  Params = $map")
                // currDrama is left untouched when the SDK sends no map.
                if (map == null) return
                currDrama = AppUtil.createDJXDramaWithMap(map)
                dramaDuration = 0L
                // A missing or non-Long drama_id becomes -1, and the overlay then hides the enter
                // button instead of filling in the texts.
                currDrama.id = map["drama_id"] as? Long ?: -1L
                if (currDrama.id.toInt() > 0) {
                    // These casts expect index to be an Int and group_id to be a Long whenever
                    // drama_id is present. Any other type throws here.
                    currDrama.index = map["index"] as Int
                    currDrama.groupId = map["group_id"] as Long
                    enterBtn.visibility = View.VISIBLE
                    dramaTitleView.text = map["title"].toString()
                    dramaDescView.text = context?.getString(R.string.djx_draw_drama_holder_index, map["index"].toString(), map["desc"].toString())
                    dramaEnterView.text = context?.getString(R.string.djx_draw_drama_holder_enter, map["total"].toString())

                    // 加载封面图
                    dramaCoverView.apply {
                        // Both sides are 40dp converted to pixels for the current screen density,
                        // so Picasso downscales and center-crops the cover to the avatar size.
                        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, requireContext().resources.displayMetrics).toInt()
                        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, requireContext().resources.displayMetrics).toInt()
                        try {
                            Picasso.get().load(Uri.parse(map["cover_image"].toString())).resize(width, height).centerCrop().into(this)
                        } catch (e: Exception) {
                            ElretoLog.d(TAG, e.message)
                        }
                    }

                    // 查找组件控制器
                    try {
                        // Realigns the widget to the page recorded by onDJXPageChange before
                        // searching its view tree.
                        djxWidget?.setCurrentPage(currPage)
                        djxWidget?.fragment?.view?.let { fragmentView ->
                            val drawControllers = mutableListOf<DJXDrawControllerLayout2>()
                            // Collects every controller layout in the widget's view tree, because
                            // several pages can be inflated at once. Only the one whose drama id
                            // and episode index both match currDrama is kept, and null is kept
                            // when none matches.
                            AppUtil.getAllChildViewsOfType(fragmentView, drawControllers, DJXDrawControllerLayout2::class.java)
                            // 筛选匹配当前短剧的控制器
                            drawController = drawControllers.firstOrNull { controller ->
                                controller.dramaDetail?.drama?.let { dramaEntity ->
                                    controller.dramaDetail != null &&
                                            dramaEntity.id == currDrama.id &&
                                            controller.dramaDetail.index == currDrama.index
                                } ?: false
                            }
                        }

                        // 同步状态
                        drawController?.dramaDetail?.let { dramaDetail ->
                            if (!dramaDetail.isDrawAd) {
                                AppUtil.copyDramaProperties(currDrama, dramaDetail.drama as DJXDrama)
                                favorBtn.setLiked(currDrama.isFavor)
                                if (currDrama.isFavor) {
                                    favorText.text = resources.getString(R.string.djx_drama_is_favor_text)
                                } else {
                                    favorText.text = resources.getString(R.string.djx_drama_favor_text)
                                }

                                // 喜欢
                                dramaDetail.isLiked.let { isLike ->
                                    likeBtn.setLiked(isLike)
                                    // The like state and count come from the controller's detail
                                    // rather than from the play map.
                                    currIndexLikeStatus = isLike
                                    likeNumView.text = AppUtil.formatNumber(dramaDetail.likeCount)
                                }
                            }
                        }

                        // 恢复计时
                        if (userVisibleHint && checkInitialization()) {
                            floatingTaskFragment.timerPause = false
                        }
                    } catch (e: Exception) {
                        ElretoLog.e(TAG, e.message)
                    }

                    // 显示ICP
                    val icpNumberStr = map["icp_number"]?.toString() ?: ""
                    if (icpNumberStr.isNotEmpty()) {
                        icpTipsView.text = context?.getString(R.string.djx_draw_drama_icp_tips, icpNumberStr)
                        icpTipsView.visibility = View.VISIBLE
                    } else {
                        icpTipsView.visibility = View.INVISIBLE
                    }

                    // 显示作者
                    val scriptNameStr = map["script_name"]?.toString() ?: currDrama.scriptName ?: ""
                    val scriptAuthorStr = if (scriptNameStr.isNotEmpty()) {
                        currDrama.scriptAuthor
                    } else {
                        map["script_author"]?.toString() ?: ""
                    }
                    if (scriptNameStr.isNotEmpty()) {
                        scriptTipsView.text = context?.getString(
                            R.string.drama_detail_script_tips,
                            scriptNameStr,
                            scriptAuthorStr
                        )
                        scriptTipsView.visibility = View.VISIBLE
                    } else {
                        scriptTipsView.visibility = View.INVISIBLE
                    }
                } else {
                    enterBtn.visibility = View.INVISIBLE
                }
            }

            /**
             * 播放时长变化，记录当前播放时长
             * @param duration
             */
            override fun onDurationChange(duration: Long) {
                super.onDurationChange(duration)
                // The latest position is what enterDetail and the info panel receive. Starting a
                // new episode or auto-advancing resets it to 0.
                dramaDuration = duration
            }

            /**
             * 切换到短剧的 tab
             */
            override fun onChannelTabChange(channelType: Int) {
                super.onChannelTabChange(channelType)
                ElretoLog.d(TAG, "onChannelTabChange with  CommonParams = $channelType")
            }

            /**
             * 开启插入自定义视图时，返回 Banner 广告视图
             */
            override fun createCustomView(parentView: ViewGroup?, map: Map<String, Any?>?): View? {
                // A banner view is returned only when custom views are enabled and both the parent
                // and the map are present. With the option off, the SDK's default behavior
                // applies.
                if (isInsertCustomView) {
                    return if (parentView == null) {
                        null
                    } else if (map == null) {
                        null
                    } else {
                        ElretoLog.d(TAG, "createCustomView: map=$map")
                        createCustomBannerAdView(parentView, map)
                    }
                } else {
                    return super.createCustomView(parentView, map)
                }
            }
        }

        // 短剧监听
        val detailListener = object : IDJXDramaListener() {
            override fun onDJXVideoPlay(map: MutableMap<String, Any>?) {
                super.onDJXVideoPlay(map)
            }

            override fun onDramaSwitch(map: MutableMap<String, Any>?) {
                super.onDramaSwitch(map)
            }
        }

        // 详情配置
        val detailConfig = DJXDramaDetailConfig.obtain(
            DJXDramaUnlockAdMode.MODE_COMMON,
            dramaDetailFree,
            DefaultDramaUnlockListener(LOCK_SET, null)
        )
        detailConfig.listener(DefaultDramaListener(null))
        detailConfig.adListener(DefaultAdListener(null))

        val factory = DJXSdk.factory()
        val builder = DJXWidgetDrawParams.obtain().apply {
            // The SDK's own like, favor, info, enter and double-tap-like UI is hidden because this
            // fragment draws its own controls over the feed. The SDK's listener events are routed
            // through the Default wrappers to the listeners above.
            adOffset(0)
            drawContentType(contentType)
            drawChannelType(channelType)
            hideChannelName(channelType == 1)
            hideLikeButton(true)
            hideFavorButton(true)
            hideDramaInfo(true)
            hideDramaEnter(true)
            hideDoubleClickLike(true)
            dramaFree(dramaFree)
            topDramaId(dramaTopId)
            hideClose(true, null)
            listener(DefaultDrawListener(listener))
            dramaListener(DefaultDramaListener(detailListener))
            adListener(DefaultAdListener(null))
        }

        // 详情页
        if (isCustomDetail) {
            // The SDK calls this instead of its own detail page. The drama and enter-from are
            // handed over through static fields on the activity rather than through the intent.
            builder.setEnterDelegate { context: Context, drama: DJXDrama, duration: Int ->
                DramaCustomDetailActivity.outerDrama = drama
                DramaCustomDetailActivity.enterFrom = from
                val detailIntent = Intent(context, DramaCustomDetailActivity::class.java).apply {
                    // The delegate's context is not guaranteed to be an activity, and starting an
                    // activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // The SDK reports the duration as an Int, but it is stored as a Long under the
                    // same key that enterDetail uses.
                    putExtra("key_drama_play_duration", duration.toLong())
                    putExtra("key_drama_hide_reward_dialog", true)
                    putExtra("key_drama_enable_continues_unlock", false)
                    putExtra("key_drama_enable_infinity", true)
                    putExtra("key_drama_insert_draw_ad", true)
                    putExtra("key_drama_insert_draw_ad_config", AppUtil.getInsertPositions(drama.total))
                }
                context.startActivity(detailIntent)
            }
        } else {
            builder.detailConfig(detailConfig)
        }

        // May leave djxWidget null, and init then skips both fragment transactions and stays
        // uninitialized.
        djxWidget = factory.createDraw(builder)
    }

    override fun onResume() {
        super.onResume()
        // Forwards the lifecycle by hand, because the widget's fragment is a child fragment and
        // also needs these calls.
        djxWidget?.fragment?.onResume()
    }

    override fun onPause() {
        super.onPause()
        djxWidget?.fragment?.onPause()
        if (checkInitialization()) {
            // Pauses both the task fragment and its timer. Resuming the timer happens only in the
            // play and continue callbacks, not in onResume.
            floatingTaskFragment.onPause()
            // 暂停计时逻辑
            floatingTaskFragment.timerPause = true
        }
    }

    /**
     * 将显示状态同步给沉浸式组件
     * @param hidden
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        djxWidget?.fragment?.onHiddenChanged(hidden)
    }

    /**
     * 将可见状态同步给沉浸式组件和悬浮任务，不可见时暂停计时
     * @param isVisibleToUser
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        try {
            super.setUserVisibleHint(isVisibleToUser)
            // This hint can arrive before the fragment is attached, so the child manager is
            // touched only when isAdded. The task fragment is found by its tag because the
            // lateinit field may not be set yet.
            djxWidget?.fragment?.setUserVisibleHint(isVisibleToUser)
            if (isAdded) {
                val taskFragment = childFragmentManager.findFragmentByTag("floating_task_fragment")
                if (taskFragment != null && taskFragment.isAdded) {
                    taskFragment.setUserVisibleHint(isVisibleToUser)
                    // Only hiding pauses the timer here. Becoming visible leaves it paused until
                    // the next play or continue callback.
                    if (!isVisibleToUser) {
                        (taskFragment as FloatingTaskFragment).timerPause = true
                    }
                }
            }
        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters in onDestroy rather than onDestroyView, matching the registration in
        // onViewCreated for this fragment's lifetime.
        Bus.getInstance().removeListener(listener)
    }

    // 自定义 Feed 广告实现
    private fun createCustomFeedAdView(parentView: ViewGroup, map: Map<String, Any?>?): FrameLayout {
        val container = DynamicLayoutCreator(parentView.context, 0, 0, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        .createAdDialogContainer()

        val codeId = CsjSDKConfigManager.config.common.dialogFeedAdCodeId
        if (codeId.isNotEmpty()) {
            CsjAdFeedUtil2.inflateAdView(container, codeId, 375, 500)
        } else {
            container.visibility = View.GONE
        }
        return container
    }

    // 自定义 Banner 广告实现
    private fun createCustomBannerAdView(parentView: ViewGroup, map: Map<String, Any?>?): FrameLayout {
        // The container is full width with a height of 0. It is hidden when no banner code id is
        // configured, so the SDK gets an empty view in that case.
        val container = DynamicLayoutCreator(parentView.context, FrameLayout.LayoutParams.MATCH_PARENT, 0, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        .createAdDialogContainer()

        val codeId = CsjSDKConfigManager.config.common.dialogBannerAdCodeId
        if (codeId.isNotEmpty()) {
            CsjAdBannerUtil.load(parentView.context, container, codeId, 0, 50)
        } else {
            container.visibility = View.GONE
        }
        return container
    }

    private fun onDramaFavorEvent(event: DramaFavorEvent) {
        try {
            // Favor is per drama, so only the drama id is compared. Events from any sender are
            // applied, including this instance's own.
            if (currDrama.id == event.dramaId) {
                favorBtn.setLiked(event.favorStatus)
                currDrama.isFavor = event.favorStatus
                if (event.favorStatus) {
                    favorText.text = resources.getString(R.string.djx_drama_is_favor_text)
                } else {
                    favorText.text = resources.getString(R.string.djx_drama_favor_text)
                }
            }
        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
        }
    }

    private fun onDramaLikeEvent(event: DramaLikeEvent) {
        try {
            // An event applies only if another instance sent it and it matches both the current
            // drama id and the episode index. A null index never matches.
            if (event.senderId != eventSenderId && currDrama.id == event.dramaId && event.dramaIndex?.let { currDrama.index == it } == true) {
                likeBtn.setLiked(event.likeState)
                currIndexLikeStatus = event.likeState
                if (event.likeNum == null || event.likeNum != -1) {
                    likeNumView.text = event.likeNum.toString()
                }
            }
        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
        }
    }

    private fun showDramaInfoDetail(drama: DJXDrama, playDuration: Long) {
        // Receives the drama and position as they are at click time. Before the first play, that
        // is the -1 placeholder drama.
        val fragment = DramaInfoDetailFragment.newInstance(drama, drama.index, playDuration)
        activity?.supportFragmentManager?.beginTransaction()?.apply {
            // Replaces the host activity's top container and adds the change to the back stack, so
            // Back closes the panel and returns to the feed.
            replace(R.id.djx_top_fl_container, fragment)
            addToBackStack(null)
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            commitAllowingStateLoss()
        }
    }

    private fun enterDetail(context: Context) {
        val detailIntent = Intent(context, DramaCustomDetailActivity::class.java)
        // The same static hand-off as the enter delegate. The detail screen reads currDrama's
        // fields, including an index that onDJXVideoCompletion may already have advanced.
        DramaCustomDetailActivity.outerDrama = currDrama
        DramaCustomDetailActivity.enterFrom = DJXWidgetDramaDetailParams.DJXDramaEnterFrom.SKIT_MIXED

        detailIntent.putExtra("key_drama_hide_reward_dialog", true)
        detailIntent.putExtra("key_drama_enable_continues_unlock", false)
        detailIntent.putExtra("key_drama_enable_infinity", true)
        detailIntent.putExtra("key_drama_insert_draw_ad", true)
        detailIntent.putExtra("key_drama_play_duration", dramaDuration)
        detailIntent.putExtra("from_gid", currDrama.groupId)
        detailIntent.putExtra("key_drama_insert_draw_ad_config", AppUtil.getInsertPositions(currDrama.total))
        // SINGLE_TOP replaces all other flags on the intent, so this path relies on being started
        // from the context it is given.
        detailIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        context.startActivity(detailIntent)
    }

    /**
     * 悬浮任务组件是否已创建
     */
    private fun checkInitialization(): Boolean {
        // Tells whether init has created the floating task fragment. Reading the lateinit field
        // before that would throw.
        return ::floatingTaskFragment.isInitialized
    }

    companion object {
        private const val TAG = "DramaDrawFragment"
        private const val CHANNEL_TYPE = "channel_type"
        private const val CONTENT_TYPE = "content_type"
        private const val HIDE_LIKE = "HIDE_LIKE"
        private const val HIDE_FAVOR = "HIDE_FAVOR"
        private const val IS_CUSTOM_DETAIL = "is_custom_detail"
        private const val HIDE_INFO = "hide_info"
        private const val HIDE_ENTER = "hide_enter"
        private const val INSERT_CUSTOM_VIEW = "insert_custom_view"
        private const val DRAMA_FREE = "drama_free"
        private const val DRAMA_DETAIL_FREE = "drama_detail_free"
        private const val DRAMA_TOP_ID = "drama_top_id"
        /**
         * Passed unchanged to DefaultDramaUnlockListener in the detail config.
         */
        private const val LOCK_SET = -1

        /**
         * Every setting is stored in the arguments bundle, so the system can recreate the fragment
         * with the same configuration. init reads the values back only once the SDK has started.
         */
        fun newInstance(
            channelType: Int,
            contentType: Int,
            isCustomDetail: Boolean,
            hideLike: Boolean,
            hideFavor: Boolean,
            hideInfo: Boolean,
            hideEnter: Boolean,
            insertCustomView: Boolean,
            dramaFree: Int,
            dramaDetailFree: Int,
            dramaTopId: Int
        ): Fragment {
            return DramaDrawFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(HIDE_LIKE, hideLike)
                    putBoolean(HIDE_FAVOR, hideFavor)
                    putInt(CHANNEL_TYPE, channelType)
                    putInt(CONTENT_TYPE, contentType)
                    putBoolean(IS_CUSTOM_DETAIL, isCustomDetail)
                    putBoolean(HIDE_INFO, hideInfo)
                    putBoolean(HIDE_ENTER, hideEnter)
                    putBoolean(INSERT_CUSTOM_VIEW, insertCustomView)
                    putInt(DRAMA_FREE, dramaFree)
                    putInt(DRAMA_DETAIL_FREE, dramaDetailFree)
                    putInt(DRAMA_TOP_ID, dramaTopId) // 设置顶部短剧ID
                }
            }
        }
    }
}
