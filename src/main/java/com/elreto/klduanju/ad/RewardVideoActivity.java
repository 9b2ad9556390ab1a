/*
 * Loads a rewarded video ad through the ad SDK, shows it once its video is cached, and turns each
 * valid reward into a task event posted on the app's event bus. onCreate reads the task parameters
 * from the launching Intent, builds the SDK loader and requests the vertical slot first.
 * AdLoadListener keeps the loaded ad and attaches the lifecycle, play-again and download listeners
 * to it. If the vertical request fails with certain error codes, the horizontal slot is requested
 * once, and currAdLoadScreenType records which slot is active so the event reports that slot id.
 * Reward callbacks reach the activity through weak references and build the TaskEvent from the
 * user info and the stored task fields, while a WebView bridge can hand task event strings to page
 * JavaScript.
 */
package com.elreto.klduanju.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.elreto.klduanju.R;
import com.elreto.klduanju.bus.Bus;
import com.elreto.klduanju.bus.event.WatchAdsEvent;
import com.elreto.klduanju.login.model.ElretoUserInfo;
import com.elreto.klduanju.task.model.AdsTaskInfo;
import com.elreto.klduanju.task.model.TaskEvent;
import com.elreto.klduanju.task.model.TaskInfo;
import com.elreto.klduanju.utils.AppUtil;
import com.elreto.klduanju.utils.ElretoLog;
import com.elreto.klduanju.utils.CsjAdHolder;
import com.elreto.klduanju.utils.DiscuzAPI;
import com.elreto.klduanju.utils.RewardBundleModel;
import com.elreto.klduanju.utils.TToast;
import com.bytedance.sdk.djx.core.business.view.loading.DJXDoubleColorBallAnimationView;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdInteractionListener;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the four buttons wired in initViews all route to onClick.
 */
public class RewardVideoActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "RewardVideoActivity";


    private TTAdNative mTTAdNative;
    private DJXDoubleColorBallAnimationView loadingImageView;

    private String mHorizontalCodeId;
    private String mVerticalCodeId;
    private TaskInfo taskInfo;

    /**
     * These task fields are copied into every TaskEvent by createTaskEvent. getExtraInfo
     * overwrites them from the Intent with its own defaults, so the values here hold only when the
     * Intent is null.
     */
    private int taskId = 25;
    private int relatedTaskId = 0;
    private String relatedTaskType = null;
    private int relatedTaskProgress = 0;
    private int isProgressNode = 1;
    private int isSeries = 1;

    private String taskRewardName = "金币";
    /**
     * getExtraInfo replaces this with 388 when the Intent has no task_reward_count extra, so 188
     * survives only with a null Intent.
     */
    private int taskRewardCount = 188;
    private String taskType = "watch_videoad";
    /**
     * Holds JSON object text from the Intent; createTaskEvent skips it when null or empty.
     */
    private String extraTaskInfo = null;

    // 1001 竖屏，1002 横屏
    private int currAdLoadScreenType = 1001;

    /**
     * Created only by initWebView; WebAppInterface runs scripts through it.
     */
    private WebView webView;

    /**
     * Static so it holds no implicit reference to the activity; it keeps at most one pending ad in
     * mAd between handleAd and showAd.
     */
    private static class AdLoadListener implements TTAdNative.RewardVideoAdListener {

        private final Activity mActivity;

        private TTRewardVideoAd mAd;

        public AdLoadListener(Activity activity) {
            this.mActivity = activity;
        }

        /**
         * 加载广告失败
         *
         * @param code 广告请求错误码
         * @param message 错误信息
         */
        @Override
        public void onError(int code, String message) {
            Log.e(TAG, "Callback --> onError: " + code + ", " + message);
            // The cast and the retry sit in the try so that any exception there ends in a toast of
            // the SDK message instead of a crash.
            try{
                RewardVideoActivity rvact = (RewardVideoActivity) mActivity;
                // Only a vertical (1001) request failing with code 112 or 228 switches to the
                // horizontal slot. The type is then 1002, so a second failure takes the else
                // branch, which limits the fallback to one retry.
                if (rvact.getCurrAdLoadScreenType() == 1001 && (code == 112 || code == 228)) {
                    // 切换请求为横屏模式
                    rvact.setCurrAdLoadScreenType(1002);
                    rvact.loadAd(rvact.mHorizontalCodeId);
                } else {
                    // Any other failure leaves the screen through normal back navigation.
                    mActivity.onBackPressed();
                }
            }catch (Exception e) {
                Log.d(TAG, e.getMessage());
                TToast.show(mActivity, message);
            }

        }

        /**
         * The no-argument overload does nothing; showing is driven by the overload that receives
         * the ad.
         */
        @Override
        public void onRewardVideoCached() {
        }

        /**
         * 广告视频素材加载完毕后处理并展示广告
         */
        @Override
        public void onRewardVideoCached(TTRewardVideoAd rewardVideoAd) {
            // If onRewardVideoAdLoad already stored an ad, handleAd returns early and showAd shows
            // that stored ad. For example: load stores ad A, then cached(A) keeps A, then A is
            // shown and mAd is cleared.
            Log.e(TAG, "Callback --> onRewardVideoCached");
            handleAd(rewardVideoAd);
            showAd();
        }

        /**
         * 广告加载成功
         */
        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd rewardVideoAd) {
            // Only stores and wires the ad; playback waits for the cached callback or the Show
            // button.
            Log.e(TAG, "Callback --> onRewardVideoAdLoad");
            handleAd(rewardVideoAd);
        }

        /**
         * 广告交互回调，记录授权成功事件
         */
        private TTAdInteractionListener mInteractionListener = new TTAdInteractionListener() {
            @Override
            public void onAdEvent(int type, Map map) {
                // Type 1 events that carry a map only log the open_uid entry; every other event
                // type is ignored.
                if (type == 1 && map != null) {
                    String uid = (String) map.get("open_uid");
                    Log.i(TAG, "授权成功 --> uid：" + uid);
                }
            }
        };

        /**
         * Wires every listener the ad needs. Because it does nothing while mAd is set, listeners
         * are attached once per stored ad.
         */
        public void handleAd(TTRewardVideoAd ad) {
            if (mAd != null) {
                // 已经加载过了视频就不进行二次加载。
                return;
            }
            mAd = ad;
            // The main ad's listener controls leaving the screen and sending the reward event.
            ad.setRewardAdInteractionListener(new AdLifeListener(mActivity));

            // 设置再看一个广告的交互监听
            PlayAgainAdLifeListener playAgainAdLifeListener = new PlayAgainAdLifeListener(mActivity);
            mAd.setRewardPlayAgainInteractionListener(playAgainAdLifeListener);

            // 设置再看一个广告的控制器
            PlayAgainController playAgainController = new PlayAgainController();
            // The controller gets the same listener instance, so getPlayAgainCondition can hand
            // the next play-again index to it before that ad shows.
            playAgainController.setPlayAgainAdLifeListener(playAgainAdLifeListener);
            mAd.setRewardPlayAgainController(playAgainController);

            // Download progress callbacks only write logs.
            ad.setDownloadListener(new DownloadStatusListener());
            ad.setAdInteractionListener(mInteractionListener);
        }

        /**
         * Shows the stored ad at most once, because mAd is cleared right after showRewardVideoAd.
         */
        public void showAd() {
            if (mAd == null) {
                TToast.show(mActivity, "当前广告未加载好，请先点击加载广告");
                return;
            }
            TTRewardVideoAd ad = mAd;
            ad.showRewardVideoAd(mActivity);
            // Clearing mAd makes a second showAd without a new load show the not-loaded toast, and
            // lets handleAd accept the next ad.
            mAd = null;
        }
    }

    /**
     * 再看一个的交互控制器。
     */
    private static class PlayAgainController implements TTRewardVideoAd.RewardAdPlayAgainController {

        /**
         * Set by handleAd; while null, the play-again index is not forwarded.
         */
        private PlayAgainAdLifeListener mPlayAgainAdLifeListener;

        public void setPlayAgainAdLifeListener(PlayAgainAdLifeListener playAgainAdLifeListener) {
            this.mPlayAgainAdLifeListener = playAgainAdLifeListener;
        }

        private String playAgainRewardName = "金币";
        private int playAgainRewardCount = 188;

        /**
         * Always allows another ad. The amount goes into the Bundle as text, so the default count
         * becomes "188". The index is stored on the listener before callback.onConditionReturn, so
         * the next onAdShow logs that index.
         */
        @Override
        public void getPlayAgainCondition(int index, TTRewardVideoAd.RewardAdPlayAgainController.Callback callback) {
            /** 此广告位子广告是否允许再看一次 */
            boolean isAllowPlayAgain = true;
            /** 设置此广告位子广告需要向用户展示的奖励名和奖励个数。*/
            Bundle msg = new Bundle();
            msg.putBoolean("play_again_allow", isAllowPlayAgain);
            msg.putString("play_again_reward_name", playAgainRewardName);
            msg.putString("play_again_reward_amount", String.valueOf(playAgainRewardCount));
            if (mPlayAgainAdLifeListener != null) {
                mPlayAgainAdLifeListener.setNextPlayAgainCount(index);
            }
            callback.onConditionReturn(msg);
        }

        public String getPlayAgainRewardName() {
            return playAgainRewardName;
        }

        public void setPlayAgainRewardName(String playAgainRewardName) {
            this.playAgainRewardName = playAgainRewardName;
        }

        public int getPlayAgainRewardCount() {
            return playAgainRewardCount;
        }

        public void setPlayAgainRewardCount(int playAgainRewardCount) {
            this.playAgainRewardCount = playAgainRewardCount;
        }
    }

    /**
     * 再看一个广告的生命周期监听。
     */
    private static class PlayAgainAdLifeListener implements TTRewardVideoAd.RewardAdInteractionListener {

        /**
         * A weak reference does not keep the activity reachable while the SDK holds this listener;
         * each callback checks get() before using it.
         */
        private final WeakReference<Context> mContextRef;

        public PlayAgainAdLifeListener(Context context) {
            this.mContextRef = new WeakReference<>(context);
        }

        /**
         * mNowPlayAgainCount is set from mNextPlayAgainCount at onAdShow. For example, a
         * controller call with index 2 followed by a show makes every later log line report 2.
         */
        private int mNowPlayAgainCount = 0;
        private int mNextPlayAgainCount = 1;

        @Override
        public void onAdShow() {
            mNowPlayAgainCount = mNextPlayAgainCount;
            Log.d(TAG, "Callback --> 第 " + mNowPlayAgainCount + " 次再看 rewardPlayAgain show");
        }

        @Override
        public void onAdVideoBarClick() {
            Log.d(TAG, "Callback --> 第 " + mNowPlayAgainCount + " 次再看 rewardPlayAgain bar click");
        }

        @Override
        public void onAdClose() {

        }

        /**
         * An invalid reward returns with nothing sent. A valid reward of any type sends a
         * watch-ads event through the activity and shows a confirmation toast; type 0 only adds a
         * log line.
         */
        @Override
        public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
            // 再看广告奖励回调
            RewardBundleModel rewardBundleModel = new RewardBundleModel(extraInfo);

            Log.e(TAG, "Callback --> 第 " + mNowPlayAgainCount + " 次再看 rewardPlayAgain has onRewardArrived " +
                    "\n奖励是否有效：" + isRewardValid + "" +
                    "\n奖励类型：" + rewardType + "" +
                    "\n奖励名称：" + rewardBundleModel.getRewardName() + "" +
                    "\n奖励数量：" + rewardBundleModel.getRewardAmount() + "" +
                    "\n建议奖励百分比：" + rewardBundleModel.getRewardPropose());
            if (!isRewardValid) {
                return;
            }
            if (rewardType == 0) {
                Log.d(TAG, "再看一个普通奖励发放，" + "name:" + rewardBundleModel.getRewardName() + "\n"
                        + "amount:" + rewardBundleModel.getRewardAmount());
            }
            if (mContextRef.get() != null) {
                Context context = mContextRef.get();
                // The check is against Activity, while the call casts to RewardVideoActivity, the
                // only activity that creates this listener in the code shown.
                if (context instanceof Activity) {
                    ((RewardVideoActivity) context).sendWatchAdsEvent(rewardBundleModel);
                    TToast.show(context, "watchAdsEvent is sent");
                }
            }
        }

        @Override
        public void onVideoComplete() {
            Log.d(TAG, "Callback --> 第 " + mNowPlayAgainCount + " 次再看 rewardPlayAgain complete");
        }

        @Override
        public void onVideoError() {
            Log.e(TAG, "Callback --> 第 " + mNowPlayAgainCount + " 次再看 rewardPlayAgain error");
            // Passes the weak reference to AppUtil.INSTANCE.activityBackFromContextRef instead of
            // touching the activity directly.
            AppUtil.INSTANCE.activityBackFromContextRef(this.mContextRef);
        }

        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
        }

        @Override
        public void onSkippedVideo() {
            Log.e(TAG, "Callback --> 第 " + mNowPlayAgainCount + " 次再看 rewardPlayAgain has onSkippedVideo");
        }

        /**
         * Called by PlayAgainController with the SDK's index; it only affects the numbering in the
         * logs.
         */
        public void setNextPlayAgainCount(int index) {
            mNextPlayAgainCount = index;
        }
    }

    /**
     * Lifecycle listener for the first ad. Close triggers back navigation, completion finishes the
     * activity, and a valid reward sends the task event.
     */
    private static class AdLifeListener implements TTRewardVideoAd.RewardAdInteractionListener {

        private final WeakReference<Context> mContextRef;

        public AdLifeListener(Context context) {
            this.mContextRef = new WeakReference<>(context);
        }

        @Override
        public void onAdShow() {
            Log.d(TAG, "Callback --> rewardVideoAd show");
        }

        @Override
        public void onAdVideoBarClick() {
            Log.d(TAG, "Callback --> rewardVideoAd bar click");
        }

        @Override
        public void onAdClose() {
            // Leaves the screen through back navigation, but only while the weak reference still
            // yields the activity.
            Log.d(TAG, "Callback --> rewardVideoAd close");
            if (mContextRef.get() != null) {
                Context context = mContextRef.get();
                if (context instanceof Activity) {
                    ((Activity) context).onBackPressed();
                }
            }
        }

        @Override
        public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
            // 奖励回调
            RewardBundleModel rewardBundleModel = new RewardBundleModel(extraInfo);

            Log.e(TAG, "Callback --> rewardVideoAd has onRewardArrived " +
                    "\n奖励是否有效：" + isRewardValid + "" +
                    "\n奖励类型：" + rewardType + "" +
                    "\n奖励名称：" + rewardBundleModel.getRewardName() + "" +
                    "\n奖励数量：" + rewardBundleModel.getRewardAmount() + "" +
                    "\n建议奖励百分比：" + rewardBundleModel.getRewardPropose());

            // An invalid reward logs the server error code and message from the bundle, and no
            // event is sent.
            if (!isRewardValid) {
                Log.d(TAG, "发送奖励失败 code：" + rewardBundleModel.getServerErrorCode() + "\n"
                                + " msg：" + rewardBundleModel.getServerErrorMsg());
                return;
            }

            if (rewardType == 0) {
                Log.d(TAG, "普通奖励发放，" + "name:" + rewardBundleModel.getRewardName() + "\n"
                        + "amount:" + rewardBundleModel.getRewardAmount());
            }
            // Every valid reward sends the event whatever its type; rewardType 0 only adds a log
            // line.
            if (mContextRef.get() != null) {
                Context context = mContextRef.get();
                if (context instanceof Activity) {
                    ((RewardVideoActivity) context).sendWatchAdsEvent(rewardBundleModel);

                }
            }
        }

        @Override
        public void onVideoComplete() {
            // Finishing with a transition on completion ends the activity even if the user never
            // closes the ad.
            Log.d(TAG, "Callback --> rewardVideoAd complete");
            if (mContextRef.get() != null) {
                Context context = mContextRef.get();
                if (context instanceof Activity) {
                    ((RewardVideoActivity) context).finishAfterTransition();
                }
            }
        }

        @Override
        public void onVideoError() {
            Log.e(TAG, "Callback --> rewardVideoAd error");
            // Same hand-off of the weak reference as the play-again listener's error path.
            AppUtil.INSTANCE.activityBackFromContextRef(this.mContextRef);
        }

        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
        }


        @Override
        public void onSkippedVideo() {
            Log.e(TAG, "Callback --> rewardVideoAd has onSkippedVideo");
        }

    }

    /**
     * Logs each download state under the "DML" tag and does nothing on idle.
     */
    private static class DownloadStatusListener implements TTAppDownloadListener {
        @Override
        public void onIdle() {
        }

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d("DML", "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d("DML", "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);

        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            Log.d("DML", "onDownloadFailed==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);

        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            Log.d("DML", "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);

        }

        @Override
        public void onInstalled(String fileName, String appName) {
            Log.d("DML", "onInstalled==" + ",fileName=" + fileName + ",appName=" + appName);

        }
    }

    /**
     * Order matters. getExtraInfo must run before loadAd because it sets mVerticalCodeId and the
     * reward name and count used in the AdSlot. mTTAdNative must exist before loadAd calls it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity_reward_video);

        getExtraInfo();
        initViews();
        // The manager comes from the shared holder. Permissions are requested before the loader is
        // built with the application context.
        TTAdManager ttAdManager = CsjAdHolder.INSTANCE.get();
        ttAdManager.requestPermissionIfNecessary(this);
        // 创建 TTAdNative
        mTTAdNative = ttAdManager.createAdNative(getApplicationContext());

        loadAd(mVerticalCodeId);
    }

    @Override
    public void onClick(View v) {
        // Manual controls load either slot, show the stored ad, or finish the screen.
        switch (v.getId()) {
            case R.id.btn_reward_load:
                loadAd(mHorizontalCodeId);
                break;
            case R.id.btn_reward_load_vertical:
                loadAd(mVerticalCodeId);
                break;
            case R.id.btn_reward_show:
                showAd();
                break;
            case R.id.btn_arv_back:
                finish();
                break;
        }
    }

    /**
     * 加载广告
     *
     * @param codeId 广告代码位 ID
     */
    private void loadAd(String codeId) {

        // Each request carries the task's reward name and count. A new AdLoadListener replaces
        // mAdLoadListener, so showAd always targets the latest request's listener.
        String ecpmRewardName = taskRewardName;
        int ecpmRewardCount = taskRewardCount;

        // 创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setAdLoadType(TTAdLoadType.LOAD)
                .setRewardAmount(ecpmRewardCount)//奖励的数量
                .setUserData(getUserData())
                .setRewardName(ecpmRewardName)
                .build();
        // 请求广告
        mAdLoadListener = new AdLoadListener(this);
        mTTAdNative.loadRewardVideoAd(adSlot, mAdLoadListener);
    }

    /**
     * Builds a one-element JSON array, giving [{"name":"auth_reward_gold","value":"3000"}]. A
     * JSONException is rethrown unchecked.
     */
    private String getUserData() {
        JSONArray jsonArray = new JSONArray();
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", "auth_reward_gold");
            obj.put("value", "3000");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        jsonArray.put(obj);

        return jsonArray.toString();
    }
    /**
     * Null until the first loadAd; showAd returns silently while it is null.
     */
    private AdLoadListener mAdLoadListener;

    /**
     * 显示广告
     */
    private void showAd() {
        if (mAdLoadListener == null) {
            return;
        }
        mAdLoadListener.showAd();
    }

    /**
     * AdLoadListener.onError reads and switches this value to choose the fallback slot;
     * getAdsTaskInfo reads it to pick the slot id.
     */
    public int getCurrAdLoadScreenType() {
        return currAdLoadScreenType;
    }

    public void setCurrAdLoadScreenType(int currAdLoadScreenType) {
        this.currAdLoadScreenType = currAdLoadScreenType;
    }

    /**
     * Returns null when DiscuzAPI has no user info, so sendWatchAdsEvent posts nothing. Otherwise
     * it fills the user ids, the fixed event and device fields, the stored task fields, the ad
     * info and the current time in milliseconds.
     */
    private TaskEvent createTaskEvent(RewardBundleModel rewardBundleModel) {
        ElretoUserInfo userInfo = DiscuzAPI.getElretoUserInfo();

        if (userInfo != null) {

            TaskEvent taskEvent = new TaskEvent();
            taskEvent.setCode(1);
            taskEvent.setUid(userInfo.getUid());
            taskEvent.setOpenId(userInfo.getOpenid());
            taskEvent.setEventType("watch_ads_event");
            taskEvent.setTaskType(taskType);
            taskEvent.setTaskId(taskId);
            taskEvent.setRelatedTaskId(relatedTaskId);
            if (relatedTaskType != null) {
                taskEvent.setRelatedTaskType(relatedTaskType);
            }

            // Text such as {"k":1} becomes the extra object. Text that fails to parse or is not an
            // object, such as [1], throws and is only logged, and the event is still built without
            // extra info.
            if (extraTaskInfo != null && !extraTaskInfo.isEmpty()) {
                try {
                    JsonObject extra = JsonParser.parseString(extraTaskInfo).getAsJsonObject();
                    taskEvent.setExtraTaskInfo(extra);
                } catch (Exception e) {
                    ElretoLog.INSTANCE.d(e.getMessage());
                }

            }

            taskEvent.setProgress(relatedTaskProgress);
            taskEvent.setIsProgressNode(isProgressNode);
            taskEvent.setIsSeries(isSeries);
            taskEvent.setDeviceType("androidos");
            taskEvent.setDeviceId("oaid");

            taskEvent.setAdsTaskInfo(getAdsTaskInfo(rewardBundleModel));

            taskEvent.setClientTimeStamp(System.currentTimeMillis());

            return taskEvent;
        }
        return null;
    }

    /**
     * Platform, type and the 30 duration are fixed. The slot id follows currAdLoadScreenType,
     * vertical for 1001 and horizontal otherwise, and the bonus is set only when a reward model is
     * given.
     */
    private AdsTaskInfo getAdsTaskInfo(RewardBundleModel rewardBundleModel) {
        AdsTaskInfo adsTaskInfo = new AdsTaskInfo();
        adsTaskInfo.setAdsPlatform("cjsplatform");
        adsTaskInfo.setAdsType("rewardvideo");
        adsTaskInfo.setDuration(30);
        if (currAdLoadScreenType == 1001) {
            adsTaskInfo.setAdSlotId(mVerticalCodeId);
        } else {
            adsTaskInfo.setAdSlotId(mHorizontalCodeId);
        }

        if (rewardBundleModel != null) {
            adsTaskInfo.setBonus(rewardBundleModel.getRewardAmount());
        }
        return adsTaskInfo;
    }

    /**
     * 激励事件发放
     */
    private void sendWatchAdsEvent(RewardBundleModel rewardBundleModel) {
        // Any exception from building or serializing the event appears as a toast of its message
        // instead of propagating to the SDK callback.
        try {
            TaskEvent taskEvent = createTaskEvent(rewardBundleModel);
            if (taskEvent != null) {
                String jsonString = taskEvent.toJson();
                WatchAdsEvent watchAdsEvent = new WatchAdsEvent(true, jsonString);
                Bus bus = Bus.getInstance();
                bus.sendEvent(watchAdsEvent);
            }
        } catch (Exception e) {
            TToast.show(this, e.getMessage());
        }

    }

    /**
     * Registered with the WebView under the name "Android" in initWebView.
     */
    private WebAppInterface webapp;

    /**
     * Builds a WebView with JavaScript, DOM storage and database enabled, accepts first-party and
     * third-party cookies, and bypasses the cache. It then loads the task page, whose query ends
     * with the current time in milliseconds, so each load has a distinct URL.
     */
    private void initWebView() {
        webView = new WebView(this);
        webapp = new WebAppInterface();

        CookieManager instance = CookieManager.getInstance();
        // 启用cookies
        instance.setAcceptCookie(true);
        instance.setAcceptThirdPartyCookies(webView, true);

        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setDomStorageEnabled(true);  // 启用本地存储
        setting.setDatabaseEnabled(true);
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Page scripts can call the @JavascriptInterface methods of webapp through the global
        // object Android.
        webView.addJavascriptInterface(webapp, "Android");

        String url = "https://www.portal.example" +
                "/home.php?mod=task&do=apptask&mobile=2" +
                "&refreshtime=" + System.currentTimeMillis();
        webView.loadUrl(url);
    }

    /**
     * Not static, so its method can reach the outer activity's webView.
     */
    public class WebAppInterface {
        /** js调用该方法 给 Android 发送任务事件 */
        @JavascriptInterface
        public void sendTaskEventToJavaScript(String taskEventStr) {
            try {
                // The page function's return value is only printed to standard output.
                ValueCallback callback = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        System.out.println("JavaScript返回的结果: " + result);
                    }
                };
                // 以 JSON 字符串字面量传入，避免脚本注入
                String commandStr = "javascript:handleTaskEventFromAndroid(" + JSONObject.quote(taskEventStr) + ")";
                // JSONObject.quote escapes the input as a JSON string. For input a"b the script
                // becomes handleTaskEventFromAndroid("a\"b"), so the page receives exactly one
                // string argument.
                webView.evaluateJavascript(commandStr, callback);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Maps ad types 0 to 3 to labels that end with the type; any other value gets the unknown
     * label with the type appended.
     */
    private static String getAdType(int adType) {
        switch (adType) {
            case 0:
                return "普通激励视频，type=" + adType;
            case 1:
                return "Playable激励视频，type=" + adType;
            case 2:
                return "纯Playable，type=" + adType;
            case 3:
                return "直播流，type=" + adType;
            default:
                return "未知类型+type=" + adType;
        }
    }

    /**
     * Returns with every field at its default when there is no Intent, which leaves both slot ids
     * null. Otherwise the two putExtra calls write the resource slot ids into the Intent just
     * before reading them back, so the ids always come from resources.
     */
    private void getExtraInfo() {

        Intent intent = getIntent();
        if (intent == null) return;

        intent.putExtra("horizontal_rit", getResources().getString(R.string.reward_video_horizontal_code_id));
        intent.putExtra("vertical_rit", getResources().getString(R.string.reward_video_vertical_code_id));

        mHorizontalCodeId = intent.getStringExtra("horizontal_rit");
        mVerticalCodeId = intent.getStringExtra("vertical_rit");


        relatedTaskId = intent.getIntExtra("reward_video_related_task_id", 0);
        relatedTaskType = intent.getStringExtra("reward_video_related_task_type");
        relatedTaskProgress = intent.getIntExtra("related_task_progress", 0);
        isProgressNode = intent.getIntExtra("related_task_is_progress_node", 1);
        isSeries = intent.getIntExtra("related_task_is_series", 1);

        // Defaults when an extra is absent: task id 25, reward count 388, related ids and progress
        // 0, and both flags 1.
        taskId = intent.getIntExtra("reward_video_task_id", 25);
        taskRewardName = intent.getStringExtra("task_reward_name") != null ?
                intent.getStringExtra("task_reward_name") : "金币";
        taskRewardCount = intent.getIntExtra("task_reward_count", 388);
        // The ternary yields the extra when present and null otherwise, the same as getStringExtra
        // alone.
        extraTaskInfo = intent.getStringExtra("extra_task_info") != null ?
                intent.getStringExtra("extra_task_info") : null;

        String taskType = intent.getStringExtra("reward_video_task_type");

        // Both a null and an empty task type fall back to "watch_videoad".
        if (taskType != null && !taskType.isEmpty()) {
            this.taskType = taskType;
        } else {
            this.taskType = "watch_videoad";
        }
    }

    /**
     * Shows the loading animation at start and routes all four buttons to this activity's onClick.
     */
    private void initViews() {
        loadingImageView = findViewById(R.id.reward_videoad_loading);
        loadingImageView.setVisibility(View.VISIBLE);

        Button loadAdHorizontalBtn = findViewById(R.id.btn_reward_load);
        Button loadAdVerticalBtn = findViewById(R.id.btn_reward_load_vertical);
        Button showAdBtn = findViewById(R.id.btn_reward_show);
        Button arvBackBtn = findViewById(R.id.btn_arv_back);

        // 水平样式的广告位按钮
        loadAdHorizontalBtn.setOnClickListener(this);
        loadAdVerticalBtn.setOnClickListener(this);
        showAdBtn.setOnClickListener(this);
        arvBackBtn.setOnClickListener(this);
    }
}
