/*
 * Runs the app's home screen: a pager of five fragments driven by a bottom tab bar, plus the
 * startup and intent handling around it. onCreate sets up cookies, notification channels, the
 * tabs, the WeChat API and an event-bus listener. It then shows one of three things, in this order
 * of priority: a youth-mode prompt, a pending invitation request, or an update check. Youth-mode
 * prompts share the isShowEnterTeenagerDialog flag, so calls that overlap from onCreate, onResume,
 * onNewIntent and back navigation do not stack dialogs. Intents carrying a "msgtype" extra are
 * routed to a tab or to the drama detail screen.
 */
package com.elreto.klduanju

import android.Manifest
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.BusEvent
import com.elreto.klduanju.bus.event.LoginEvent
import com.elreto.klduanju.bus.event.WatchAdsEvent
import com.elreto.klduanju.config.CsjSDKConfigManager
import com.elreto.klduanju.drama.DramaCustomDetailActivity
import com.elreto.klduanju.login.model.InviteInfo
import com.elreto.klduanju.main.BusinessRecommendFragment
import com.elreto.klduanju.main.DramaDiscoverFragment
import com.elreto.klduanju.main.DramaDrawFragment
import com.elreto.klduanju.main.FollowingDramaFragment
import com.elreto.klduanju.main.MyInfoFragment
import com.elreto.klduanju.main.VideoDrawFragment
import com.elreto.klduanju.settings.TeenagerFragment
import com.elreto.klduanju.settings.YouthModeManager
import com.elreto.klduanju.task.util.TaskUtil
import com.elreto.klduanju.utils.AppUpdateHelper
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.CommonThread
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.SecurePreferences
import com.elreto.klduanju.utils.WXShareUtil
import com.elreto.klduanju.views.CustomDialog
import com.elreto.klduanju.views.NoScrollViewPager
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams
import com.google.android.material.tabs.TabLayout
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class MainActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "MainActivity"
    }

    /**
     * Lazy lookups only work after setContentView in onCreate, because findViewById would return
     * null for these non-null properties before then.
     */
    private val pager: NoScrollViewPager by lazy { findViewById(R.id.main_pager) }
    private val tabLayout: TabLayout by lazy { findViewById(R.id.main_tabs) }
    /**
     * initTabs fills mTitles and mRes in the same order as the fragments list, and every tab
     * listener indexes mRes by tab position, so the three must keep matching length and order.
     */
    private val mTitles = mutableListOf<String>()
    private val mRes = mutableListOf<Pair<Int, Int>>() // tab icons: selected, unselected
    private lateinit var api: IWXAPI
    /**
     * lastTabId and lastClickTime hold the previous reselect tap, which onTabReselected uses to
     * detect a double tap.
     */
    private var lastTabId = -1
    private var lastClickTime: Long = 0
    private val doubleClickThreshold: Long = 300
    /**
     * This flag is true while a youth-mode dialog is showing. onCreate also reads it to skip the
     * invitation and update steps.
     */
    private var isShowEnterTeenagerDialog = false
    private var fromSettings = false

    /**
     * The listener is kept in a field so that onDestroy can remove the same instance it
     * registered. Only LoginEvent leads to any action.
     */
    private val listener: (BusEvent) -> Unit = {
        when (it) {
            is LoginEvent -> {
                onLoginEvent(it)
            }

            is WatchAdsEvent -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle means the activity is being recreated. The app relaunches through
        // SplashActivity with a cleared task, and finishAffinity closes this task's activities.
        if (null != savedInstanceState) {
            val intent = Intent(this, SplashActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            finishAffinity()
        }
        // The screen stays on for as long as this activity lives, and onDestroy clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        initMisc()
        initTabs()
        AppUtil.initRefreshLayout()
        initWechat()
        Bus.getInstance().addListener(listener)

        if (YouthModeManager.isModeEnabled()) {
            // enterTeenagerMode sets isShowEnterTeenagerDialog, so the check below then skips the
            // invitation and update steps. The later call from onResume is ignored while this
            // dialog is up.
            enterTeenagerMode()
        }
        if (!isShowEnterTeenagerDialog) {
            // The update check runs only when showInvitationDialog found no invite data to send.
            if (!showInvitationDialog()) {
                AppUpdateHelper(this).checkUpdate(
                    null,
                    forceFromServer = false,
                    showUpdateDialog = true,
                    showAlreadyLatestDialog = false,
                    enableIgnoreUpdate = true
                )
            }
        }

        intent?.getStringExtra("msgtype")?.let {
            if (it.isNotEmpty() && it == "deeplink") {
                // This is the last step of onCreate, so the return only documents that the
                // deeplink path ends here.
                handleDeeplinkIntent(intent)
                return
            }
        }
    }

    /**
     * The tabs are built in a fixed order that other code relies on: index 0 recommend drama feed,
     * 1 discover, 2 short video, 3 following, 4 my info. navigateToFragment and onNewIntent use
     * these raw indices.
     */
    private fun initTabs() {
        val fragments = mutableListOf<Fragment>()
        fragments.add(DramaDrawFragment())
        mTitles.add("推荐")
        mRes.add(Pair(R.mipmap.ic_drama_recom_selected8, R.mipmap.ic_drama_recom_unselected8))
        fragments.add(DramaDiscoverFragment())
        mTitles.add("剧场")
        mRes.add(Pair(R.mipmap.ic_drama_discover_selected8, R.mipmap.ic_drama_discover_unselected8))
        fragments.add(VideoDrawFragment())
        mTitles.add("小视频")
        mRes.add(Pair(R.mipmap.ic_small_video_selected8, R.mipmap.ic_small_video_unselected8))
        fragments.add(FollowingDramaFragment())
        mTitles.add("追剧")
        mRes.add(Pair(R.mipmap.ic_drama_following_selected8, R.mipmap.ic_drama_following_unselected8))
        fragments.add(MyInfoFragment())
        mTitles.add("我的")
        mRes.add(Pair(R.mipmap.ic_my_center_selected8, R.mipmap.ic_my_center_unselected8))
        val pageAdapter = HomePagerAdapter(fragments, supportFragmentManager)
        pager.adapter = pageAdapter
        // A limit equal to the page count keeps all five fragments alive off-screen, so switching
        // tabs never recreates them.
        pager.offscreenPageLimit = fragments.size
        tabLayout.setTabTextColors(Color.DKGRAY, ContextCompat.getColor(this@MainActivity, R.color.colorPrimary))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                tab.setIcon(mRes[tab.position].first)
                // Pages are matched by title text, so renaming a title in initTabs changes this
                // behaviour. The first and third tabs run full screen and the others do not.
                if (tab.text.toString() == "推荐" || tab.text.toString() == "小视频") {
                    AppUtil.toggleFullScreen(this@MainActivity, true)
                } else {
                    AppUtil.toggleFullScreen(this@MainActivity, false)
                }
                // Only the first tab gets a black bar with gray text. Every other tab gets the
                // default navigator colour.
                if (tab.text.toString() == "推荐") {
                    tabLayout.setBackgroundColor(Color.BLACK)
                    tabLayout.setTabTextColors(Color.GRAY, ContextCompat.getColor(this@MainActivity, R.color.colorPrimary))
                } else {
                    tabLayout.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.default_navigator_bar))
                    tabLayout.setTabTextColors(Color.DKGRAY, ContextCompat.getColor(this@MainActivity, R.color.colorPrimary))
                }
                // Selecting the first tab may show the daily youth-mode tip, but only when youth
                // mode is off. showTeenagerDialog applies its own 24-hour limit.
                if (tab.text.toString() == "推荐" && !YouthModeManager.isModeEnabled()) {
                    showTeenagerDialog()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.setIcon(mRes[tab.position].second)
            }

            // Reselecting repeats the selection styling, then checks for a double tap on the same
            // tab.
            override fun onTabReselected(tab: TabLayout.Tab) {
                tab.setIcon(mRes[tab.position].first)
                if (tab.text.toString() == "推荐" || tab.text.toString() == "小视频") {
                    AppUtil.toggleFullScreen(this@MainActivity, true)
                } else {
                    AppUtil.toggleFullScreen(this@MainActivity, false)
                }
                if (tab.text.toString() == "推荐") {
                    tabLayout.setBackgroundColor(Color.BLACK)
                    tabLayout.setTabTextColors(Color.GRAY, ContextCompat.getColor(this@MainActivity, R.color.colorPrimary))
                } else {
                    tabLayout.setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.default_navigator_bar))
                    tabLayout.setTabTextColors(Color.DKGRAY, ContextCompat.getColor(this@MainActivity, R.color.colorPrimary))
                }
                val now = System.currentTimeMillis()
                // A double tap counts only when the same tab is tapped twice within 300 ms. For
                // example, taps at 1000 ms and 1200 ms give a gap of 200 ms, which is below 300,
                // so the page reloads if it is a BusinessRecommendFragment.
                if (tab.position == lastTabId && now - lastClickTime < doubleClickThreshold) {
                    // Resetting to 0 means a third quick tap starts a new pair instead of firing a
                    // second reload.
                    lastClickTime = 0
                    val curFragment = pageAdapter.getItem(tab.position)
                    when (curFragment) {
                        is BusinessRecommendFragment -> {
                            curFragment.reload()
                        }

                        // 这里其实不用 else 分支，主要是为了代码完整性
                        else -> {
                        }
                    }
                } else {
                    lastTabId = tab.position
                    lastClickTime = now
                    CommonThread.runOnUiThreadDelayed({
                        val interval = System.currentTimeMillis() - lastClickTime
                        if (interval >= doubleClickThreshold) {
                            // do nothings
                        } else {
                            // reselected tab but not double-tap event
                        }
                    }, doubleClickThreshold)
                }
            }
        })
        // setupWithViewPager creates plain tabs from the adapter. They are then removed and
        // replaced with tabs carrying the unselected icons and the titles from mTitles, in the
        // same order.
        tabLayout.setupWithViewPager(pager)

        // add TabLayout Items
        tabLayout.removeAllTabs()
        for (i in 0 until mTitles.size) {
            tabLayout.newTab().also {
                it.setIcon(mRes[i].second)
                it.text = mTitles[i]
                tabLayout.addTab(it)
            }
        }
    }

    /**
     * Setup that must run before the tabs and fragments use cookies, preferences or notifications.
     */
    private fun initMisc() {
        // set webview cookie
        CookieManager.getInstance().setAcceptCookie(true)
        // 如果尚未初始化，这里初始化下
        try {
            // A failure here is only logged, so startup continues. onLoginEvent checks isInited
            // again before it reads preferences.
            if (!SecurePreferences.isInited()) {
                SecurePreferences.init(applicationContext)
            }
        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
        }
        // 创建 NotificationChannel（O 及以上版本）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Each channel is created only when no channel with that id exists yet.
            var channel = manager.getNotificationChannel("sign_in_channel")
            if (null == channel) {
                val name = getString(R.string.notification_channel_signin_name)
                val description = getString(R.string.notification_channel_signin_description)
                channel = TaskUtil.createSysNotificationChannel(name, description, "sign_in_channel")
                manager.createNotificationChannel(channel)
            }
            channel = manager.getNotificationChannel("sys_task_reward_channel")
            if (null == channel) {
                val name = getString(R.string.notification_channel_task_reward_name)
                val description = getString(R.string.notification_channel_task_reward_description)
                channel = TaskUtil.createSysNotificationChannel(name, description, "sys_task_reward_channel")
                manager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Registers the app with WeChat and keeps a receiver that registers again whenever WeChat
     * broadcasts its refresh action. Any exception is logged, which can leave api uninitialized.
     */
    private fun initWechat() {
        try {
            api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
            api.registerApp("YOUR_WECHAT_APP_ID")
            // 注册 App 的刷新广播
            val filter = IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
            registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // 将该 App ID 注册到微信
                    api.registerApp("YOUR_WECHAT_APP_ID")
                }
            }, filter)
        } catch (e: Exception) {
            ElretoLog.e(TAG, e.message)
        }
    }

    /**
     * Clearing the bundle discards the fragment state saved by super, so the fragments are never
     * restored from it. Recreation instead goes through the splash relaunch in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Removing the listener stops the bus from calling into this destroyed activity.
        Bus.getInstance().removeListener(listener)
    }

    override fun onResume() {
        super.onResume()
        if (fromSettings) {
            fromSettings = false
        }
        // Returning to the activity asks again for youth mode while it is enabled. The shared flag
        // prevents a second dialog if one is already shown.
        if (YouthModeManager.isModeEnabled()) {
            enterTeenagerMode()
        }
    }

    /**
     * Back with no fragment back stack shows the exit dialog. On pages 0 and 2 it first lets a
     * WebViewContainerFragment navigate back inside its web view.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 0) {
            if (pager.currentItem == 0 || pager.currentItem == 2) {
                try {
                    val mHomePageAdapter = (pager.adapter as HomePagerAdapter)
                    val mCurrentHomeFragment = mHomePageAdapter.getItem(pager.currentItem)
                    if (mCurrentHomeFragment is WebViewContainerFragment) {
                        if (mCurrentHomeFragment.canWebViewGoBack()) {
                            super.onBackPressed()
                        } else {
                            showExitDialog()
                        }
                    } else {
                        showExitDialog()
                    }
                } catch (e: Exception) {
                    // Errors such as a failed cast of the adapter are logged, and in that case the
                    // back press does nothing.
                    ElretoLog.d(e.message)
                }
            } else {
                showExitDialog()
            }
        } else {
            // Popping the back stack, for example a TeenagerFragment that was added, returns to
            // the pager. With youth mode still on, the user is prompted again in full screen.
            super.onBackPressed()

            if (YouthModeManager.isModeEnabled()) {
                AppUtil.toggleFullScreen(this@MainActivity, true)
                enterTeenagerMode()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 请求码匹配时重新检查权限
        if (requestCode == 10000) {
            checkPermission()
        }
    }

    /**
     * Restarts the app from SplashActivity on a fresh task and finishes every activity in this
     * task's affinity.
     */
    fun restartApplication() {
        val intent = Intent(this, SplashActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finishAffinity()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later getIntent calls see the newest launch data.
        this.intent = intent
        // Relaunching from the launcher in youth mode only prompts again and skips any msgtype
        // routing.
        if (intent?.action == Intent.ACTION_MAIN &&
            intent.categories?.contains(Intent.CATEGORY_LAUNCHER) == true &&
            YouthModeManager.isModeEnabled()) {
            enterTeenagerMode()
            return
        }

        // msgtype routing: "watch_short_video_channel" goes to tab 2, "watch_recommend_drama" goes
        // to tab 0, "deeplink" goes to handleDeeplinkIntent, and any other value is ignored.
        intent?.getStringExtra("msgtype")?.let {
            if (it.isEmpty()) {
                return
            }
            when (it) {
                "watch_short_video_channel" -> {
                    navigateToFragment(2, 0)
                }

                "watch_recommend_drama" -> {
                    navigateToFragment(0, 0)
                }

                "deeplink" -> {
                    handleDeeplinkIntent(intent)
                }

                else -> {}
            }
        }
    }

    /**
     * Plays a drama only when action is "playdrama" and dramaId is a non-empty string of digits.
     * Any other input falls back to the first tab.
     */
    private fun handleDeeplinkIntent(inputIntent: Intent) {
        val action = inputIntent.getStringExtra("action")
        if (!action.isNullOrEmpty() && action == "playdrama") {
            val dramaId = inputIntent.getStringExtra("dramaId")
            if (!dramaId.isNullOrEmpty() && TextUtils.isDigitsOnly(dramaId)) {
                AppUtil.requestDrama(this@MainActivity, "MainActivity", dramaId.toLong()) { outerDrama ->
                    val intent = Intent(this@MainActivity, DramaCustomDetailActivity::class.java)
                    // The drama and its entry source are passed to the detail screen through its
                    // companion fields, which must be set before startActivity.
                    DramaCustomDetailActivity.outerDrama = outerDrama
                    DramaCustomDetailActivity.enterFrom = DJXWidgetDramaDetailParams.DJXDramaEnterFrom.DEFAULT

                    // 增加配置
                    intent.putExtra("key_drama_hide_reward_dialog", true)
                    intent.putExtra("key_drama_enable_continues_unlock", false)
                    intent.putExtra("key_drama_enable_infinity", true)
                    intent.putExtra("key_drama_insert_draw_ad", true)
                    // The ad insert positions are computed from the drama's total episode count.
                    intent.putExtra("key_drama_insert_draw_ad_config", AppUtil.getInsertPositions(outerDrama.total))
                    startActivity(intent)
                }
            } else {
                navigateToFragment(0, 0)
            }
        } else {
            navigateToFragment(0, 0)
        }
    }

    /**
     * Selects the tab at fragmentPosition. tabPosition only matters for the following page (index
     * 3), whose inner tab it selects. A negative value for either argument makes the call do
     * nothing.
     */
    fun navigateToFragment(fragmentPosition: Int, tabPosition: Int) {
        if (fragmentPosition < 0 || tabPosition < 0) {
            return
        }

        tabLayout.getTabAt(fragmentPosition)?.select()
        val mHomePageAdapter = (pager.adapter as HomePagerAdapter)
        val mCurrentHomeFragment = mHomePageAdapter.getItem(fragmentPosition)
        if (mCurrentHomeFragment is FollowingDramaFragment) {
            mCurrentHomeFragment.selectTab(tabPosition)
        }
    }

    /**
     * Shares a web page to WeChat. Exceptions are caught and logged, including an uninitialized
     * api if initWechat failed.
     */
    fun shareWebPage(pageUri: String, thumbUri: String, title: String, description: String, targetScene: Int) {
        try {
            WXShareUtil.shareWebPageToWX(
                this@MainActivity,
                api,
                Uri.parse(pageUri),
                Uri.parse(thumbUri),
                title,
                description,
                targetScene
            )
        } catch (e: Exception) {
            ElretoLog.d(TAG, e.message)
        }
    }

    /**
     * Builds the exit confirmation dialog with a feed ad loaded when it is shown.
     */
    private fun showExitDialog() {
        val item =  CustomDialog.CustomItem().apply {
            title = getString(R.string.custom_dialog_exit_title)
            subTitle = getString(R.string.custom_dialog_exit_subtitle)
            cancelTitle = getString(R.string.custom_dialog_exit_cancel_title)
            ensureTitle = getString(R.string.custom_dialog_exit_ensure_title)
        }
        val dialog = CustomDialog(
            this@MainActivity,
            item,
            Gravity.CENTER,
            CsjSDKConfigManager.config.common.dialogFeedAdCodeId
        ).apply {
            // The agree button only shows a toast, so the app stays open.
            setAgreeListener {
                Toast.makeText(
                    this@MainActivity,
                    getString(R.string.custom_dialog_exit_ensure_tip_text),
                    Toast.LENGTH_LONG
                ).show()
            }
            // The disagree button sends the user to the home screen. This activity is not
            // finished.
            setDisagreeListener {
                val intent = Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
            }
            setOnShowListener {
                loadFeedAd(375, 0) // 显示广告
            }
        }
        dialog.show()
    }

    /**
     * Shows the youth-mode tip at most once per 24 hours, measured from the time stored in
     * YouthModeManager. The first call ever only stores a time, set 5 seconds in the past.
     */
    private fun showTeenagerDialog() {
        val lastTipTime = YouthModeManager.getLastTipTime()
        val now = System.currentTimeMillis()
        val interval = (now - lastTipTime)/1000
        // For example, a tip shown 10 hours ago gives an interval of 36000 s, which is not above
        // 86400, so nothing is shown. After 25 hours the interval is 90000 s, so the stored time
        // is reset and the dialog appears.
        if (lastTipTime == 0L) {
            // 首次启动 App 时不弹出青少年模式提示框
            YouthModeManager.setLastTipTime(now - (1000 * 5))
        } else if (interval > (24 * 60 * 60)) {
            // 24 小时间隔后弹出提示框
            YouthModeManager.setLastTipTime(now)
            val item =  CustomDialog.CustomItem().apply {
                title = getString(R.string.custom_dialog_youth_mode_title)
                detailText = getString(R.string.custom_dialog_youth_mode_detail)
                cancelTitle = getString(R.string.custom_dialog_youth_mode_cancel_title)
                ensureTitle = getString(R.string.custom_dialog_youth_mode_ensure_title)
            }
            val dialog = CustomDialog(
                this,
                item,
                Gravity.BOTTOM
            ).apply {
                // Agree dismisses the tip. Disagree opens TeenagerFragment over the pager on the
                // back stack, and onBackPressed later pops it.
                setAgreeListener {
                    isShowEnterTeenagerDialog = false
                    dismiss()
                }
                setDisagreeListener {
                    // 进入青少年模式页面
                    val teenagerFragment = TeenagerFragment()
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.djx_top_fl_container, teenagerFragment)
                        .addToBackStack(null)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .commitAllowingStateLoss()
                    isShowEnterTeenagerDialog = false
                    dismiss()
                }
            }
            // The flag is set before show, so a concurrent enterTeenagerMode call returns early.
            isShowEnterTeenagerDialog = true
            dialog.show()
        }
    }

    /**
     * Forces a choice while youth mode is enabled: either open the TeenagerFragment screen or
     * leave to the home screen. It returns immediately if any youth-mode dialog is already
     * showing.
     */
    private fun enterTeenagerMode() {
        if (isShowEnterTeenagerDialog) {
            return
        }

        val item =  CustomDialog.CustomItem().apply {
            title = getString(R.string.custom_dialog_youth_mode_enter_title)
            detailText = getString(R.string.custom_dialog_youth_mode_enter_detail)
            cancelTitle = getString(R.string.custom_dialog_youth_mode_enter_cancel_title)
            ensureTitle = getString(R.string.custom_dialog_youth_mode_enter_ensure_title)
        }
        val dialog = CustomDialog(
            this,
            item,
            Gravity.CENTER
        ).apply {
            setAgreeListener {
                // The full-screen mode set for tabs 0 and 2 is turned off so that the youth-mode
                // page is shown with normal system bars.
                AppUtil.toggleFullScreen(this@MainActivity, false)
                // 进入青少年模式后台页面
                val teenagerFragment = TeenagerFragment()
                supportFragmentManager.beginTransaction()
                    .replace(R.id.djx_top_fl_container, teenagerFragment)
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .commitAllowingStateLoss()
                isShowEnterTeenagerDialog = false
                dismiss()
            }
            // Leaving clears the flag, so the next onResume shows the dialog again.
            setDisagreeListener {
                val intent = Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
                isShowEnterTeenagerDialog = false
                dismiss()
            }
        }
        isShowEnterTeenagerDialog = true
        dialog.show()
    }

    /**
     * Requests write access to storage with request code 1 when it is not yet granted. The result
     * is handled in onRequestPermissionsResult.
     */
    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(
                this@MainActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this@MainActivity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            // An empty result array, for example when the request is interrupted, is treated as a
            // denial and shows the toast.
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                // Permission granted
            } else {
                // Permission denied
                Toast.makeText(
                    this@MainActivity,
                    getString(R.string.require_storage_permissions),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * After a login that succeeded on both sides, any invitation reply saved under
     * "pengding_send_invitation_confirm" is sent again with its stored accept choice.
     */
    private fun onLoginEvent(event: LoginEvent) {
        if (event.isWxSuccess && event.isElretoSuccess && SecurePreferences.isInited()) {
            // 检查待处理的接受/拒绝
            val pendingInviteConfirm = SecurePreferences.getString("pengding_send_invitation_confirm", null)
            if (!pendingInviteConfirm.isNullOrEmpty()) {
                // 存在待确认的邀请，再次确认
                val inviteInfo = InviteInfo.deserialize(pendingInviteConfirm)
                // The invitee uid is taken from the current user and falls back to 0 when no user
                // info is present.
                inviteInfo.inviteeUid = DiscuzAPI.getElretoUserInfo()?.uid ?: 0
                DiscuzAPI.sendInvitationConfirm(this@MainActivity, inviteInfo, inviteInfo.accept, null)
            }
        }
    }

    private fun onWatchAdsEvent(event: WatchAdsEvent) {
        if (event.isRewardArrived) {
            AppUtil.showDebugDialog(this@MainActivity, "MainActivity onWatchAdsEvent: ${event.taskEventJsonStr}", true)
        }
    }

    /**
     * Returns true whenever AppUtil provides invite info, which makes onCreate skip the update
     * check. The invitation request goes out with the current user's uid, or 0 when none is known.
     */
    private fun showInvitationDialog(): Boolean {
        var result = false
        val intentData = AppUtil.obtainInviteInfo(this@MainActivity)
        intentData?.let { inviteInfo ->
            result = true
            val blueUserInfo = DiscuzAPI.getElretoUserInfo()
            if (null != blueUserInfo) {
                inviteInfo.inviteeUid = blueUserInfo.uid
            } else {
                inviteInfo.inviteeUid = 0
            }
            DiscuzAPI.sendInvitationRequest(this@MainActivity, inviteInfo, null)
        }
        return result
    }
}
