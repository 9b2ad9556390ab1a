/*
 * Shows the user's profile page: name, id, avatar, coin and cash balances, an invite QR entry, a
 * recent-drama strip, and links to settings, favorites, stories, support and a treasure-task
 * panel. Setup runs once through init, either right after the view is created when the drama SDK
 * has already started, or later when a successful DJXStartEvent arrives on the Bus. The Bus
 * listener is registered in onViewCreated and removed in onDestroy; login, logout, credit and
 * watch events update the views from then on, and onResume re-reads the cached user. Profile
 * fields are filled only when DiscuzAPI has user info and the DJX service also reports a login.
 * Two nested Picasso transformations look for SVG markup in decoded images.
 */
package com.elreto.klduanju.main

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elreto.klduanju.MainActivity
import com.elreto.klduanju.R
import com.elreto.klduanju.TaskCenterActivity
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.BusEvent
import com.elreto.klduanju.bus.event.DJXLoginEvent
import com.elreto.klduanju.bus.event.DJXLogoutEvent
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.bus.event.DramaWatchEvent
import com.elreto.klduanju.bus.event.ForumFavorEvent
import com.elreto.klduanju.bus.event.LoginEvent
import com.elreto.klduanju.bus.event.LogoutEvent
import com.elreto.klduanju.bus.event.UserInfoUpdateEvent
import com.elreto.klduanju.drama.adapter.MyHistoryItemAdapter
import com.elreto.klduanju.forum.adapter.MyFavorItemAdapter
import com.elreto.klduanju.login.LoginActivity
import com.elreto.klduanju.login.model.ElretoUserInfo
import com.elreto.klduanju.settings.AboutUsFragment
import com.elreto.klduanju.settings.SystemSettingsFragment
import com.elreto.klduanju.story.StoryHomeActivity
import com.elreto.klduanju.task.TreasureTaskFragment
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.ImageSaveHelper
import com.elreto.klduanju.views.DjxLoginDialog
import com.elreto.klduanju.views.ShareAppDialog
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.core.business.view.DJXRoundImageView
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.caverock.androidsvg.SVG
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID

class MyInfoFragment : Fragment() {
    private val TAG = "MyInfoFragment"
    private lateinit var userIdView: TextView
    private lateinit var userNameView: TextView
    private lateinit var userAvatarView: DJXRoundImageView
    private lateinit var userQRCodeView: FrameLayout
    private lateinit var coinCountView: TextView
    private lateinit var cashCountView: TextView
    private var loginDialog: DjxLoginDialog? = null
    /**
     * Set only after initView has run. It also guards the event handlers and onResume, which touch
     * lateinit views that do not exist before then.
     */
    private var isInited = false
    /**
     * Local copy of the site user. It is re-read from DiscuzAPI in initView, initUserInfo and
     * credit updates, so it can trail the source between those reads.
     */
    private var elretoUserInfo: ElretoUserInfo? = null

    private lateinit var dramaItemListView: RecyclerView
    private lateinit var dramaItemListAdapter: MyHistoryItemAdapter

    private lateinit var favorItemListView: RecyclerView
    private lateinit var favorItemListAdapter: MyFavorItemAdapter

    /**
     * Held in a property so the same lambda instance can be passed to removeListener later. Event
     * types without a branch fall through and are ignored.
     */
    private val listener: (e: BusEvent) -> Unit = {
        when (it) {
            is DJXStartEvent -> {
                if (it.isSuccess) {
                    init()
                }
            }

            is DramaWatchEvent -> {
                onDramaWatchEvent(it.dramaId)
            }

            is LoginEvent -> {
                onLoginEvent(it)
            }

            is LogoutEvent -> {
                onLogoutEvent(it)
            }

            is DJXLoginEvent -> {
                onDJXLoginEvent(it)
            }

            is DJXLogoutEvent -> {
                onDJXLogoutEvent(it)
            }

            is UserInfoUpdateEvent -> {
                onUserInfoUpdateEvent(it)
            }

            is ForumFavorEvent -> {
                onForumFavorEvent(it)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.myinfo_fragment, container, false)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is added before the SDK check so that, if the SDK has not started yet, a
        // later DJXStartEvent can still trigger init.
        Bus.getInstance().addListener(listener)
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the addListener in onViewCreated and uses the same lambda reference.
        Bus.getInstance().removeListener(listener)
    }

    private fun init() {
        // Both onViewCreated and DJXStartEvent call this, so a second call returns here without
        // rebuilding the views.
        if (isInited) {
            return
        }
        // When the fragment has no view, nothing runs and isInited stays false, so a later
        // DJXStartEvent can try again.
        view?.let {
            initView(it)

            // The site account is signed in but the DJX service is not. onLogin starts the DJX
            // login without the show() used by the tap handler, and initUserInfo fills the views
            // once it succeeds.
            if (elretoUserInfo != null && !DJXSdk.service().isLogin) {
                loginDialog = DjxLoginDialog(requireContext())
                loginDialog?.setLoginListener {
                    initUserInfo()
                }?.onLogin()
            }
            isInited = true
        }
    }

    private fun initView(view: View) {
        // Picks up the cached user and asks DiscuzAPI to refresh credits for that uid before any
        // view is filled.
        elretoUserInfo = DiscuzAPI.getElretoUserInfo()
        if (elretoUserInfo != null) {
            DiscuzAPI.refreshUserCredits(elretoUserInfo!!.uid)
        }

        // Shared by name, id and avatar. It always requests a credit refresh. Without a DJX login
        // it opens the login dialog and stops; otherwise it re-fills the views and toasts the uid.
        val onClickListener = View.OnClickListener {
            if (elretoUserInfo != null) {
                DiscuzAPI.refreshUserCredits(elretoUserInfo!!.uid)
            }

            if (!DJXSdk.service().isLogin) {
                loginDialog = DjxLoginDialog(requireContext())
                loginDialog?.setLoginListener {
                    initUserInfo()
                }?.show()
                return@OnClickListener
            }

            initUserInfo()
            Toast.makeText(
                requireContext(), getString(
                    R.string.djx_system_login_ready, "已经登录，UID= " + LoginActivity.getUid()
                ), Toast.LENGTH_SHORT
            ).show()
        }

        userNameView = view.findViewById(R.id.tvName)
        // Each field below is written only when both logins hold. Otherwise the layout's default
        // text or image stays in place.
        if (DJXSdk.service().isLogin && elretoUserInfo != null) {
            userNameView.text = elretoUserInfo!!.username
        }
        userNameView.setOnClickListener(onClickListener)

        userIdView = view.findViewById(R.id.tvId)
        if (DJXSdk.service().isLogin && elretoUserInfo != null) {
            userIdView.text = getString(
                R.string.djx_my_info_id_text, elretoUserInfo!!.uid
            )
        }
        userIdView.setOnClickListener(onClickListener)

        userAvatarView = view.findViewById(R.id.userAvatar)
        if (DJXSdk.service().isLogin && elretoUserInfo != null && elretoUserInfo!!.avatarUrl != null) {
            loadAvatar(requireContext(), elretoUserInfo!!.avatarUrl, userAvatarView)
        }
        userAvatarView.setOnClickListener(onClickListener)

        userQRCodeView = view.findViewById(R.id.userQRCode)
        // Starts hidden and becomes visible only for a DJX login with uid > 0. For example, a
        // cached user with uid 0 keeps it invisible.
        userQRCodeView.visibility = View.INVISIBLE
        if (DJXSdk.service().isLogin && elretoUserInfo != null && elretoUserInfo!!.uid > 0) {
            userQRCodeView.visibility = View.VISIBLE
        }
        // Builds the share image first, then opens the dialog. Any exception is logged and no
        // dialog appears.
        userQRCodeView.setOnClickListener {
            if (elretoUserInfo != null) {
                val shareAppItem = ShareAppDialog.ShareAppItem()
                shareAppItem.inviterUid = elretoUserInfo!!.uid
                shareAppItem.inviteCode = elretoUserInfo!!.inviteCode
                try {
                    AppUtil.initShareAppImage(requireContext(), shareAppItem, null)
                    val dialog = ShareAppDialog(requireContext(), shareAppItem)
                    dialog.show()
                } catch (e: Exception) {
                    ElretoLog.e(e.message)
                }
            }
        }

        // Coin count, cash count and wallet all open the task center.
        val onRewardClickListener = View.OnClickListener {
            val intent = Intent(requireContext(), TaskCenterActivity::class.java)
            startActivity(intent)
        }

        coinCountView = view.findViewById(R.id.elreto_coin_count)
        if (DJXSdk.service().isLogin && elretoUserInfo != null) {
            // The raw count is shown here; initUserInfo later replaces the cash text with the
            // formatted HTML string.
            coinCountView.text = "" + elretoUserInfo!!.excreditCoinCount
        }
        coinCountView.setOnClickListener(onRewardClickListener)

        val walletView = view.findViewById<FrameLayout>(R.id.elreto_wallet)
        walletView.setOnClickListener(onRewardClickListener)

        cashCountView = view.findViewById(R.id.elreto_cash_count)
        if (DJXSdk.service().isLogin && elretoUserInfo != null) {
            cashCountView.text = "" + elretoUserInfo!!.excreditCashCount
        }
        cashCountView.setOnClickListener(onRewardClickListener)

        // 初始化历史观看列表
        initMyHistoryView(view)

        // 点击设置
        val systemSettingsView = view.findViewById<FrameLayout>(R.id.myinfo_system_settings)
        systemSettingsView.visibility = View.VISIBLE
        systemSettingsView.setOnClickListener {
            val fragment: Fragment = SystemSettingsFragment()
            // Replaces the activity-level container and adds the step to the back stack, so Back
            // returns here. commitAllowingStateLoss also commits after the state has been saved.
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.djx_top_fl_container, fragment)
                ?.addToBackStack(null)?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                ?.commitAllowingStateLoss()
        }

        // 点击跳转到收藏列表页面
        val favorListView = view.findViewById<TextView>(R.id.myinfo_favor_list)
        favorListView.setOnClickListener {
            // The safe cast makes the tap a no-op when the host is not MainActivity.
            var mainActivity = (activity as? MainActivity)
            mainActivity?.navigateToFragment(3, 1)
        }

        // 点击打开短故事
        val openShortStoryView = view.findViewById<TextView>(R.id.myinfo_open_short_story)
        openShortStoryView.setOnClickListener {
            val intent = Intent(requireContext(), StoryHomeActivity::class.java)
            startActivity(intent)
        }

        // 点击客服
        val serviceView = view.findViewById<TextView>(R.id.myinfo_service)
        serviceView.setOnClickListener {
            val aboutUsFragment: Fragment = AboutUsFragment()
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.djx_top_fl_container, aboutUsFragment)
                ?.addToBackStack(null)?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                ?.commitAllowingStateLoss()
        }

        // 个人中心的宝箱领取模块
        val fragment = TreasureTaskFragment.newInstance(
            isHideCloseBtn = true,
            isAdjustToCloseEdge = true
        )

        val fragmentManager = childFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // 添加fragment到预定义的布局中
        if (fragmentManager.findFragmentById(R.id.myinfo_treasure_progress_container) == null) {
            transaction.add(R.id.myinfo_treasure_progress_container, fragment)
        }
        transaction.commit()
    }

    private fun initMyHistoryView(view: View) {
        // 点击跳转到更多历史记录页面
        val openMoreWatchRecord = view.findViewById<TextView>(R.id.open_more_watch_record)
        openMoreWatchRecord.setOnClickListener {
            val mainActivity = (activity as? MainActivity)
            mainActivity?.navigateToFragment(3, 2)
        }

        dramaItemListView = view.findViewById(R.id.djx_my_info_recent_watch_recycler_view)
        // Horizontal, non-reversed strip of recent dramas.
        dramaItemListView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        dramaItemListAdapter = MyHistoryItemAdapter(requireContext())
        dramaItemListView.adapter = dramaItemListAdapter
        getMyHistoryDramaList()
    }

    private fun getMyHistoryDramaList() {
        // Requests page 1 with 10 items. On success the adapter is cleared before the new data is
        // added, so each refresh replaces the list instead of appending. On error the message is
        // only logged and the old items stay.
        DJXSdk.service().getDramaHistory(1, 10, object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onSuccess(dramaList: List<DJXDrama>?, others: DJXOthers?) {
                ElretoLog.d(TAG, "request success, drama size = " + dramaList?.size)
                dramaItemListAdapter.clear()
                dramaItemListAdapter.addData(dramaList)
            }

            override fun onError(error: DJXError) {
                ElretoLog.d(TAG, "request failed, code = $error")
            }
        })
    }

    /**
     * Needs initView to have assigned the lateinit views. If either login is missing it returns
     * without touching them, so the values already shown stay.
     */
    private fun initUserInfo() {
        elretoUserInfo = DiscuzAPI.getElretoUserInfo()
        if (elretoUserInfo == null || !DJXSdk.service().isLogin) {
            return
        }

        userIdView.text = getString(R.string.djx_my_info_id_text, elretoUserInfo!!.uid)
        userNameView.text = elretoUserInfo!!.username
        coinCountView.text = "" + elretoUserInfo!!.excreditCoinCount
        // Cash goes through AppUtil.formatCashCount and an HTML string resource, so the markup in
        // that resource is rendered as styled text.
        cashCountView.text = HtmlCompat.fromHtml(
            getString(
                R.string.djx_my_info_cash_amount_text, AppUtil.formatCashCount(
                    elretoUserInfo!!.excreditCashCount
                )
            ), HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        val avatarUrl = elretoUserInfo!!.avatarUrl
        loadAvatar(requireContext(), avatarUrl, userAvatarView)
        // Unlike initView, this makes the QR entry visible without checking that uid > 0.
        userQRCodeView.visibility = View.VISIBLE

        try {
            val shareAppItem = ShareAppDialog.ShareAppItem()
            shareAppItem.inviteCode = elretoUserInfo!!.inviteCode
            shareAppItem.inviterUid = elretoUserInfo!!.uid
            // The share image is generated only when ImageSaveHelper reports no usable file for
            // this item, which avoids rebuilding it on every refresh.
            if (!ImageSaveHelper.checkShareAppImageFile(requireContext(), null, shareAppItem)) {
                AppUtil.initShareAppImage(requireContext(), shareAppItem, null)
            }
        } catch (e: Exception) {
            ElretoLog.e(e.message)
        }
    }

    private fun onDramaWatchEvent(dramaId: Long) {
        // Reloads the whole first history page instead of inserting a single drama.
        getMyHistoryDramaList()
    }

    private fun onLoginEvent(e: LoginEvent) {
        // Acts only when both login flags report success and the views have been initialised.
        if (!e.isWxSuccess || !e.isElretoSuccess || !isInited) {
            return
        }

        // The site login succeeded but DJX is not signed in. An existing dialog is reused or a new
        // one is created, and onLogin starts the DJX login, which ends in initUserInfo.
        if (!DJXSdk.service().isLogin) {
            if (loginDialog == null) {
                loginDialog = DjxLoginDialog(requireContext())
            }
            if (loginDialog != null) {
                loginDialog?.setLoginListener {
                    initUserInfo()
                }?.onLogin()
            }
            return
        }

        // DJX is already signed in, so a dialog left open from a tap is closed before the views
        // are filled.
        if (loginDialog != null && loginDialog!!.isShowing) {
            loginDialog!!.dismiss()
        }

        initUserInfo()
    }

    private fun onLogoutEvent(e: LogoutEvent) {
        // Uses the same two success flags and init guard as onLoginEvent, then resets every
        // profile view to its signed-out default.
        if (!e.isWxSuccess || !e.isElretoSuccess || !isInited) {
            return
        }

        userIdView.text = ""
        userNameView.text = getString(R.string.djx_system_login)
        coinCountView.text = "0"
        // A zero cash amount still goes through the same HTML resource, so it is styled like a
        // real amount.
        cashCountView.text = HtmlCompat.fromHtml(
            getString(R.string.djx_my_info_cash_amount_text, "0.0"),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        userAvatarView.setImageResource(R.mipmap.user_ic_default)
        userQRCodeView.visibility = View.INVISIBLE
    }

    private fun onDJXLoginEvent(e: DJXLoginEvent) {
        if (e.isDJXSuccess) {
            // 刷新历史观看短剧
            getMyHistoryDramaList()
        }
    }

    private fun onDJXLogoutEvent(e: DJXLogoutEvent) {
        if (e.isDJXSuccess) {
            // 刷新历史观看短剧
            getMyHistoryDramaList()
        }
    }

    private fun onUserInfoUpdateEvent(e: UserInfoUpdateEvent) {
        // Only credit updates for the current uid are applied. If the event carries uid 5 while
        // the cached user is uid 7, nothing changes. Coins are always written; cash only when
        // isCashUpdate is set.
        if (e.isCreditsUpdate) {
            elretoUserInfo = DiscuzAPI.getElretoUserInfo()
            if (elretoUserInfo != null && e.uid == elretoUserInfo!!.uid) {
                coinCountView.text = "" + e.coinCount
                if (e.isCashUpdate) {
                    cashCountView.text = HtmlCompat.fromHtml(
                        getString(
                            R.string.djx_my_info_cash_amount_text, AppUtil.formatCashCount(e.cashCount)
                        ),
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                }
            }
        }
    }

    private fun onForumFavorEvent(e: ForumFavorEvent) {
    }

    override fun onResume() {
        super.onResume()
        // Skips the refresh until the fragment is attached and init has completed.
        if (!isAdded || !isInited) {
            return
        }

        // Re-fills the views and then requests fresh credits, so returning to the page shows
        // updated balances.
        initUserInfo()

        if (elretoUserInfo != null) {
            DiscuzAPI.refreshUserCredits(elretoUserInfo!!.uid)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * An empty URL leaves the current image unchanged. fit() scales the image to the view's size,
     * and failures during the asynchronous load show the error drawable.
     */
    fun loadAvatar(avatarContext: Context, avatarUrl: String, avatarView: ImageView) {
        try {
            if (avatarUrl.isNotEmpty()) {
                Picasso.get()
                    .load(Uri.parse(avatarUrl))
                    .fit()
                    .error(R.mipmap.user_ic_default)
                    .into(avatarView)
            }
        } catch (e: Exception) {
            // The catch covers only exceptions thrown while the request is being built. The SVG
            // exception type is just logged; anything else resets the avatar to the default image
            // and logs the message.
            if (e is SvgHandlerTransformation.SVGFormatException) {
                ElretoLog.d(TAG, "SVG图片已处理")
            } else {
                avatarView.setImageResource(R.mipmap.user_ic_default)
                ElretoLog.e(TAG, "图片加载异常: ${e.message}")
            }
        }
    }

    // SVG检测转换器
    class SvgDetectorTransformation : Transformation {
        /**
         * Copies the raw pixel bytes into an array of byteCount length and decodes at most the
         * first 100 as text. If SVG or XML markup appears, it throws; otherwise the source bitmap
         * is returned unchanged.
         */
        override fun transform(source: Bitmap): Bitmap {
            // 检查Bitmap的前100字节
            val header = ByteArray(source.byteCount)
            source.copyPixelsToBuffer(ByteBuffer.wrap(header))

            val start = String(header, 0, minOf(100, header.size))
            if (start.contains("<svg") || start.contains("<?xml")) {
                throw SVGFormatException()
            }
            return source
        }

        /**
         * A fixed key means every instance of this transformation shares one cache key.
         */
        override fun key(): String = "svg_detector"
        class SVGFormatException : Exception("SVG format detected")
    }

    // SVG处理转换器
    class SvgHandlerTransformation(
        private val imageContext: Context,
        private val imageView: ImageView
    ) : Transformation {
        /**
         * A new random id per instance, so each instance gets its own cache key.
         */
        private val uniqueId = UUID.randomUUID().toString()

        override fun transform(source: Bitmap): Bitmap {
            try {
                // 将Bitmap转为字节数组检查格式
                val stream = ByteArrayOutputStream()
                // Compresses the bitmap to PNG in memory and reads the first 100 bytes.
                // copyOfRange needs at least 100 bytes, and any exception in this block is
                // rethrown as SVGFormatException.
                source.compress(Bitmap.CompressFormat.PNG, 100, stream)
                val header = stream.toByteArray().copyOfRange(0, 100)
                val start = String(header)

                // 如果是SVG则用AndroidSVG渲染
                if (start.contains("<svg") || start.contains("<?xml")) {
                    val svgStream = ByteArrayInputStream(stream.toByteArray())
                    val svg = SVG.getFromInputStream(svgStream)
                    val picture = svg.renderToPicture()

                    // Picasso runs transformations off the main thread, so the drawable is set
                    // through a main-looper post.
                    Handler(Looper.getMainLooper()).post {
                        // 将ImageView设置为矢量
                        imageView.setImageDrawable(PictureDrawable(picture))
                    }

                    // 返回1x1的透明Bitmap作为占位
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                }
                return source
            } catch (e: Exception) {
                // Every failure, including SVG parse errors, reaches the caller as this one
                // exception type.
                throw SVGFormatException()
            }
        }

        /**
         * Includes the per-instance id, so two instances never share a cache entry.
         */
        override fun key(): String = "svg_handler_$uniqueId"
        class SVGFormatException : Exception("SVG format detected")
    }
}
