/*
 * Hosts a WebView page inside a fragment and connects it to native features through a JavaScript
 * bridge named ElretoAndroid. onViewCreated registers a Bus listener, and init runs once DJXSdk
 * reports a successful start, either right away or when a DJXStartEvent arrives. init reads the
 * fragment arguments, builds the views and the WebView, registers a back-press callback and
 * attaches a floating task child fragment. Page calls come into CommonWebAppInterface, which
 * starts reward-video screens, login, unlock and share dialogs. Reward, login and logout events
 * come back through the Bus listener, and reward results are pushed into the page via
 * handleTaskEventFromAndroid. onDestroyView resets isInited and callbackRegistered, so a recreated
 * view runs init again.
 */
package com.elreto.klduanju.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.elreto.klduanju.R
import com.elreto.klduanju.WebViewContainerFragment
import com.elreto.klduanju.ad.RewardVideoActivity
import com.elreto.klduanju.bus.Bus
import com.elreto.klduanju.bus.BusEvent
import com.elreto.klduanju.bus.event.DJXStartEvent
import com.elreto.klduanju.bus.event.ForumFavorEvent
import com.elreto.klduanju.bus.event.LoginEvent
import com.elreto.klduanju.bus.event.LogoutEvent
import com.elreto.klduanju.bus.event.WatchAdsEvent
import com.elreto.klduanju.config.CsjSDKConfigManager
import com.elreto.klduanju.search.SearchActivity
import com.elreto.klduanju.task.FloatingTaskFragment
import com.elreto.klduanju.task.model.TaskServerResponse
import com.elreto.klduanju.task.model.UnlockAttachmentTaskInfo
import com.elreto.klduanju.utils.AppUtil
import com.elreto.klduanju.utils.ElretoLog
import com.elreto.klduanju.utils.CommonThread
import com.elreto.klduanju.utils.CsjAdBannerUtil
import com.elreto.klduanju.utils.CsjAdFeedUtil2
import com.elreto.klduanju.utils.CsjAdFullScreenVideoUtil
import com.elreto.klduanju.utils.DiscuzAPI
import com.elreto.klduanju.utils.ImageSaveHelper
import com.elreto.klduanju.utils.SecurePreferences
import com.elreto.klduanju.utils.WeChatShareHelper
import com.elreto.klduanju.utils.WebViewDownloadHelper
import com.elreto.klduanju.utils.WebViewUtil
import com.elreto.klduanju.views.CustomDialog
import com.elreto.klduanju.views.DjxLoginDialog
import com.elreto.klduanju.views.DynamicLayoutCreator
import com.elreto.klduanju.views.ShareCustomDialog
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.core.business.view.like.DJXLikeButton
import com.bytedance.sdk.djx.core.business.view.loading.DJXDoubleColorBallAnimationView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.json.JSONObject

import java.net.URLDecoder

/**
 * canWebViewGoBack, required by WebViewContainerFragment, reports whether the page has history,
 * and the fragment's own back callback uses it. reload and loadNewUrl let other code change the
 * page from outside.
 */
class BusinessRecommendFragment : Fragment(), WebViewContainerFragment {
    /**
     * Reused by tag or created in init. It is lateinit, so onPause checks it through
     * checkInitialization before touching it.
     */
    private lateinit var floatingTaskFragment: FloatingTaskFragment
    /**
     * Init guard. init sets it before doing any work, so a DJXStartEvent arriving after
     * onViewCreated has already initialised does nothing. onDestroyView clears it so the next view
     * gets built again.
     */
    private var isInited = false
    private lateinit var likeNumView: TextView
    private lateinit var likeBtn: DJXLikeButton
    private lateinit var favorText: TextView
    private lateinit var favorBtn: DJXLikeButton
    private var isHideLike = false
    private var isHideFavor = false
    private var isHideInfo = false
    private var isInsertCustomView = false
    private var isCustomDetail = true

    // 加载动画
    private lateinit var loadingImageView: DJXDoubleColorBallAnimationView

    private lateinit var loadingFrameLayout: FrameLayout

    // 跟踪加载状态
    private var isPageLoadFinished = false

    /**
     * lateinit and assigned only in initWebView. Public entry points (reload, loadNewUrl,
     * canWebViewGoBack) check isInitialized first because they can be called before init has run.
     */
    internal lateinit var webView: WebView

    private lateinit var swipeRefresh: SwipeRefreshLayout

    /**
     * Created in initWebView. onWatchAdsEvent calls it inside a try, so an event that arrives
     * before init hits the uninitialised-property exception, which is logged rather than thrown.
     */
    private lateinit var webApp: CommonWebAppInterface

    private val eventSenderId = TAG + "-" + System.currentTimeMillis()

    /**
     * Created on first use by requestElretoLogin and reused after that. onLoginEvent dismisses it
     * after a successful login.
     */
    private var loginDialog: DjxLoginDialog? = null

    private var gson = Gson()

    // 上传文件回调
    private var mUploadMessage: ValueCallback<Uri>? = null

    // 上传文件回调
    private var mUploadMessageAboveL: ValueCallback<Array<Uri>>? = null

    /**
     * Replaced in init by the "targeturl" argument when one is present. Its host also decides, in
     * shouldOverrideUrlLoading, which links stay inside the WebView.
     */
    private var targetUrl: String = "https://www.app-portal.example"

    /**
     * Holds at most one pending "show loading" task. Each page start cancels the previous task
     * before posting a new one.
     */
    private var showLoadingRunnable: Runnable? = null
    /**
     * Main-looper handler, so the delayed runnable changes view visibility on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Kept as a single lambda instance so that the same reference can be passed to Bus
     * removeListener later. Events of any type other than the four listed are ignored. A failed
     * DJXStartEvent leaves the fragment uninitialised until a successful one arrives.
     */
    private val listener: (BusEvent) -> Unit = { busEvent ->
        when (busEvent) {
            is DJXStartEvent -> {
                if (busEvent.isSuccess) {
                    init()
                }
            }

            is WatchAdsEvent -> {
                onWatchAdsEvent(busEvent)
            }

            is LoginEvent -> {
                onLoginEvent(busEvent)
            }

            is LogoutEvent -> {
                onLogoutEvent(busEvent)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.business_recommend, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Added on every view creation. It is removed in onDestroyView and again in onDestroy,
        // which keeps the add and remove calls paired across view recreation.
        Bus.getInstance().addListener(listener)

        // If the SDK has not started yet, init waits for a successful DJXStartEvent through the
        // listener.
        if (DJXSdk.isStartSuccess()) {
            init()
        }
    }

    private fun init() {
        if (isInited) {
            return
        }
        isInited = true

        // The two newInstance overloads write separate keys. With the URL-only instance, every
        // getBoolean returns false, so isCustomDetail becomes false even though the field starts
        // true. With the flags-only instance, targetUrl falls back to the default. Only a fragment
        // with no arguments at all keeps isCustomDetail true.
        arguments?.let {
            isCustomDetail = it.getBoolean(IS_CUSTOM_DETAIL, false)
            isHideLike = it.getBoolean(HIDE_LIKE, false)
            isHideFavor = it.getBoolean(HIDE_FAVOR, false)
            isHideInfo = it.getBoolean(HIDE_INFO, false)
            isInsertCustomView = it.getBoolean(INSERT_CUSTOM_VIEW, false)
            // Bundle.getString with a default returns the default when the key is missing or maps
            // to null.
            targetUrl = it.getString("targeturl", "https://www.app-portal.example")
        }

        // getView is null if init runs with no view. In that case view setup and the back callback
        // are skipped, but the floating task fragment below is still looked up or added.
        getView()?.let {
            initView(it)

            // 添加操作锁，处理返回键
            backPressedCallback = object : OnBackPressedCallback (true){
                override fun handleOnBackPressed() {
                    // The steps run in priority order: WebView history first, then the parent
                    // fragment back stack, and only then the Activity.
                    if (canWebViewGoBack()) {
                        // 如果WebView可以后退，则让WebView后退
                        webView.goBack()
                    } else if (parentFragmentManager.backStackEntryCount > 0) {
                        // 检查是否有Fragment可以返回
                        parentFragmentManager.popBackStack()
                    } else {
                        // 将回调临时禁用，让事件传递给 Activity
                        isEnabled = false
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                        Handler(Looper.getMainLooper()).postDelayed({ isEnabled = true }, 100)
                    }
                }
            }

            // 保证回调只注册一次
            if (!callbackRegistered) {
                val dispatcher = requireActivity().onBackPressedDispatcher
                // Tying the callback to viewLifecycleOwner lets the dispatcher drop it when the
                // view is destroyed. onDestroyView also removes it explicitly and clears
                // callbackRegistered.
                dispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
                callbackRegistered = true
            }
        }

        // Looking the child up by tag first reuses an instance the child fragment manager already
        // holds, such as one restored after recreation, instead of adding a second copy into the
        // same container. The newInstance arguments are passed as they stand.
        floatingTaskFragment = (childFragmentManager.findFragmentByTag("floating_task_fragment") as? FloatingTaskFragment)
            ?: (FloatingTaskFragment.newInstance(false, true, 1800, "source_tag_watch_duanju")).also {
            childFragmentManager.beginTransaction()
                .add(R.id.business_recommend_circle_progress_container, it, "floating_task_fragment")
                .commit()
        }
    }

    /**
     * The order matters: webApp must exist before addJavascriptInterface, and loadUrl comes last
     * so that the first page load already sees both clients and the bridge.
     */
    private fun initWebView(contentView: View) {
        swipeRefresh = contentView.findViewById(R.id.business_recommend_swipeRefresh)
        webView = contentView.findViewById(R.id.business_recommend_webview)

        val context = this.requireContext()
        webApp = CommonWebAppInterface(webView, context)

        // 支持第三方cookie
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookie acceptance is a per-WebView setting, so it takes this WebView as its
        // argument.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        val webSettings = webView.settings
        webSettings.apply {
            javaScriptEnabled = true
            // Allow JavaScript to open new windows automatically
            setJavaScriptCanOpenWindowsAutomatically(true)

            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            allowContentAccess = true

            // Allow users to zoom using the zoom buttons
            builtInZoomControls = true
            // Hide the zoom controls on the screen
            setDisplayZoomControls(false)

            // Enable touch zoom
            setSupportZoom(true)
            setUseWideViewPort(true)
            // Load pages in screen fit mode
            setLoadWithOverviewMode(true)

            // Append unique User-Agent
            userAgentString = "$userAgentString Elreto"

            cacheMode = WebSettings.LOAD_DEFAULT
        }

        webView.webViewClient = object : WebViewClient() {
            // The overlay appears only if the page is still loading after 1000 ms. A page whose
            // onPageFinished fires at 600 ms cancels the runnable, and the overlay never shows.
            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(webView, url, favicon)

                // Remove any previously scheduled tasks
                showLoadingRunnable?.let { handler.removeCallbacks(it) }

                // Create a new task to show the loading animation after delay (e.g., 1 second)
                showLoadingRunnable = Runnable {
                    loadingImageView.visibility = View.VISIBLE
                    loadingFrameLayout.visibility = View.VISIBLE
                }
                handler.postDelayed(showLoadingRunnable!!, 1000) // Adjust the delay time as needed
            }

            // Cancels the delayed overlay, marks the page finished and lets checkLoadComplete
            // decide whether to hide the overlay. It also stops the pull-to-refresh spinner and
            // flushes cookies to persistent storage, so a login cookie set by the page survives a
            // process restart.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                // Remove the task to prevent showing the loading animation since the page has loaded
                showLoadingRunnable?.let { handler.removeCallbacks(it) }

                isPageLoadFinished = true
                checkLoadComplete()
                swipeRefresh.isRefreshing = false

                cookieManager.flush()
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                request?.url?.let { url ->
                    if (isHttpOrHttps(url) && url.host == Uri.parse(targetUrl).host) {
                        // Load the opening page's own host within the WebView, where the bridge is attached
                        view?.loadUrl(url.toString())
                        return true
                    } else {
                        // Try to open the link, or another host's page, with an external app
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, url)
                            startActivity(intent)
                            return true
                        } catch (e: ActivityNotFoundException) {
                            // Handle the case where no app can handle the intent
                            Toast.makeText(requireContext(), "未安装相关应用", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                // Fallback to default WebViewClient behavior
                return super.shouldOverrideUrlLoading(view, request)
            }

            // The scheme is compared exactly, in lower case only.
            private fun isHttpOrHttps(uri: Uri): Boolean {
                val scheme = uri.scheme
                return scheme != null && (scheme.equals("http") || scheme.equals("https"))
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // onPageFinished and progress 100 can arrive in either order, so both call
            // checkLoadComplete. The overlay is hidden only when both have happened.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100) {
                    checkLoadComplete()
                }
            }

            // 打开文件选择器
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // 保存文件选择回调
                mUploadMessageAboveL = filePathCallback
                // 获取所有文件类型
                val acceptTypes = fileChooserParams?.acceptTypes
                var acceptType = "*/*"
                if (acceptTypes != null) {
                    acceptType = acceptTypes.joinToString(separator = ",")
                }
                openFileChooser(acceptType)
                // Returning true tells the WebView that the callback will be answered later,
                // through onActivityResult.
                return true
            }
        }

        webView.setDownloadListener(WebViewDownloadHelper(context, webView))

        swipeRefresh.setOnRefreshListener {
            webView.reload()
        }

        // Page scripts reach the methods of CommonWebAppInterface as ElretoAndroid.<method>. Only
        // methods annotated with @JavascriptInterface are visible to them.
        webView.addJavascriptInterface(webApp, "ElretoAndroid")

        webView.loadUrl(targetUrl)
    }

    /**
     * Runs after each finished page. It resets isPageLoadFinished so that the next navigation has
     * to set it again before the overlay is hidden.
     */
    private fun checkLoadComplete() {
        if (isPageLoadFinished && webView.progress == 100) {
            loadingImageView.visibility = View.INVISIBLE
            loadingFrameLayout.visibility = View.INVISIBLE
            performPostLoadActions()
            // Reset flag for future page loads
            isPageLoadFinished = false
        }
    }

    private fun performPostLoadActions() {

    }

    private fun openFileChooser(mimeTypes: String) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        var topTitle = "选择 图片 "
        if (mimeTypes.isNotEmpty()) {
            if (mimeTypes.contains("*/*")) {
                topTitle = "选择 文件"
            } else {
                // set title
                if (mimeTypes.contains("image")) {
                    topTitle = "选择 图片 "
                } else if (!mimeTypes.contains("image")) {
                    topTitle = "选择"
                }
                if (mimeTypes.contains("video")) {
                    topTitle += " 视频 "
                }
                if (mimeTypes.contains("audio")) {
                    topTitle += " 音频 "
                }
                if (mimeTypes.contains("pdf") || mimeTypes.contains("word") || mimeTypes.contains("excel")) {
                    topTitle += " 文档 "
                }
            }
            if (mimeTypes.contains(",")) {
                intent.setType("*/*")
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray())
            } else {
                intent.setType(mimeTypes)
            }
        } else {
            intent.setType("image/*")
        }

        try {
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult under FILE_CHOOSER_REQUEST_CODE. If startup fails, only a log entry
            // is written.
            startActivityForResult(
                Intent.createChooser(intent, topTitle),
                FILE_CHOOSER_REQUEST_CODE
            )
        } catch (ex: java.lang.Exception) {
            // Handle the exception
            ElretoLog.d(ex.message)
        }
    }

    /**
     * Delivers a single Uri taken from intent.data. A cancelled or empty result sends null, which
     * the WebView treats as no file chosen. The array callback takes precedence over the
     * single-Uri one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (mUploadMessageAboveL != null) {
                var results: Array<Uri>? = null
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    results = arrayOf(intent.data!!)
                }
                mUploadMessageAboveL?.onReceiveValue(results);
                mUploadMessageAboveL = null;

            } else if (mUploadMessage != null) {
                var result: Uri? = null
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    result = intent.data
                }
                mUploadMessage?.onReceiveValue(result)
                mUploadMessage = null
            }
        }
    }

    /**
     * The loading animation is shown right away, before the WebView exists. initWebView must run
     * before the other widgets, because it creates webView and webApp.
     */
    private fun initView(contentView: View) {
        loadingImageView = contentView.findViewById(R.id.business_recommend_loading_animation)
        loadingImageView.visibility = View.VISIBLE

        loadingFrameLayout = contentView.findViewById(R.id.business_recommend_loading_framelayout)

        initWebView(contentView)

        val imageSearch = contentView.findViewById<View>(R.id.business_recommend_btn_search)
        imageSearch.visibility = View.VISIBLE
        imageSearch.setOnClickListener {
            startActivity(Intent(imageSearch.context, SearchActivity::class.java))
        }

        likeNumView = contentView.findViewById(R.id.business_recommend_like_num)
        likeBtn = contentView.findViewById(R.id.business_recommend_frag_like_btn)
        likeBtn.setOnClickListener { }

        favorText = contentView.findViewById(R.id.business_recommend_textview_favor)
        favorBtn = contentView.findViewById(R.id.business_recommend_btn_favor)
        favorBtn.setOnClickListener { }

        contentView.findViewById<ImageView>(R.id.business_recommend_item_share_icon)
            .setOnClickListener { }
    }

    /**
     * Only a reward that has arrived is forwarded. taskEventJsonStr reaches the page as a string
     * argument of handleTaskEventFromAndroid.
     */
    private fun onWatchAdsEvent(watchAdsEvent: WatchAdsEvent) {
        if (watchAdsEvent.isRewardArrived) {
            try {
                webApp.sendTaskEventToJavaScript(watchAdsEvent.taskEventJsonStr)
            } catch (ex: Exception) {
                ElretoLog.d(ex.message)
            }
        }
    }


    /**
     * Stops init from adding a second back callback for the same view. onDestroyView resets it.
     */
    private var callbackRegistered = false

    /**
     * The callback exists only after init has run with a view, hence the isInitialized check.
     */
    override fun onResume() {
        super.onResume()
        // 启用返回键回调
        if (this::backPressedCallback.isInitialized) {
            backPressedCallback.isEnabled = true
        }
    }

    /**
     * Pauses the floating task timer while the fragment is not in the foreground. The check avoids
     * touching the lateinit child before init.
     */
    override fun onPause() {
        super.onPause()

        if (checkInitialization()) {
            floatingTaskFragment.onPause()
            floatingTaskFragment.timerPause = true
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    /**
     * childFragmentManager throws if the fragment is not attached, which is why isAdded is checked
     * first. A hidden page passes the hint on to the child and also sets its timerPause. A visible
     * page only passes the hint and leaves timerPause as it was.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        try {
            super.setUserVisibleHint(isVisibleToUser)
            if (isAdded) {
                // Ensure the fragment is added before attempting to access childFragmentManager
                val childFragment =
                    childFragmentManager.findFragmentByTag("floating_task_fragment")
                if (childFragment?.isAdded == true) {
                    // Propagate the visibility state to the child fragment
                    childFragment.userVisibleHint = isVisibleToUser
                    if (!isVisibleToUser) {
                        (childFragment as FloatingTaskFragment).timerPause = true
                    }
                }
            }
        } catch (ex: Exception) {
            ElretoLog.e(TAG, ex.message)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Bus.getInstance().removeListener(listener)
    }

    /**
     * Clearing isInited and callbackRegistered lets a new view, for example after returning from
     * the back stack, run init again and bind a new back callback to the new viewLifecycleOwner.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        Bus.getInstance().removeListener(listener)
        isInited = false
        // 移除旧的返回键回调
        if (this::backPressedCallback.isInitialized) {
            backPressedCallback.remove()
        }
        callbackRegistered = false
    }

    // reload web
    fun reload() {
        if (this::webView.isInitialized) {
            webView.loadUrl(targetUrl)
        }
    }

    fun loadNewUrl(newUrl: String) {
        if (this::webView.isInitialized) {
            webView.loadUrl(newUrl)
        }
    }

    /**
     * Returns false before init has created the WebView.
     */
    override fun canWebViewGoBack(): Boolean {
        if (this::webView.isInitialized) {
            return webView.canGoBack()
        }
        return false
    }

    /**
     * Builds a DynamicLayoutCreator container from the values passed as they stand and fills it
     * with a feed ad of 375 by 500. When no dialog feed ad code id is configured, the container is
     * returned hidden.
     */
    private fun createCustomFeedAdView(container: ViewGroup, dialogFragmentMap: Map<String, Any?>): FrameLayout {
        val context = container.context
        val dialogLayoutContainer = DynamicLayoutCreator(
            context,
            0,
            0,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
        )
        val frameLayoutAdContainer = dialogLayoutContainer.createAdDialogContainer()

        val codeId = CsjSDKConfigManager.config.common.dialogFeedAdCodeId
        if (codeId.isNotEmpty()) {
            CsjAdFeedUtil2.inflateAdView(frameLayoutAdContainer, codeId, 375, 500)
        } else {
            frameLayoutAdContainer.visibility = View.GONE
        }

        return frameLayoutAdContainer
    }

    /**
     * Works like createCustomFeedAdView, but the width is MATCH_PARENT and the container is filled
     * with a banner ad loaded with the values 0 and 50. With no banner code id, it is returned
     * hidden.
     */
    private fun createCustomBannerAdView(container: ViewGroup, dialogFragmentMap: Map<String, Any?>): FrameLayout {
        val context = container.context
        val dialogLayoutContainer = DynamicLayoutCreator(
            context,
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
        )
        val frameLayoutAdContainer = dialogLayoutContainer.createAdDialogContainer()

        val codeId = CsjSDKConfigManager.config.common.dialogBannerAdCodeId
        if (codeId.isNotEmpty()) {
            CsjAdBannerUtil.load(container.context, frameLayoutAdContainer, codeId, 0, 50)
        } else {
            frameLayoutAdContainer.visibility = View.GONE
        }

        return frameLayoutAdContainer
    }

    /**
     * Acts only when both login flags succeeded. It then passes the WebView to
     * WebViewUtil.safeLoadWithRefreshTime and closes a login dialog opened by requestElretoLogin,
     * if it is still showing.
     */
    private fun onLoginEvent(loginEvent: LoginEvent) {
        if (loginEvent.isElretoSuccess && loginEvent.isWxSuccess) {
            WebViewUtil.safeLoadWithRefreshTime(webView, false, null)
            loginDialog?.let {
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        }
    }

    /**
     * Unlike login, this also requires isAdded, and it passes the logout event through to
     * WebViewUtil.safeLoadWithRefreshTime.
     */
    private fun onLogoutEvent(logoutEvent: LogoutEvent) {
        if (logoutEvent.isElretoSuccess && logoutEvent.isWxSuccess && isAdded) {
            WebViewUtil.safeLoadWithRefreshTime(webView, false, logoutEvent)
        }
    }

    private fun checkInitialization(): Boolean {
        return this::floatingTaskFragment.isInitialized
    }

    /**
     * Assigned each time init runs with a view. onResume and onDestroyView check isInitialized
     * before using it.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback

    inner class CommonWebAppInterface(private val webView: WebView, private val viewContext: Context) {

        /**
         * Called natively from onWatchAdsEvent and also exposed to the page. For result {"a":1},
         * the script becomes handleTaskEventFromAndroid("{\"a\":1}"), so the page receives a JSON
         * string that it must parse itself.
         */
        @JavascriptInterface
        fun sendTaskEventToJavaScript(result: String) {
            try {
                // 以 JS 字符串字面量传入，避免内容被当作脚本执行
                val jsFunction = "javascript:handleTaskEventFromAndroid(${JSONObject.quote(result)})"
                webView.evaluateJavascript(jsFunction) { value ->
                    println("JavaScript return: $value")
                }
            } catch (ex: Exception) {
                ElretoLog.e(TAG, ex.message)
            }
        }

        @JavascriptInterface
        fun watchFullScreenAd(requestJson: String?) {
            if (!requestJson.isNullOrEmpty()) {
                val htVideoCodeId =
                    CsjSDKConfigManager.config.common.halfScreenVideoVerticalCodeId
                try {
                    CsjAdFullScreenVideoUtil.inflateAdView(
                        viewContext as Activity,
                        htVideoCodeId,
                        true
                    )
                } catch (ex: Exception) {
                    ElretoLog.d(ex.message)
                }
            }
        }

        /**
         * 通用观看激励视频
         */
        @JavascriptInterface
        fun watchRewardVideo(requestJson: String?) {
            if (requestJson.isNullOrEmpty()) {
                return
            }

            val jsonData = Gson().fromJson(requestJson, UnlockAttachmentTaskInfo::class.java)
                ?: return

            try {
                val intent = Intent(viewContext, RewardVideoActivity::class.java).apply {
                    putExtra("reward_video_related_task_id", jsonData.unlockTaskId)
                    putExtra("reward_video_related_task_type", jsonData.unlockTaskType)
                    putExtra("related_task_progress", 0)
                    putExtra("related_task_is_progress_node", 1)
                    putExtra("related_task_is_series", 1)
                    putExtra("extra_task_info", jsonData.toJson())
                }
                viewContext.startActivity(intent)
            } catch (ex: Exception) {
                ElretoLog.e("CommonWebAppInterface", ex.message ?: "Unknown error")
            }
        }

        /**
         * 按任务信息观看激励视频
         */
        @JavascriptInterface
        fun watchRewardVideo2(requestJson: String?) {
            if (requestJson.isNullOrEmpty()) {
                return
            }

            try {
                val dbData = Gson().fromJson(requestJson, TaskServerResponse::class.java)
                if (dbData == null || dbData.code <= 0) return

                val taskInfo = dbData.taskInfo

                val intent = Intent(viewContext, RewardVideoActivity::class.java).apply {
                    putExtra("reward_video_related_task_id", taskInfo.taskId)
                    putExtra("reward_video_related_task_type", taskInfo.scriptName)
                    putExtra(
                        "related_task_progress",
                        if (taskInfo.scriptName == "watch_smallvideo") {
                            taskInfo.nextProgressNode
                        } else {
                            taskInfo.seriesProgress
                        }
                    )
                    putExtra("related_task_is_progress_node", taskInfo.isProgressNode)
                    putExtra("related_task_is_series", taskInfo.isSeries)
                }
                viewContext.startActivity(intent)
            } catch (ex: Exception) {
                ElretoLog.e("CommonWebAppInterface", ex.message ?: "Unknown error")
            }
        }

        @JavascriptInterface
        fun sendBusEvent(eventType: String, eventJsonStr: String) {
            if (eventType == "ForumFavorEvent") {
                try {
                    val jObject = JsonParser.parseString(eventJsonStr).asJsonObject
                    val cmd = jObject["type"].asString ?: ""
                    val userId = jObject["uid"].asInt
                    val targetId = jObject["favId"].asInt
                    val extraInfo = jObject["extraInfo"].asString
                    val likeEvent = ForumFavorEvent(cmd, userId, targetId, extraInfo)
                    Bus.getInstance().sendEvent(likeEvent)
                } catch (ex: Exception) {
                    ElretoLog.d(ex.message)
                }
            }
        }

        @JavascriptInterface
        fun webviewGoBack(strJson: String?) {
            try {
                CommonThread.runOnUiThread {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        // 假设 viewContext 是 Activity 上下文
                        if (viewContext is FragmentActivity) {
                            (viewContext as FragmentActivity).onBackPressed()
                        }
                    }
                }
            } catch (ex: Exception) {
                ElretoLog.d(ex.message)
            }
        }

        @JavascriptInterface
        fun requestElretoLogin(strJson: String?) {
            try {
                // save strJson
                if (strJson.isNullOrEmpty().not()) {
                    SecurePreferences.putString("js_wxlogin_request", strJson)
                }

                if (DJXSdk.service().isLogin) {
                    val api = WXAPIFactory.createWXAPI(viewContext, "YOUR_WECHAT_APP_ID", false)
                    CommonThread.runOnUiThread {
                        Toast.makeText(viewContext, "requestElretoLogin is called with WXAPI", Toast.LENGTH_LONG).show()
                    }
                    // 发送请求到微信，请求微信下发 token
                    val req = SendAuth.Req()
                    req.scope = "snsapi_userinfo" // 请求权限范围，通常为用户基本信息和社交信息
                    req.state = "05df6d7c19b1062a" // state参数

                    // 发送请求到微信
                    api.sendReq(req)
                } else {
                    CommonThread.runOnUiThread {
                        if (loginDialog == null) {
                            loginDialog = DjxLoginDialog(viewContext)
                        }
                        loginDialog?.let {
                            it.show()
                        }
                    }
                }

            } catch (ex: Exception) {
                ElretoLog.d(ex.message ?: "Unknown error")
            }
        }

        @JavascriptInterface
        fun showUnlockConfirmDialog(jsonStr: String?) {
            if (jsonStr.isNullOrEmpty()) {
                return
            }

            val customDialogItem = CustomDialog.CustomItem()
            customDialogItem.title = viewContext.getString(R.string.custom_dialog_business_unlock_title)
            customDialogItem.subTitle = viewContext.getString(R.string.custom_dialog_business_unlock_subtitle)
            customDialogItem.cancelTitle = viewContext.getString(R.string.custom_dialog_business_unlock_pay_title)
            customDialogItem.ensureTitle = viewContext.getString(R.string.custom_dialog_business_unlock_ads_title)

            try {
                val jsonObject = JsonParser.parseString(jsonStr).asJsonObject
                val attachPayUrl = jsonObject["attach_pay_url"]?.asString
                val codeId = CsjSDKConfigManager.config.common.dialogFeedAdCodeId

                val customDialog = CustomDialog(viewContext, customDialogItem, Gravity.CENTER, codeId)
                customDialog.setAgreeListener {
                    Toast.makeText(viewContext, viewContext.getString(R.string.custom_dialog_business_unlock_watch_ads_tip_text), Toast.LENGTH_LONG).show()
                    watchRewardVideo(jsonStr)
                }
                customDialog.setDisagreeListener {
                    CommonThread.runOnUiThread {
                        attachPayUrl?.let { payUrl ->
                            if (payUrl.isNotEmpty()) {
                                val decodeUrl = URLDecoder.decode(payUrl, "UTF-8")
                                webView.loadUrl(decodeUrl)
                            }
                        }
                    }
                }
                customDialog.setOnShowListener {

                }
                customDialog.show()
            } catch (ex: Exception) {
                ElretoLog.d(ex.message)
                Toast.makeText(viewContext, viewContext.getString(R.string.custom_dialog_business_unlock_error_text), Toast.LENGTH_LONG).show()
            }

        }

        // 分享Web页面到微信
        @JavascriptInterface
        fun shareWebPageToWX(jsonStr: String?): Any? {
            if (jsonStr.isNullOrEmpty()) {
                return null
            }
            return try {
                // Replace with your App ID
                val weChatShareHelper = WeChatShareHelper(viewContext, "YOUR_WECHAT_APP_ID")

                val jObject = JsonParser.parseString(jsonStr).asJsonObject
                var thumbUrl = jObject["thumb_url"]?.asString ?: ""
                if (thumbUrl.isEmpty()) {
                    thumbUrl = "https://www.app-portal.example/static/image/task/share_app_icon.png"
                }
                val webUrl = jObject["web_url"]?.asString ?: "https://www.app-portal.example"
                val title = jObject["title"]?.asString ?: "快乐短剧"
                val description = jObject["description"]?.asString ?: ""

                // Decode thumbUrl to Bitmap
                val thumbBitmap = if (thumbUrl.isNotEmpty()) {
                    ImageSaveHelper.getBitmapFromUrl(thumbUrl)
                } else {
                    null
                }
                val isShareTimeline = jObject["is_timeline"]?.asBoolean ?: false
                weChatShareHelper.shareViaWeChatSDK(webUrl, title, description, thumbBitmap, isShareTimeline)
                weChatShareHelper
            } catch (ex: Exception) {
                ElretoLog.e(TAG, ex.message)
                Unit
            }
        }

        // 分享Web页面(弹出框)
        @JavascriptInterface
        fun shareWebPageToAny(jsonStr: String?): Unit? {
            if (jsonStr.isNullOrEmpty()) {
                return null
            }
            try {
                val jObject = JsonParser.parseString(jsonStr).asJsonObject
                var thumbUrl = jObject["thumb_url"]?.asString ?: ""
                if (thumbUrl.isEmpty()) {
                    thumbUrl = "https://www.app-portal.example/static/image/task/share_app_icon.png"
                }
                var webUrl = jObject["web_url"]?.asString ?: "https://www.app-portal.example"
                var title = jObject["title"]?.asString ?: "快乐短剧"
                var description = jObject["description"]?.asString ?: ""
                var cover = jObject["cover_image"]?.asString ?: "https://www.app-portal.example/static/image/task/share_app_cover.png"
                val isShareTimeline = jObject["is_timeline"]?.asBoolean ?: false

                val userInfo = DiscuzAPI.getElretoUserInfo()
                val userid = userInfo?.uid ?: 0
                val invite = userInfo?.inviteCode ?: ""
                val timestamp = System.currentTimeMillis().toString()
                webUrl = AppUtil.addShareParam(webUrl)
                webUrl = viewContext.getString(R.string.share_web_page_uri, webUrl, userid, invite, timestamp)
                title = viewContext.getString(R.string.share_web_page_title, title)
                description = viewContext.getString(R.string.share_web_page_desc, description)

                val customItem = ShareCustomDialog.ShareCustomItem()
                customItem.title = viewContext.getString(R.string.share_web_page_dialog_title)
                val customDialog = ShareCustomDialog(viewContext, customItem, Gravity.BOTTOM)
                customDialog.setWXFriendListener {
                    // 分享至微信好友
                    // Replace with your App ID
                    val weChatShareHelper = WeChatShareHelper(viewContext, "YOUR_WECHAT_APP_ID")
                    // Decode thumbUrl to Bitmap
                    val thumbBitmap = if (thumbUrl.isNotEmpty()) {
                        ImageSaveHelper.getBitmapFromUrl(thumbUrl)
                    } else {
                        null
                    }
                    weChatShareHelper.shareViaWeChatSDK(webUrl, title, description, thumbBitmap, false)
                }
                customDialog.setWXTimelineListener {
                    // 分享至微信朋友圈
                    val shareContent = title + "\n" + description
                    val clipboardManager = viewContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // 复制分享文案到剪贴板
                    val clipData = ClipData.newPlainText("share_content", viewContext.getString(R.string.share_pre_content, shareContent))
                    clipboardManager.setPrimaryClip(clipData)
                    Toast.makeText(viewContext, viewContext.getString(R.string.share_timeline_clipboard_copy_tip), Toast.LENGTH_LONG).show()

                    val weChatShareHelper = WeChatShareHelper(viewContext, "YOUR_WECHAT_APP_ID")
                    // Decode thumbUrl to Bitmap
                    val thumbBitmap = if (thumbUrl.isNotEmpty()) {
                        ImageSaveHelper.getBitmapFromUrl(thumbUrl)
                    } else {
                        null
                    }
                    weChatShareHelper.shareViaWeChatSDK(webUrl, title, description, thumbBitmap, true)
                }
                customDialog.setSystemShareListener {
                    // 调用系统分享
                    val shareContent = title + "\n" + description + "\n" + webUrl
                    CommonThread.runOnUiThread {
                        AppUtil.sharePosterImage(viewContext, cover, webUrl, shareContent, title)
                    }
                }
                customDialog.show()
            } catch (ex: Exception) {
                ElretoLog.e(TAG, ex.message)
            }
            return Unit
        }
    }

    companion object {
        /**
         * Pairs startActivityForResult in openFileChooser with the check in onActivityResult.
         */
        private const val FILE_CHOOSER_REQUEST_CODE = 1028

        private const val TAG = "BusinessRecommendFragment"

        /**
         * These keys must match exactly between newInstance and init; they are case-sensitive and
         * mixed in style.
         */
        private const val IS_CUSTOM_DETAIL = "is_custom_detail"
        private const val HIDE_LIKE = "HIDE_LIKE"
        private const val HIDE_FAVOR = "HIDE_FAVOR"
        private const val HIDE_INFO = "hide_info"
        private const val INSERT_CUSTOM_VIEW = "insert_custom_view"

        /**
         * Sets only the display flags, so init falls back to the default target URL.
         */
        fun newInstance(isCustomDetail: Boolean, hideLike: Boolean, hideFavor: Boolean, hideInfo: Boolean, insertCustomView: Boolean): Fragment {
            val bundle = Bundle()
            val businessRecommendFragment = BusinessRecommendFragment()

            bundle.putBoolean(HIDE_LIKE, hideLike)
            bundle.putBoolean(HIDE_FAVOR, hideFavor)
            bundle.putBoolean(IS_CUSTOM_DETAIL, isCustomDetail)
            bundle.putBoolean(HIDE_INFO, hideInfo)
            bundle.putBoolean(INSERT_CUSTOM_VIEW, insertCustomView)
            businessRecommendFragment.arguments = bundle
            return businessRecommendFragment
        }

        /**
         * Sets only the URL, so init reads every display flag as false.
         */
        fun newInstance(targetUrl: String): Fragment {
            val bundle = Bundle()
            val businessRecommendFragment = BusinessRecommendFragment()
            bundle.putString("targeturl", targetUrl)
            businessRecommendFragment.arguments = bundle
            return businessRecommendFragment
        }
    }
}
