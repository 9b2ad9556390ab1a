/*
 * Hosts a web task page in a WebView and bridges it to native screens, dialogs, ads, sharing and
 * login. The page calls the inner interface registered as "Android", and native code answers by
 * evaluating global JavaScript functions such as handleTaskEventFromAndroid. Login, logout,
 * ad-reward and treasure events from the app-wide Bus are routed into those same page callbacks,
 * and so are extras on incoming intents. A loading overlay stays until both the page-finished and
 * the 100% progress callbacks have fired, after which a pending treasure-open request from the
 * launching intent is replayed. Per-task state sits in singleton managers that receive the task
 * JSON the page sends.
 */
package com.elreto.klduanju;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.elreto.klduanju.ad.RewardVideoActivity;
import com.elreto.klduanju.bus.Bus;
import com.elreto.klduanju.bus.BusEvent;
import com.elreto.klduanju.bus.IBusListener;
import com.elreto.klduanju.bus.event.DJXLoginEvent;
import com.elreto.klduanju.bus.event.LoginEvent;
import com.elreto.klduanju.bus.event.LogoutEvent;
import com.elreto.klduanju.bus.event.OpenTreasureEvent;
import com.elreto.klduanju.bus.event.UserInfoUpdateEvent;
import com.elreto.klduanju.bus.event.WatchAdsEvent;
import com.elreto.klduanju.config.CsjSDKConfigManager;
import com.elreto.klduanju.login.model.ElretoUserInfo;
import com.elreto.klduanju.task.MealClaimManager;
import com.elreto.klduanju.task.MealTaskFragment;
import com.elreto.klduanju.task.NewRedFragment;
import com.elreto.klduanju.task.NotificationReceiver;
import com.elreto.klduanju.task.ShortVideoTaskManager;
import com.elreto.klduanju.task.SignInDialogFragment;
import com.elreto.klduanju.task.SignInManager;
import com.elreto.klduanju.task.TreasureTaskFragment;
import com.elreto.klduanju.task.TreasureTaskManager;
import com.elreto.klduanju.task.WatchAdsDialogFragment;
import com.elreto.klduanju.task.WatchDuanjuManager;
import com.elreto.klduanju.task.WatchVideoAdTaskManager;
import com.elreto.klduanju.task.model.SeriesTaskItem;
import com.elreto.klduanju.task.model.TaskInfo;
import com.elreto.klduanju.task.model.TaskServerResponse;
import com.elreto.klduanju.task.util.TaskUtil;
import com.elreto.klduanju.utils.ElretoLog;
import com.elreto.klduanju.utils.CommonThread;
import com.elreto.klduanju.utils.CsjAdFullScreenVideoUtil;
import com.elreto.klduanju.utils.DiscuzAPI;
import com.elreto.klduanju.utils.ImageSaveHelper;
import com.elreto.klduanju.utils.SecurePreferences;
import com.elreto.klduanju.utils.Util;
import com.elreto.klduanju.utils.WXShareUtil;
import com.elreto.klduanju.utils.WeChatShareHelper;
import com.elreto.klduanju.views.ActionGuideDialog;
import com.elreto.klduanju.views.DjxLoginDialog;
import com.elreto.klduanju.views.InfoTipDialog;
import com.elreto.klduanju.views.RewardMoreDialog;
import com.elreto.klduanju.views.RewardTipDialog;
import com.elreto.klduanju.views.RewardUnlockDialog;
import com.elreto.klduanju.views.ShareAppDialog;
import com.bytedance.sdk.djx.DJXSdk;
import com.bytedance.sdk.djx.core.business.view.loading.DJXDoubleColorBallAnimationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;
import java.util.Objects;

/**
 * Incoming intents choose an action with the "msgtype" extra. On a fresh start onCreate hands the
 * launching intent to onNewIntent, so the first launch and later deliveries share one dispatch.
 */
public class TaskCenterActivity extends AppCompatActivity {

    /**
     * Handle created and registered in initWechat and used by shareWebPage; the login methods in
     * WebAppInterface create their own handle on each call instead.
     */
    private IWXAPI wxAPI;

    /**
     * Spinner and its container make up the loading overlay, which checkLoadComplete hides once
     * the page has loaded.
     */
    private DJXDoubleColorBallAnimationView loadingImageView;
    private FrameLayout loadingFrameLayout;
    /**
     * Last login dialog built by requestElretoLogin, kept so the login events can dismiss it; it
     * stays null until the page asks for a login while the DJX SDK reports no logged-in user.
     */
    private DjxLoginDialog loginDialog;

    /**
     * Added to the Bus in onCreate and removed in onDestroy. It dispatches with an instanceof
     * chain, so any event that matches none of the five types is ignored.
     */
    private IBusListener listener = new IBusListener() {
        @Override
        public void onBusEvent(BusEvent event) {
            if (event instanceof LogoutEvent) {
                onLogoutEvent((LogoutEvent) event);
            } else if (event instanceof LoginEvent) {
                onLoginEvent((LoginEvent) event);
            } else if (event instanceof DJXLoginEvent) {
                onDJXLoginEvent((DJXLoginEvent) event);
            }else if (event instanceof WatchAdsEvent) {
                onWatchAdsEvent((WatchAdsEvent) event);
            } else if (event instanceof OpenTreasureEvent) {
                onOpenTreasureEvent((OpenTreasureEvent) event);
            }
        }
    };
    /**
     * Set by onPageFinished and cleared again in checkLoadComplete once the overlay is hidden, so
     * the post-load actions run once for each page load rather than on every progress-100
     * callback.
     */
    private boolean isPageLoadFinished = false;

    /**
     * Built lazily by openMealTimeFragment and reused on later openings; onClaimTaskEventResult
     * forwards mealtime claim results to it.
     */
    private MealTaskFragment mealTaskFragment;
    /**
     * Added in onCreate, or looked up from the fragment manager after recreation. It receives
     * treasure claim results and the synthetic clicks issued by onNewIntent and
     * performPostLoadActions.
     */
    private TreasureTaskFragment treasureTaskFragment;
    private WebView webView;

    /**
     * Instance that native code uses to push events and results into the page, for example from
     * onNewIntent and the Bus handlers.
     */
    private WebAppInterface webapp;

    /**
     * Parses the task JSON the page sends and turns strings into escaped JavaScript string
     * literals before they are embedded in evaluateJavascript calls.
     */
    private Gson gson = new Gson();

    /**
     * Only the "playing_custom_drama" intent case writes this value.
     */
    private String sourceTag = "";

    /**
     * Lets onActivityResult tell the image chooser's result apart from results of other activities
     * started here.
     */
    private static final int TASK_CENTER_FILE_CHOOSER_REQUEST_CODE = 1018;

    /**
     * Pending WebView upload callbacks; onActivityResult hands each one a result and then nulls
     * it, so a callback is answered at most once.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessageAboveL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TaskUtil.INSTANCE.toggleFullScreen(this, true);

        setContentView(R.layout.task_center_layout);

        // The spinner starts visible so the page is covered until checkLoadComplete confirms the
        // load.
        loadingImageView = findViewById(R.id.task_center_loading);
        loadingImageView.setVisibility(View.VISIBLE);
        loadingFrameLayout = findViewById(R.id.task_center_loading_framelayout);

        // Runs before the page loads, so shareWebPage already has a registered handle when the
        // page triggers a share.
        initWechat();

        Bus.getInstance().addListener(listener);

        webView = findViewById(R.id.task_webview);

        webapp = new WebAppInterface();

        // Cookies, third-party ones included, are kept so the page's login session survives
        // reloads; onLogoutEvent clears them all.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView,true);

        WebSettings webSettings = webView.getSettings();

// 开启 JavaScript 支持
        webSettings.setJavaScriptEnabled(true);

// 开启窗口管理支持
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

// 开启 DOM 存储
        webSettings.setDomStorageEnabled(true);

// 开启访问 Web SQL Database
        webSettings.setDatabaseEnabled(true);

// 开启对本地文件的读取权限
        webSettings.setAllowFileAccess(true);

// 不允许 file:// URL 中的脚本访问其它本地文件
        webSettings.setAllowFileAccessFromFileURLs(false);

// 不允许 file:// URL 中的脚本访问任意来源的内容
        webSettings.setAllowUniversalAccessFromFileURLs(false);

// 开启对 content:// 内容提供者的访问
        webSettings.setAllowContentAccess(true);

// 设置缓存模式为不使用缓存，每次都加载最新数据
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // onPageFinished and the progress-100 callback can arrive in either order, so both call
        // checkLoadComplete, and only the call that finds both conditions true hides the overlay.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // 页面完全加载后执行的代码
            isPageLoadFinished = true;
            checkLoadComplete();
        }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress == 100) {
                    checkLoadComplete();
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true tells the WebView that the request is being handled and that the
                // callback will be answered, which onActivityResult does with the chosen URI or
                // with null.
                mUploadMessageAboveL = filePathCallback;
                openImageChooser();
                return true;
            }
        });

        // The name "Android" makes these methods reachable from page script as window.Android;
        // only methods marked @JavascriptInterface are exposed.
        webView.addJavascriptInterface(new WebAppInterface(), "Android");

        // The overlay stays up until this load completes; onLogoutEvent and onLoginEvent later
        // reload whatever URL is current with a refreshtime parameter appended.
        webView.loadUrl("https://www.taskhub.example/home.php?mod=task&do=apptask&mobile=2");

// 检查Activity是否正在恢复
        if (findViewById(R.id.task_fragment_container) != null) {
            // After recreation the fragment manager restores the treasure fragment it held, so it
            // is looked up rather than added a second time; the early return also skips the
            // onNewIntent call below.
            if (savedInstanceState != null) {
                treasureTaskFragment = (TreasureTaskFragment) getSupportFragmentManager().findFragmentById(R.id.taskcenter_treasure_progress_container);
                return;
            }
            // 创建一个新的Fragment实例
            treasureTaskFragment = TreasureTaskFragment.Companion.newInstance(true, true);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.taskcenter_treasure_progress_container, treasureTaskFragment)
                    .commit();
        }

        // Sends the launching intent through the same msgtype dispatch that later intents take.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null intent or a missing or empty msgtype returns without any effect. setIntent runs
        // before that check, so getIntent in goToWatchDuanju and performPostLoadActions sees the
        // latest intent.
        if(intent == null) return;
        String msgType = "";

        setIntent(intent);
        msgType = intent.getStringExtra("msgtype");
        if(msgType == null || msgType.isEmpty()) return;

        switch (msgType){
            // The event JSON is forwarded to the page on the UI thread, because WebView methods
            // such as evaluateJavascript must be called there.
            case "task_event_watch_ads":
                String taskEventJsonStr = intent.getStringExtra("watch_ads_event");

                if (taskEventJsonStr != null && !taskEventJsonStr.isEmpty()) {

                    //将事件传递给webview
                    CommonThread.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    webapp.sendTaskEventToJavaScript(taskEventJsonStr);
                                }
                            }
                            );
                }
                break;
            // With a non-empty "open_treasure_event" extra, a vertical half-screen video ad is
            // inflated and any failure is only logged; without it the treasure fragment is clicked
            // directly. performPostLoadActions reads the same extra again after the page loads.
            case "task_event_open_treasure":
                String openTreasureEvent = intent.getStringExtra("open_treasure_event");
                if (openTreasureEvent != null && !openTreasureEvent.isEmpty()) {
                    String halfScreenVideoCodeIdVertical = CsjSDKConfigManager.INSTANCE.getConfig().getCommon().getHalfScreenVideoVerticalCodeId();
                    try {
                        CsjAdFullScreenVideoUtil.inflateAdView(this,halfScreenVideoCodeIdVertical,true);
                    }catch (Exception e){
                        ElretoLog.INSTANCE.d(e.getMessage());
                    }

                    CommonThread.runOnUiThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    },1000L);
                }else{
                    CommonThread.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    treasureTaskFragment.performClick();
                                }
                            }
                    );
                }
                break;
            // The result string is merged into the login request JSON that requestWechatLogin or
            // requestElretoLogin stored earlier, then reported to the page.
            case "request_wechat_login_result":
                String result = intent.getStringExtra("result");
                webapp.reportWxLoginResultToJavaScript(result);
                break;
            case "playing_custom_drama":
                sourceTag = "drama_custom_detail_activity";
                break;
        }
    }

    /**
     * Asks for any openable image through a system chooser; if no activity can be started the
     * exception is only logged and the pending WebView callback is left unanswered.
     */
    private void openImageChooser() {  // 打开图片选择器的方法
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  // 创建一个意图（Intent）对象，用于获取内容
        intent.addCategory(Intent.CATEGORY_OPENABLE);   // 只选择可以打开的内容
        intent.setType("image/*");  // 设置筛选文件类型，此处设置为图片类型
        try {
            // 以指定的请求代码（TASK_CENTER_FILE_CHOOSER_REQUEST_CODE）启动活动
            startActivityForResult(Intent.createChooser(intent, "选择图片"), TASK_CENTER_FILE_CHOOSER_REQUEST_CODE);
        }catch (Exception e){
            ElretoLog.INSTANCE.d(e.getMessage());
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);  // 调用父类的onActivityResult()方法

        // The array callback set by onShowFileChooser takes priority; the single-URI callback is
        // answered only when no array callback is pending.
        if(requestCode == TASK_CENTER_FILE_CHOOSER_REQUEST_CODE) {   // 如果请求代码与文件选择器的请求代码相同
            // 如果 mUploadMessageAboveL 不为空，表示有一个正在运行的多文件回调的文件上传
            if (mUploadMessageAboveL != null) {
                Uri[] results = null;  // 创建一个空的 Uri 数组
                if (resultCode == Activity.RESULT_OK && data != null) {  // 如果结果代码为成功并且数据不为空
                    // On success exactly one URI is delivered, taken from data.getData(); a
                    // cancelled pick passes null, which the WebView treats as no file chosen.
                    results = new Uri[]{data.getData()};
                }
                mUploadMessageAboveL.onReceiveValue(results);   // 通过回调函数将结果传递给 H5 页面
                mUploadMessageAboveL = null;
            }
            // 如果 mUploadMessage 不为空，表示有一个正在运行的单文件回调的文件上传
            else if (mUploadMessage != null) {
                // Same handling for the single-URI callback: null on cancel or on missing data,
                // and cleared after it has been answered.
                Uri result = null;  // 创建一个空的 Uri
                if (resultCode == Activity.RESULT_OK && data != null) { // 如果结果代码为成功并且数据不为空
                    result = data.getData();
                }
                mUploadMessage.onReceiveValue(result);  // 通过回调函数将结果传递给 H5 页面
                mUploadMessage = null;
            }
        }
    }

    /**
     * Acts only when the logout succeeded on the site side. Cookie removal is asynchronous and the
     * reload is issued without waiting for its callback. For example, a current URL ending in
     * "&mobile=2" is reloaded as "...&mobile=2&refreshtime=" followed by the current epoch
     * milliseconds.
     */
    private void onLogoutEvent(LogoutEvent event){
        if(event.isElretoSuccess){
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {

                }
            });
            String url = webView.getUrl();
            webView.loadUrl(url+"&refreshtime="+System.currentTimeMillis());
        }
    }

    /**
     * Both the site login and the WeChat login must have succeeded before the page reloads; the
     * login dialog is closed only if the DJX SDK also reports a logged-in user.
     */
    private void onLoginEvent(LoginEvent event){
        if(event.isElretoSuccess && event.isWxSuccess){
            String url = webView.getUrl();
            webView.loadUrl(url+"&refreshtime="+System.currentTimeMillis());

            if (DJXSdk.service().isLogin()) {
                if(loginDialog != null && loginDialog.isShowing()){
                    loginDialog.dismiss();
                }
            }
        }
    }

    /**
     * On success the dialog closes at once. On failure a toast is shown, and the dialog is
     * dismissed 2000 ms later if it is still open.
     */
    private void onDJXLoginEvent(DJXLoginEvent event){
        if(event.isDJXSuccess){
            if(loginDialog != null && loginDialog.isShowing()){
                loginDialog.dismiss();
            }
        }else{
            Toast.makeText(TaskCenterActivity.this,"登录失败，请稍后尝试重新登录",Toast.LENGTH_LONG).show();
            CommonThread.runOnUiThreadDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if(loginDialog != null && loginDialog.isShowing()){
                                loginDialog.dismiss();
                            }
                        }
                    },2000L
            );
        }
    }

    /**
     * Only events whose reward arrived reach the page, so a skipped or failed ad does not change
     * the page's task state.
     */
    private void onWatchAdsEvent(WatchAdsEvent event){
        if(event != null && event.isRewardArrived){
            //通知任务页面状态更新
            webapp.sendTaskEventToJavaScript(event.taskEventJsonStr);
        }
    }

    /**
     * Only successful treasure openings are forwarded, with the event JSON the sender attached.
     */
    private void onOpenTreasureEvent(OpenTreasureEvent event){
        if(event != null && event.isSuccess) {
            //通知任务页面状态更新
            webapp.sendTaskEventToJavaScript(event.taskEventJsonStr);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops the Bus from calling into this activity and its WebView once
        // it has been destroyed.
        Bus.getInstance().removeListener(listener);
    }

    @Override
    public void onBackPressed() {
        // Back first moves through the WebView's history and closes the activity only when no
        // earlier page remains.
        if (webView.canGoBack()) {
            webView.goBack(); // 返回上一个页面
        } else {
            super.onBackPressed(); // 关闭当前活动
        }
    }

    /**
     * Both URLs are parsed into Uri objects and passed with the title, description and WeChat
     * scene to WXShareUtil; any failure is only logged.
     */
    public void shareWebPage(String webPageUrl,String thumbUrl,String title,String description,int scene) {
        try {
            WXShareUtil.shareWebPageToWX(this,wxAPI, Uri.parse(webPageUrl),Uri.parse(thumbUrl),title,description,scene);
        }catch (Exception e){
            ElretoLog.INSTANCE.d(e.getMessage());
        }
    }

    public class WebAppInterface {
        @JavascriptInterface
        public void backPressed(){
            // Closes the whole activity rather than stepping back in web history.
            finish();
        }

        @JavascriptInterface
        public void requestWechatLogin(String requestJson){
            Toast.makeText(TaskCenterActivity.this, requestJson,Toast.LENGTH_SHORT).show();
            try {
                // The request JSON is stored so that reportWxLoginResultToJavaScript can later add
                // a "result" field to it and echo it back to the page. The SendAuth request then
                // hands control to WeChat.
                SecurePreferences.putString("js_wxlogin_request", requestJson);
                IWXAPI wxapi = WXAPIFactory.createWXAPI(TaskCenterActivity.this, "YOUR_WECHAT_APP_ID", false);
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
                req.state = "none";
                wxapi.sendReq(req);
            }catch (Exception e){
                Log.e("TaskCenterActivity",e.getMessage());
            }
        }

        @JavascriptInterface
        public void requestElretoLogin(String requestJson){
            try {
                if(requestJson != null && !requestJson.isEmpty()) {
                    SecurePreferences.putString("js_wxlogin_request", requestJson);
                }
                if (!DJXSdk.service().isLogin()) {
                    CommonThread.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    loginDialog = new DjxLoginDialog(TaskCenterActivity.this);
                                    loginDialog.show();
                                }
                            }
                    );
                } else {
                    IWXAPI wxapi = WXAPIFactory.createWXAPI(TaskCenterActivity.this, "YOUR_WECHAT_APP_ID", false);
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
                    req.state = "none";
                    wxapi.sendReq(req);
                }
            }catch (Exception e){
                Log.e("TaskCenterActivity",e.getMessage());
            }
        }

        @JavascriptInterface
        public void newRedReward(String requestJson) {
            // The request argument is not read; the red-packet fragment is shown as a dialog using
            // a transparent style.
            NewRedFragment fragment = NewRedFragment.Companion.newInstance();
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.TransparentDialogStyle);  // 使用透明对话框样式
            fragment.show(getSupportFragmentManager(), "NewRedFragment");
        }

        @JavascriptInterface
        public void signInReward(String requestJson) {
            // 检查今日是否已签到
            SignInManager signInManager = SignInManager.Companion.getInstance(TaskCenterActivity.this);
            // The dialog appears only if SignInManager reports that today is not signed yet;
            // otherwise the call does nothing.
            boolean isSigned = signInManager.todayIsSigned();

            if (!isSigned) {
                // 显示签到对话框
                SignInDialogFragment dialogFragment = SignInDialogFragment.Companion.newInstance(true, 888);
                dialogFragment.show(getSupportFragmentManager(), "SignInDialogFragment");
            }
        }

        @JavascriptInterface
        public boolean setSignInReminder(String requestJson){
            boolean isSuccess = false;

            isSuccess = TaskUtil.INSTANCE.setNextReminder(getApplicationContext(),2000,100,19,0,true, NotificationReceiver.class);

            if(isSuccess){
                InfoTipDialog dialog = new InfoTipDialog(TaskCenterActivity.this,"已成功设置签到提醒，提醒时间：每天19:"+ "00",2, Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
                dialog.show();
            }

            return isSuccess;
        }

        @JavascriptInterface
        public void cancelSignInReminder(String requestJson){
            TaskUtil.INSTANCE.cancelSignInReminder(getApplicationContext());
            InfoTipDialog dialog = new InfoTipDialog(TaskCenterActivity.this,"取消签到提醒",2,Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
            dialog.show();
        }

        @JavascriptInterface
        public void mealTimeConfig(String taskInfoJson){
            try {
                TaskInfo taskInfo = gson.fromJson(taskInfoJson,TaskInfo.class);
                MealClaimManager mealClaimManager = MealClaimManager.Companion.getInstance(TaskCenterActivity.this);
                mealClaimManager.updateTaskStatus(taskInfo);
            }catch (Exception e){
                Log.e("TaskCenterActivity",e.getMessage());
            }
        }

        @JavascriptInterface
        public void openMealTimeFragment(String taskInfoJson){
            try {
                TaskInfo taskInfo = gson.fromJson(taskInfoJson,TaskInfo.class);
                MealClaimManager mealClaimManager = MealClaimManager.Companion.getInstance(TaskCenterActivity.this);
                mealClaimManager.updateTaskStatus(taskInfo);

                if(mealTaskFragment == null){
                    mealTaskFragment = MealTaskFragment.Companion.newInstance(WatchVideoAdTaskManager.Companion.getNextRewardCount());
                }

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.task_fragment_container, mealTaskFragment)
                        .addToBackStack("mealTaskFragment")
                        .commit();
            }catch (Exception e){
                Log.e("TaskCenterActivity",e.getMessage());
            }
        }

        @JavascriptInterface
        public String watchDuanjuConfig(String taskInfoJson){
            String result = "";
            try {
                TaskInfo taskInfo = gson.fromJson(taskInfoJson,TaskInfo.class);
                WatchDuanjuManager manager = WatchDuanjuManager.Companion.getInstance(TaskCenterActivity.this);
                result = manager.updateTaskStatus(taskInfo);
            }catch (Exception e){
                Log.e("TaskCenterActivity",e.getMessage());
            }

            return result;
        }

        @JavascriptInterface
        public String shortVideoTaskConfig(String taskInfoJson){
            String result = "";
            try {
                TaskInfo taskInfo = gson.fromJson(taskInfoJson,TaskInfo.class);
                ShortVideoTaskManager manager = ShortVideoTaskManager.Companion.getInstance(TaskCenterActivity.this);
                result = manager.updateTaskStatus(taskInfo);
            }catch (Exception e){
                Log.e("TaskCenterActivity",e.getMessage());
            }

            return result;
        }


        @JavascriptInterface
        public String treasureTaskConfig(String taskInfoJson){
            String result = "";
            try {
                TaskInfo taskInfo = gson.fromJson(taskInfoJson,TaskInfo.class);
                TreasureTaskManager manager = TreasureTaskManager.Companion.getInstance(TaskCenterActivity.this);
                result = manager.updateTaskStatus(taskInfo);
            }catch (Exception e){
                Log.e("TaskCenterActivity",e.getMessage());
            }

            return result;
        }

        @JavascriptInterface
        public String watchVideoAdTaskConfig(String taskInfoJson){
            String result = "";
            try {
                TaskInfo taskInfo = gson.fromJson(taskInfoJson,TaskInfo.class);
                WatchVideoAdTaskManager manager = WatchVideoAdTaskManager.Companion.getInstance(TaskCenterActivity.this);
                result = manager.updateTaskStatus(taskInfo);
            }catch (Exception e){
                Log.e("TaskCenterActivity",e.getMessage());
            }

            return result;
        }

        @JavascriptInterface
        public void openTreasureReward(String requestJson){
            // 创建一个新的Fragment实例
            TreasureTaskFragment fragment = TreasureTaskFragment.Companion.newInstance(true, true);

            // 开始事务
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.task_fragment_container, fragment)
                    .commit();
        }

        @JavascriptInterface
        public void watchAdsReward(String taskServerResponseJson){
            try {
                TaskServerResponse taskServerResponse = gson.fromJson(taskServerResponseJson,TaskServerResponse.class);

                TaskInfo taskInfo = taskServerResponse.getTaskInfo();

                if(taskInfo != null) {
                    if(taskInfo.getIsSeries() != 1) {
                        int bonus = taskServerResponse.getTaskInfo().getBonus();
                        int reward_more_bonus = WatchVideoAdTaskManager.Companion.getNextRewardCount();
                        WatchAdsDialogFragment.Companion.newInstance(true, bonus, reward_more_bonus).show(getSupportFragmentManager(), "WatchAdsDialogFragment");
                    }else{
                        Map<String,SeriesTaskItem> seriesTaskStatusList = taskInfo.getSeriesAllStatus();
                        if(seriesTaskStatusList != null){
                            int drawProgress = taskServerResponse.getDrawProgress();
                            int nextSeriesTaskprogress = TaskUtil.INSTANCE.getNextProgressNode(seriesTaskStatusList,drawProgress);
                            SeriesTaskItem seriesTaskItem = null;
                            int reward_more_bonus = 0;
                            // A next node of 0 is treated as none, leaving the extra reward at 0
                            // until the fallback below.
                            if(nextSeriesTaskprogress != 0) {
                                seriesTaskItem = seriesTaskStatusList.get(String.valueOf(nextSeriesTaskprogress));
                                if(seriesTaskItem != null){
                                    taskInfo.setNextProgressNode(nextSeriesTaskprogress);
                                    taskInfo.setNextPhaseReward(seriesTaskItem);
                                    reward_more_bonus = seriesTaskItem.getBonus();
                                }
                            }

                            // Series items are keyed by the decimal string of their progress, so
                            // the int is converted before the lookup; with no item at drawProgress
                            // no dialog is shown.
                            SeriesTaskItem deserveTaskItem = seriesTaskStatusList.get(String.valueOf(drawProgress));

                            if(deserveTaskItem != null) {
                                int bonus = deserveTaskItem.getBonus();
                                // With no next node, or a next item that is missing, the extra
                                // reward falls back to the value used for single tasks.
                                if (reward_more_bonus == 0) {
                                    reward_more_bonus = WatchVideoAdTaskManager.Companion.getNextRewardCount();
                                }

                                WatchAdsDialogFragment.Companion.newInstance(true, bonus, reward_more_bonus).show(getSupportFragmentManager(), "WatchAdsDialogFragment");
                            }
                        }
                    }
                }
            }catch (Exception e){
                Log.e("TaskCenterActivity",e.getMessage());
            }
        }

        @JavascriptInterface
        public void openRewardMoreDialog(String taskServerResponseJson){
            try {
                TaskServerResponse taskServerResponse = gson.fromJson(taskServerResponseJson,TaskServerResponse.class);
                if(taskServerResponse != null && taskServerResponse.getTaskInfo() != null
                        && (taskServerResponse.getCode() == 1 || taskServerResponse.getCode() == 2)) {

                    TaskInfo taskInfo = taskServerResponse.getTaskInfo();

                    if(taskInfo.getIsSeries() != 1){
                        int bonus = taskInfo.getBonus();

                        String rewardMoreToolbarTitle = getString(R.string.reward_unlock_dialog_title_text);
                        if(taskInfo.getScriptName() != null && taskInfo.getScriptName().equals("wechat_bind")){
                            rewardMoreToolbarTitle = getString(R.string.reward_more_dialog_wechat_bind_task_title_text);
                        }
                        String rewardMoreDoText = getString(R.string.reward_more_dialog_more_text);

                        //判断任务
                        if(!taskServerResponse.getTaskType().equals("watch_smallvideo") && !taskServerResponse.getTaskType().equals("watch_videoad")){
                            rewardMoreDoText = getString(R.string.reward_more_dialog_watch_videoad_more_text,WatchVideoAdTaskManager.Companion.getNextRewardCount());
                        }

                        RewardMoreDialog dialog = new RewardMoreDialog(TaskCenterActivity.this,rewardMoreToolbarTitle, rewardMoreDoText, null, bonus, 0,taskInfo);

                        dialog.show();
                    }else{
                        Map<String, SeriesTaskItem> seriesTaskStatusList = taskInfo.getSeriesAllStatus();

                        if (seriesTaskStatusList != null) {
                            // For a series the bonus comes from the item at drawProgress; if that
                            // key is absent nothing is shown.
                            SeriesTaskItem deserveTaskItem = seriesTaskStatusList.get(String.valueOf(taskServerResponse.getDrawProgress()));
                            if(deserveTaskItem != null) {
                                int bonus = deserveTaskItem.getBonus();

                                String rewardMoreToolbarTitle = getString(R.string.reward_unlock_dialog_title_text);
                                String rewardMoreDoText = getString(R.string.reward_more_dialog_more_text);

                                //判断任务
                                if(!taskServerResponse.getTaskType().equals("watch_smallvideo") && !taskServerResponse.getTaskType().equals("watch_videoad")){
                                    rewardMoreDoText = getString(R.string.reward_more_dialog_watch_videoad_more_text,WatchVideoAdTaskManager.Companion.getNextRewardCount());
                                }

                                RewardMoreDialog dialog = new RewardMoreDialog(TaskCenterActivity.this,rewardMoreToolbarTitle, rewardMoreDoText, null, bonus, 0,taskInfo);

                                dialog.show();
                            }
                        }
                    }
                }

            }catch (Exception e){
                Log.e("TaskCenterActivity",e.getMessage());
            }
        }


        @JavascriptInterface
        public void openRewardUnlockDialog(String taskServerResponseJson){
            try {
                TaskServerResponse taskServerResponse = gson.fromJson(taskServerResponseJson,TaskServerResponse.class);

                if(taskServerResponse.getCode() == 1){
                    //不处理

                }else if(taskServerResponse.getCode() == 2) {
                    String rewardUnlockToolbarTitle = getString(R.string.reward_unlock_dialog_title_text);
                    String rewardUnlockDoText = getString(R.string.reward_unlock_dialog_unlock_text);
                    //判断任务
                    int taskType = 0;
                    switch (taskServerResponse.getTaskType()){
                        case "signin":
                            taskType = 0;
                            break;
                        case "watch_duanju":
                            taskType = 1;
                            break;
                        case "mealtime":
                            taskType = 2;
                            break;
                        case "fanka":
                            taskType = 3;
                            break;
                        default:
                            taskType = -1;
                    }
                    // Sign-in, short-drama and mealtime tasks never open the unlock dialog;
                    // "fanka" and unknown types go on only when the task is a series.
                    if(taskType == 0 || taskType == 1 || taskType == 2){
                        //这些任务不处理
                    }else{
                        TaskInfo taskInfo = taskServerResponse.getTaskInfo();

                        if(taskInfo != null && taskInfo.getIsSeries() == 1){
                            Map<String,SeriesTaskItem> seriesTaskStatusList = taskInfo.getSeriesAllStatus();

                            if(seriesTaskStatusList != null){
                                int drawProgress = taskServerResponse.getDrawProgress();
                                int nextSeriesTaskprogress = TaskUtil.INSTANCE.getNextProgressNode(seriesTaskStatusList,drawProgress);
                                // The dialog needs the next node and both series items, the
                                // current one and the next one; if any of them is missing, nothing
                                // happens.
                                if(nextSeriesTaskprogress != 0) {
                                    SeriesTaskItem deserveTaskItem = seriesTaskStatusList.get(String.valueOf(drawProgress));

                                    SeriesTaskItem nextSeriesTaskItem = seriesTaskStatusList.get(String.valueOf(nextSeriesTaskprogress));

                                    if (deserveTaskItem != null && nextSeriesTaskItem != null) {
                                        taskInfo.setNextProgressNode(nextSeriesTaskprogress);
                                        taskInfo.setNextPhaseReward(nextSeriesTaskItem);

                                        int bonus = deserveTaskItem.getBonus();
                                        // For "fanka" the title changes and the bonus is replaced
                                        // by what Util.calculateSumForKeyLessThanOrEqual returns
                                        // for the series map and drawProgress, in place of the
                                        // single item's bonus.
                                        if (taskServerResponse.getTaskType().equals("fanka")) {
                                            rewardUnlockToolbarTitle = getString(R.string.reward_unlock_dialog_fanka_title_text);
                                            bonus = Util.calculateSumForKeyLessThanOrEqual(seriesTaskStatusList, drawProgress);
                                        }

                                        RewardUnlockDialog dialog = new RewardUnlockDialog(TaskCenterActivity.this, rewardUnlockToolbarTitle, rewardUnlockDoText, bonus, taskInfo);

                                        dialog.show();
                                    }
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){
                Log.e("TaskCenterActivity",e.getMessage());
            }
        }

        @JavascriptInterface
        public void openRewardTipDialog(String taskServerResponseJson){

            if(taskServerResponseJson == null || taskServerResponseJson.isEmpty()){
                Log.i("TaskCenterActivity","invalid request");
                return;
            }

            try {
                TaskServerResponse taskServerResponse = gson.fromJson(taskServerResponseJson,TaskServerResponse.class);

                if(taskServerResponse != null && taskServerResponse.getTaskInfo() != null) {
                    TaskInfo taskInfo = taskServerResponse.getTaskInfo();

                    if(taskInfo.getIsSeries() != 1){
                        int bonus = taskInfo.getBonus();
                        RewardTipDialog dialog = new RewardTipDialog(TaskCenterActivity.this, taskServerResponse.getMessage(), bonus, false);
                        dialog.show();
                    }else{
                        Map<String, SeriesTaskItem> seriesTaskStatusList = taskInfo.getSeriesAllStatus();

                        if (seriesTaskStatusList != null) {
                            SeriesTaskItem deserveTaskItem = seriesTaskStatusList.get(String.valueOf(taskServerResponse.getDrawProgress()));
                            if(deserveTaskItem != null) {
                                int bonus = deserveTaskItem.getBonus();
                                RewardTipDialog dialog = new RewardTipDialog(TaskCenterActivity.this, taskServerResponse.getMessage(), bonus, false);
                                dialog.show();
                            }
                        }
                    }
                }
            }catch (Exception e){
                Log.e("TaskCenterActivity",e.getMessage());
            }
        }

        @JavascriptInterface
        public void goToWatchDuanju(String requestJson){
            try{
                Intent callingIntent = TaskCenterActivity.this.getIntent();
                if(callingIntent != null && Objects.equals(callingIntent.getStringExtra("msgtype"), "playing_custom_drama")){
                    String scriptName = callingIntent.getStringExtra("playing_custom_drama");
                    if(scriptName != null && !scriptName.isEmpty()){
                        backPressed();
                        return;
                    }
                }
            }catch (Exception ex){
                Log.e("TaskCenterActivity",ex.getMessage());
            }
            Intent intent = new Intent(TaskCenterActivity.this, MainActivity.class);
            intent.putExtra("msgtype","watch_recommend_drama");
            TaskCenterActivity.this.startActivity(intent);
        }

        @JavascriptInterface
        public void goToWatchRewardVideo(String requestJson){
            if(requestJson == null || requestJson.isEmpty()){
                Log.i("TaskCenterActivity","invalid goToWatchRewardVideo() request,with request = "+requestJson);
                return;
            }

            try {
                TaskServerResponse taskServerResponse = gson.fromJson(requestJson, TaskServerResponse.class);

                if (taskServerResponse != null) {
                    if (taskServerResponse.getCode() > 0) {
                        TaskInfo taskInfo = taskServerResponse.getTaskInfo();
                        if (taskInfo != null) {
                            Intent intent = new Intent(TaskCenterActivity.this, RewardVideoActivity.class);
                            intent.putExtra("reward_video_related_task_id", taskInfo.getTaskId());
                            intent.putExtra("reward_video_related_task_type", taskInfo.getScriptName());
                            // For watch_smallvideo the next progress node is sent as the progress;
                            // every other script sends its series progress.
                            if (taskInfo.getScriptName().equals("watch_smallvideo")) {
                                //单视频设置进度
                                intent.putExtra("related_task_progress", taskInfo.getNextProgressNode());
                            } else {
                                //其他任务使用序列进度
                                intent.putExtra("related_task_progress", taskInfo.getSeriesProgress());
                            }
                            intent.putExtra("related_task_is_progress_node", taskInfo.getIsProgressNode());
                            intent.putExtra("related_task_is_series", taskInfo.getIsSeries());
                            TaskCenterActivity.this.startActivity(intent);
                        }
                    }
                }
            }catch (Exception e){
                Log.e("TaskCenterActivity",e.getMessage());
            }
        }

        @JavascriptInterface
        public void goToWatchShortVideoChannel(String requestJson){
            Intent intent = new Intent(TaskCenterActivity.this, MainActivity.class);
            intent.putExtra("msgtype","watch_short_video_channel");
            TaskCenterActivity.this.startActivity(intent);
        }

        @JavascriptInterface
        public void shareAppToFriends(String requestJson) {
            if(requestJson == null || requestJson.isEmpty()) return;

            try {
                JsonObject jsonObject = JsonParser.parseString(requestJson).getAsJsonObject();

                ShareAppDialog.ShareAppItem item = new ShareAppDialog.ShareAppItem();

                String invite_webpage_type = jsonObject.get("invite_webpage_type")!= null ? jsonObject.get("invite_webpage_type").getAsString() : "";
                if(invite_webpage_type.equals("invite")){
                    //设置邀请页面url
                    String invite_url = jsonObject.get("invite_url")!= null ? jsonObject.get("invite_url").getAsString() : "";

                    item.setInviteUrl(invite_url);
                }

                String inviteCode = jsonObject.get("invite_code")!= null ? jsonObject.get("invite_code").getAsString() : "";
                item.setInviteCode(inviteCode);

                int inviterUid = jsonObject.get("inviter_uid")!= null ? jsonObject.get("inviter_uid").getAsInt() : 0;
                item.setInviterUid(inviterUid);

                // 在UI线程上执行操作
                CommonThread.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 在这里执行需要在UI线程上执行的操作
                                ShareAppDialog dialog = new ShareAppDialog(TaskCenterActivity.this, item);
                                dialog.show();
                            }
                        }
                );

            } catch (Exception e) {
                Log.e("TaskCenterActivity", e.getMessage());
            }
        }

        @JavascriptInterface
        public void shareWebPageToWX(String requestJson){
            if(requestJson == null || requestJson.isEmpty()) return;

            try {
                WeChatShareHelper shareHelper = new WeChatShareHelper(TaskCenterActivity.this, "YOUR_WECHAT_APP_ID");

                // 将字符串解析为JsonObject
                JsonObject jsonObject = JsonParser.parseString(requestJson).getAsJsonObject();

                String webUrl = jsonObject.get("web_url")!= null ? jsonObject.get("web_url").getAsString() : "https://www.taskhub.example";

                String title = jsonObject.get("title")!= null ? jsonObject.get("title").getAsString() : "精彩视频";

                String description = jsonObject.get("description")!= null ? jsonObject.get("description").getAsString() : "";


                String thumbUrl = jsonObject.get("thumb_url")!= null ? jsonObject.get("thumb_url").getAsString() : "https://www.taskhub.example/static/image/task/share_app_icon.png";

                boolean isTimeline = jsonObject.get("is_timeline")!= null ? jsonObject.get("is_timeline").getAsBoolean() : false;

                if(!thumbUrl.isEmpty()){
                    Bitmap thumbBitmap = ImageSaveHelper.INSTANCE.getBitmapFromUrl(thumbUrl);
                    shareHelper.shareViaWeChatSDK(webUrl,title,description,thumbBitmap,isTimeline);
                }else{
                    shareHelper.shareViaWeChatSDK(webUrl,title,description,null,isTimeline);
                }

            } catch (Exception e) {
                Log.e("TaskCenterActivity", e.getMessage());
            }
        }

        @JavascriptInterface
        public void openActionGuideDialog(String content,String buttonText,String action,String extra){
            //这里实现通过不同的动作来构建相应的对话框

            if(content != null && buttonText != null && action != null){
                //构建默认内容对话框
                ActionGuideDialog dialog = new ActionGuideDialog(TaskCenterActivity.this,"信息提示",content,buttonText,null);

                switch (action){
                    case "go_to_drama_recommend_channel":
                        dialog.setAgreeListener(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(TaskCenterActivity.this, MainActivity.class);
                                intent.putExtra("msgtype","watch_recommend_drama");
                                TaskCenterActivity.this.startActivity(intent);
                            }
                        });
                        break;
                    case "go_to_small_video_channel":
                        dialog.setAgreeListener(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(TaskCenterActivity.this, MainActivity.class);
                                intent.putExtra("msgtype","watch_short_video_channel");
                                TaskCenterActivity.this.startActivity(intent);
                            }
                        });
                        break;
                }

                dialog.show();
            }
        }

        @JavascriptInterface
        public void openInfoTipDialog(String tipInfo){
            InfoTipDialog dialog = new InfoTipDialog(TaskCenterActivity.this,tipInfo,3,Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
            dialog.show();
        }

        @JavascriptInterface
        public void updateUserCredits(String requestJson){
            try{
                if(requestJson == null || requestJson.isEmpty()){
                    return;
                }

                JsonObject jsonObject = JsonParser.parseString(requestJson).getAsJsonObject();

                int uid = jsonObject.get("uid").getAsInt();

                boolean isCreditsUpdate = jsonObject.get("isCreditsUpdate").getAsBoolean();

                int coinCount = jsonObject.get("coinCount").getAsInt();

                int cashCount = jsonObject.get("cashCount").getAsInt();

                ElretoUserInfo elretoUserInfo = DiscuzAPI.getElretoUserInfo();
                if(elretoUserInfo != null) {
                    elretoUserInfo.setExcreditCoinCount(coinCount);
                    elretoUserInfo.setExcreditCashCount(cashCount);
                    DiscuzAPI.saveElretoUserInfo(elretoUserInfo.toJson());
                }

                CommonThread.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bus.getInstance().sendEvent(new UserInfoUpdateEvent(isCreditsUpdate,uid,coinCount,cashCount));
                    }
                });
            }catch (Exception e){
                Log.e("TaskCenterActivity","exception ="+e.getMessage());
            }
        }

        /**
         * Not annotated, so page script cannot call it. Status is "success" when a non-empty
         * "wechat_code" token is stored and "fail" otherwise; the params are serialized to JSON
         * and passed to sendResultToJavaScript.
         */
        public void getResultFromAndroid() {
            String code = SecurePreferences.getToken("wechat_code");
            String status = ((code == null || code.isEmpty()) ? "fail" : "success");
            // 构建 RequestParams 对象
            RequestParams params = new RequestParams(status, "YOUR_WECHAT_APP_ID", code, "aaaaaa");
            // 将 RequestParams 对象转换为 JSON 字符串
            String json = new Gson().toJson(params);
            sendResultToJavaScript(json);
        }

        @JavascriptInterface
        public void sendResultToJavaScript(String result) {
        ValueCallback<String> callback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                System.out.println("JavaScript返回的结果: " + value);
            }
        };
            // 以转义后的字符串字面量传入，避免注入脚本
            webView.evaluateJavascript(
                    "javascript:handleResultFromAndroid(" + gson.toJson(String.valueOf(result)) + ")",callback);
        }

        @JavascriptInterface
        public void sendTaskEventToJavaScript(String taskEventJson) {
            // 调用JavaScript中的任务事件回调函数
            try {
                ValueCallback<String> callback = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // 这里是JavaScript函数的返回值回调
                        // value参数将包含JavaScript函数的返回值
                        System.out.println("JavaScript返回的结果: " + value);
                    }
                };
                webView.evaluateJavascript(
                        "javascript:handleTaskEventFromAndroid(" + gson.toJson(String.valueOf(taskEventJson)) + ")", callback);
            } catch (Exception e) {
                Log.e("TaskCenterActivity", e.getMessage());
            }
        }

        @JavascriptInterface
        public void reportWxLoginResultToJavaScript(String count) {
            ValueCallback<String> callback = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // 这里是JavaScript函数的返回值回调
                    // value参数将包含JavaScript函数的返回值
                    System.out.println("JavaScript返回的结果: " + value);
                }
            };

            try {

                String json = SecurePreferences.getString("js_wxlogin_request", "");
                JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
                jsonObject.addProperty("result",count);
                json = jsonObject.toString();

                // 在Android上调用JavaScript函数
                webView.evaluateJavascript(
                        "javascript:reportWxLoginResult(" + gson.toJson(json) + ")", callback);
            } catch (Exception e) {
                Log.e("TaskCenterActivity", e.getMessage());
            }
        }

        @JavascriptInterface
        public void onClaimTaskEventResult(String taskServerResponseJson){
            try {
                TaskServerResponse taskServerResponse = gson.fromJson(taskServerResponseJson,TaskServerResponse.class);

                if(taskServerResponse.getCode() == 1){
                    //判断任务
                    int taskType = 0;
                    switch (taskServerResponse.getTaskType()){
                        case "signin":
                            taskType = 1;
                            break;
                        case "watch_duanju":
                            taskType = 2;
                            break;
                        case "mealtime":
                            taskType = 0;
                            break;
                        case "treasure":
                            taskType = 3;
                            break;
                        default:
                            taskType = -1;
                    }
                    if(taskType == 0){
                        mealTaskFragment.onClaimTaskEventResult(taskServerResponse);
                    }else if(taskType == 1 || taskType == 2){
                        //不处理
                    }else if(taskType == 3) {
                        treasureTaskFragment.onClaimTaskEventResult(taskServerResponse);
                    }else{
                        //显示奖励对话框
                        TaskInfo taskInfo = taskServerResponse.getTaskInfo();
                        if(taskInfo != null) {
                            int bonus = taskInfo.getBonus();
                            // Other task types with code 1 get a "watch one more video" dialog
                            // built from the single task bonus, with no action text.
                            RewardMoreDialog dialog = new RewardMoreDialog(TaskCenterActivity.this, "再看一个视频额外获得", null, null, bonus, 0, taskInfo);
                            dialog.show();
                        }
                    }
                }else if(taskServerResponse.getCode() == 2) {
                    //判断任务
                    int taskType = 0;
                    switch (taskServerResponse.getTaskType()){
                        case "signin":
                            taskType = 1;
                            break;
                        case "watch_duanju":
                            taskType = 2;
                            break;
                        case "mealtime":
                            taskType = 0;
                            break;
                        case "treasure":
                            taskType = 3;
                            break;
                        default:
                            taskType = -1;
                    }
                    if(taskType == 0){
                        mealTaskFragment.onClaimTaskEventResult(taskServerResponse);
                    }else if(taskType == 1 || taskType == 2){
                        //不处理
                    }else if(taskType == 3) {
                        treasureTaskFragment.onClaimTaskEventResult(taskServerResponse);
                    }
                }else if(taskServerResponse.getCode() == -20){
                    //判断任务
                    int taskType = 0;
                    switch (taskServerResponse.getTaskType()){
                        case "signin":
                            taskType = 1;
                            break;
                        case "watch_duanju":
                            taskType = 2;
                            break;
                        case "mealtime":
                            taskType = 0;
                            break;
                        case "treasure":
                            taskType = 3;
                            break;
                        default:
                            taskType = -1;
                    }
                    if(taskType == 3) {
                        treasureTaskFragment.onClaimTaskEventResult(taskServerResponse);
                    }
                }

            }catch (Exception e){
                Log.e("TaskCenterActivity",e.getMessage());
            }
        }
    }

    /**
     * Payload for getResultFromAndroid; Gson serializes its fields under the names status, appid,
     * code and state.
     */
    public class RequestParams{
        private String status;
        private String appid;
        private String code;
        private String state;

        // 构造函数
        public RequestParams(String status,String appid, String code, String state) {
            this.status = status;
            this.appid = appid;
            this.code = code;
            this.state = state;
        }

        // Getter 和 Setter 方法
        public String getAppid() {
            return appid;
        }

        public void setAppid(String appid) {
            this.appid = appid;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Registers the app with the WeChat SDK and registers it again whenever the refresh broadcast
     * arrives. Any failure during setup is only logged, which leaves wxAPI unset if creation
     * failed.
     */
    private void initWechat() {
        try {
            wxAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",false);
            wxAPI.registerApp("YOUR_WECHAT_APP_ID");
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    wxAPI.registerApp("YOUR_WECHAT_APP_ID");
                }
            },new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        } catch (Exception e) {
            ElretoLog.INSTANCE.d(e.getMessage());
            // 处理异常情况
        }
    }

    /**
     * Example: progress reaches 100 first while the flag is false, so nothing happens.
     * onPageFinished then sets the flag and calls in again, the overlay hides and the post-load
     * actions run. Clearing the flag makes a later progress-100 callback for the same load a
     * no-op.
     */
    private void checkLoadComplete() {
        if (isPageLoadFinished && webView.getProgress() == 100) {
            // 页面和进度都完成时执行的代码
            loadingImageView.setVisibility(View.INVISIBLE);
            loadingFrameLayout.setVisibility(View.INVISIBLE);

            performPostLoadActions();
            isPageLoadFinished = false;
        }
    }


    /**
     * Acts on the latest intent set by setIntent. The extra is removed inside the delayed task, so
     * a later page load does not click the treasure again, and the 500 ms delay runs after the
     * overlay has been hidden.
     */
    private void performPostLoadActions() {
        Intent intent = getIntent();
        if (intent != null) {
            String treasureAdsDescription = intent.getStringExtra("open_treasure_event");
            if (treasureAdsDescription != null && !treasureAdsDescription.isEmpty()) {
                //在这里触发宝箱点击
                //延迟500毫秒操作
                CommonThread.runOnUiThreadDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                intent.removeExtra("open_treasure_event");
                                treasureTaskFragment.performClick();
                            }
                        },
                        500L
                );
            }
        }
    }
}
