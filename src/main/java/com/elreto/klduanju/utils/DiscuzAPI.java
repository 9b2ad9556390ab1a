/*
 * Wraps the forum server's HTTP endpoints: three kinds of login, credit refresh, the app update
 * check, invitation request and confirmation, the invite link, logout, favourites, personal
 * threads, forum listings, sort options and keyword search. Every request goes through one shared
 * OkHttpClient with a cookie jar, so cookies set by a login reply are sent on later calls. The
 * three login methods run on AsyncTask and report on the main thread. The other network methods
 * use enqueue and report on OkHttp worker threads, posting any dialog through
 * CommonThread.runOnUiThread. Raw-string Callback methods are wrapped by ForumCallback adapters
 * that parse the code/result JSON, and save/get/clear helpers keep user info and WeChat data in
 * SecurePreferences.
 */
package com.elreto.klduanju.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.webkit.CookieManager;

import com.elreto.klduanju.App;
import com.elreto.klduanju.bus.Bus;
import com.elreto.klduanju.bus.event.UserInfoUpdateEvent;
import com.elreto.klduanju.forum.model.ForumCallback;
import com.elreto.klduanju.forum.model.ForumError;
import com.elreto.klduanju.forum.model.ForumFavorInfo;
import com.elreto.klduanju.forum.model.ForumThreadInfo;
import com.elreto.klduanju.login.model.ElretoUserInfo;
import com.elreto.klduanju.login.model.InviteInfo;
import com.elreto.klduanju.views.ActionGuideDialog;
import com.elreto.klduanju.views.CustomDialog;
import com.elreto.klduanju.views.InfoTipDialog;
import com.elreto.klduanju.views.InvitationConfirmDialog;
import com.elreto.klduanju.wxapi.model.WXAccessTokenBean;
import com.elreto.klduanju.wxapi.model.WXUserInfoBean;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 论坛登录或获取信息接口封装,全局调用，user登录后保存cookie,异步方式请求Discuz接口进行登录
 */
public class DiscuzAPI {

    /**
     * Log tag used by every android.util.Log call in this class; the ElretoLog calls in the search
     * method also pass it as their first argument.
     */
    private static final String TAG = "DiscuzAPI";

    // 创建一个本地持久化的CookieJar
    static CookieJar cookieJar = new PersistentCookieJar(App.instance.getApplicationContext());

    /**
     * Single client shared by every method here. The cookieJar above stores cookies from replies
     * and attaches them to later requests, which is how a login's session reaches the credit,
     * invite and forum calls. Each request also passes through the ServerOverride interceptor.
     * Sharing one instance also means all calls share its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient()
            .newBuilder()
            .cookieJar(cookieJar) // 启用 cookie 存储
            .addInterceptor(new ServerOverride())
            .build();

    /**
     * Hands out the shared instance so other code can make requests that carry the cookies held in
     * cookieJar; a separately built client would not have this jar or the interceptor.
     */
    public static OkHttpClient getCurrOkHttpClient(){
        return client;
    }

    /**
     * Returns the jar itself, not a copy, so any cookie a caller adds or removes through it
     * affects every later request made with client.
     */
    public static CookieJar getCurrCookieJar(){
        return cookieJar;
    }

    /**
     * Result channel for the raw-string methods. For login, wechatLogin and wechatLoginOrCreate
     * these methods run on the main thread through AsyncTask; for every enqueue-based method they
     * run on an OkHttp worker thread, so an implementation that touches views must post that work
     * to the main thread itself.
     */
    public interface Callback {
        void onSuccess(String result);
        void onFailure(String error);
    }

    /**
     * 调用Discuz接口进行登录,用户名密码方式,异步后台线程请求并保存用户cookie，调用者通过callback获取返回的登录结果
     * @param username
     * @param password
     * @param callback
     */
    public static void login(String username, String password, Callback callback) {
        // 通过 AsyncTask 在后台执行 HTTP 请求，避免阻塞主线程
        FormBody formBody = new FormBody.Builder()
                .add("action", "user_login")
                .add("username", username)
                .add("password", password)
                .build();
        // The request object is built on the calling thread and only executed later inside
        // doInBackground; the form carries the action name user_login and the given credentials to
        // the plugin endpoint.
        Request request = new Request.Builder()
                .url("https://www.forum-host.example/source/plugin/elreto/elreto_wechat.php")
                .post(formBody)
                .build();
        // doInBackground runs the blocking execute() off the main thread, and onPostExecute runs
        // on the main thread with its return value, so both callback methods here are called on
        // the main thread. AsyncTask expects execute() to be called from the main thread.
        new AsyncTask<Void, Void, String>() {
          @Override
          protected String doInBackground(Void... voids) {
            // try-with-resources closes the response once the body has been read. execute() throws
            // IOException only for transport problems; an HTTP error status still arrives here as
            // a Response with isSuccessful() false.
            try (Response response = client.newCall(request).execute()) {
              // Cookies are copied into the WebView store only for a 2xx reply. An error reply's
              // body is still returned so onPostExecute can read its status field and pass the
              // text to onFailure.
              if (response.isSuccessful()) {
                  Log.d(TAG, "Response success with code = " + response.code() + ";message = " + response.message());
                  //保存bluewave用户cookie
                  DiscuzAPI.saveElretoCookie(response);
                  // string() reads the whole body into memory and consumes it, so it can be read
                  // only once; it must happen before the try block closes the response.
                  return response.body().string();
              } else {
                  Log.d(TAG, "Response failed with code = " + response.code() + ";message = " + response.message());
                  return response.body().string();
              }
            } catch (IOException e) {
                // The exception text becomes the result. It is not JSON, so the parse in
                // onPostExecute throws and the caller gets onFailure with an "Exception = "
                // prefix; a null message goes to the empty-result branch instead.
                return e.getMessage();
            }
          }
          @Override
          protected void onPostExecute(String result) {
            // Null and the empty string both skip parsing and end in the final onFailure branch
            // with a fixed message.
            if (result != null && !result.isEmpty()) {
                try{
                    // A body that is not JSON, a root that is not an object, or a missing status
                    // field all throw here (get returns null, so getAsString fails) and land in
                    // the catch. Example: {"status":"success","uid":5} calls onSuccess with that
                    // whole string; {"status":"fail"} calls onFailure with it.
                    JsonObject jsonResponse = JsonParser.parseString(result).getAsJsonObject();
                    String status = jsonResponse.get("status").getAsString();
                    // Only the exact lowercase text success counts. Any other status goes to
                    // onFailure with the raw body, whatever the HTTP status was.
                    if (status.equals("success")) {
                        // 通知调用者可读取登录结果;成功（忽视message）
                        callback.onSuccess(result);
                    }else{
                        // 通知调用者可读取登录结果;失败（忽视message）
                        callback.onFailure(result);
                    }
                }catch (Exception exception){
                    //登录失败,通知调用者可读取登录结果
                    callback.onFailure("Exception = " + exception.getMessage());
                }
            } else {
                //登录失败,通知调用者可读取登录结果
                callback.onFailure("result is null or empty");
            }
          }
        }.execute();
    }

    /**
     * 调用Discuz接口进行微信登录,异步后台线程请求并保存用户cookie，调用者通过callback获取返回的登录结果
     * @param unionId
     * @param openId
     * @param callback
     */
    public static void wechatLogin(String unionId, String openId, Callback callback) {
        // 通过 AsyncTask 在后台执行 HTTP 请求，避免阻塞主线程
        FormBody formBody = new FormBody.Builder()
                .add("action", "wechat_user_login")
                .add("unionid", unionId)
                .add("openid", openId)
                .add("nickname", "DemoUser")
                .build();
        // Same flow as login; only the action and fields differ. The nickname field is always the
        // fixed text DemoUser, not a value from the caller.
        Request request = new Request.Builder()
                .url("https://www.forum-host.example/source/plugin/elreto/elreto_wechat.php")
                .post(formBody)
                .build();
        // As in login, the blocking call runs in doInBackground and the callback is invoked from
        // onPostExecute on the main thread.
        new AsyncTask<Void, Void, String>() {
          @Override
          protected String doInBackground(Void... voids) {
            // The response is closed when this block ends; a transport error goes to the catch and
            // its message is returned in place of a body.
            try (Response response = client.newCall(request).execute()) {
              // Cookies are stored only on 2xx, but the body is returned in both branches so the
              // status check below decides success.
              if (response.isSuccessful()) {
                  Log.d(TAG, "Response success with code = " + response.code() + ";message = " + response.message());
                  //保存bluewave用户cookie
                  DiscuzAPI.saveElretoCookie(response);
                  return response.body().string();
              } else {
                  Log.d(TAG, "Response failed with code = " + response.code() + ";message = " + response.message());
                  return response.body().string();
              }
            } catch (IOException e) {
                // A non-null message is not JSON, so it reaches the caller as onFailure with the
                // "Exception = " prefix; a null message gives the empty-result failure.
                return e.getMessage();
            }
          }
          @Override
          protected void onPostExecute(String result) {
              // Empty or null results never reach the parser.
              if (result != null && !result.isEmpty()) {
                  try{
                      JsonObject jsonResponse = JsonParser.parseString(result).getAsJsonObject();
                      // A missing status field makes getAsString throw, which is reported as
                      // onFailure, not as a crash.
                      String status = jsonResponse.get("status").getAsString();
                      if (status.equals("success")) {
                          // 通知调用者可读取登录结果;成功（忽视message）
                          callback.onSuccess(result);
                      }else{
                          // 通知调用者可读取登录结果;失败（忽视message）
                          callback.onFailure(result);
                      }
                  }catch (Exception exception){
                      //登录失败,通知调用者可读取登录结果
                      callback.onFailure("Exception = " + exception.getMessage());                }}
              else {
                  //登录失败,通知调用者可读取登录结果
                  callback.onFailure("result is null or empty");
              }
          }
        }.execute();
    }

    /**
     * 调用Discuz接口进行微信登录或注册,参数为微信登录开放平台返回的code和应用appId
     *  code:微信登录开放平台返回的登录临时票据
     *  appId:微信app在开放平台申请的应用ID
     * @param code
     * @param appId
     * @param callback
     */
    public static void wechatLoginOrCreate(String code, String appId, Callback callback) {
        // 通过 AsyncTask 在后台执行 HTTP 请求，避免阻塞主线程
        FormBody formBody = new FormBody.Builder()
                .add("action", "wechat_user_login_or_create")
                .add("code", code)
                .add("appid", appId)
                .build();
        // Posts the WeChat temporary code and app id. On a success status this method also stores
        // the returned user info and WeChat token before notifying the caller, so a caller's
        // onSuccess can already read them through getElretoUserInfo and getWechatTokenInfo.
        Request request = new Request.Builder()
                .url("https://www.forum-host.example/source/plugin/elreto/elreto_wechat.php")
                .post(formBody)
                .build();
        // Runs on AsyncTask, so the storage writes and the callback below all happen on the main
        // thread.
        new AsyncTask<Void, Void, String>() {
          @Override
          protected String doInBackground(Void... voids) {
            // Transport errors fall to the catch; HTTP error replies still return their body for
            // the status check.
            try (Response response = client.newCall(request).execute()) {
              // Set-Cookie headers are copied into the WebView store only for a 2xx reply.
              if (response.isSuccessful()) {
                  Log.d(TAG, "Response success with code = " + response.code() + ";message = " + response.message());
                  //保存bluewave用户cookie
                  DiscuzAPI.saveElretoCookie(response);
                  return response.body().string();
              } else {
                  Log.d(TAG, "Response failed with code = " + response.code() + ";message = " + response.message());
                  return response.body().string();
              }
            } catch (IOException e) {
                // A non-null message fails the JSON parse and ends as onFailure with the
                // "Exception = " prefix.
                return e.getMessage();
            }
          }
          @Override
          protected void onPostExecute(String result) {
              // Null or empty results skip parsing and report a fixed failure text.
              if (result != null && !result.isEmpty()) {
                  try{
                      // The root must be a JSON object with a status field; anything else throws
                      // into the catch.
                      JsonObject jsonResponse = JsonParser.parseString(result).getAsJsonObject();
                      String status = jsonResponse.get("status").getAsString();
                      // On success both elreto_userinfo and wechat_token_info must be JSON strings
                      // holding serialized JSON, not nested objects, because getAsString throws on
                      // an object; either problem sends the caller to onFailure even though the
                      // server said success.
                      if (status.equals("success")) {
                          //保存登录成功返回的用户信息
                          String elretoUserinfo = jsonResponse.get("elreto_userinfo").getAsString();
                          // saveElretoUserInfo catches its own parse errors and returns null, so a
                          // malformed user-info string does not stop the flow. It runs before the
                          // token lookup, so if wechat_token_info is missing the user info is
                          // already stored when onFailure fires.
                          saveElretoUserInfo(elretoUserinfo);
                          String wechatTokenInfo = jsonResponse.get("wechat_token_info").getAsString();
                          // Whether the token is actually stored depends on the errcode rule in
                          // saveWechatTokenInfo; its return value is not checked, so a token that
                          // is not stored is not reported to the caller.
                          saveWechatTokenInfo(wechatTokenInfo);
                          // 通知调用者可读取登录结果;成功（忽视message）
                          callback.onSuccess(result);
                      }else{
                          // 通知调用者可读取登录结果;失败（忽视message）
                          callback.onFailure(result);
                      }
                  }catch (Exception exception){
                      //登录失败,通知调用者可读取登录结果
                      callback.onFailure("Exception = " + exception.getMessage());
                  }
              } else {
                  //登录失败,通知调用者可读取登录结果
                  callback.onFailure("result is null or empty");
              }
          }
        }.execute();
    }

    //查询个人可用现金/代币信息;
    public static void refreshUserCredits(int uid) {
        // Takes no callback: the only outputs are the stored user info and a UserInfoUpdateEvent
        // on the bus, and both happen only when the counts change.
        FormBody formBody = new FormBody.Builder()
                .add("action", "elreto_get_user_credits")
                .add("uid", String.valueOf(uid))
                .build();
        // Sent with enqueue, so the handlers below run on an OkHttp worker thread, and the storage
        // write and bus event are made from that thread.
        Request request = new Request.Builder()
                .url("https://www.forum-host.example/source/plugin/elreto/elreto_wechat.php")
                .post(formBody)
                .build();

        // 发送异步请求
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 请求失败处理
                SecurePreferences.saveJsonStr("test_failure", e.getMessage());
                // A transport failure changes no stored user info and sends no event.
                Log.d(TAG, "getUserCredits error with e =" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply is only logged and its response closed; stored user info is left
                // unchanged.
                if (response.isSuccessful()) {
                    if (response.body() != null){
                        // 获取响应体字符串
                        String jsonResponse = response.body().string();
                        try {
                            SecurePreferences.saveJsonStr("test_response", jsonResponse);
                            // The reply must be a JSON object with an integer code. Only code 1
                            // does anything; any other code leaves storage and the bus alone, and
                            // any parse error is caught below.
                            JsonObject jsonObject = JsonParser.parseString(jsonResponse).getAsJsonObject();
                            int code = jsonObject.get("code").getAsInt();
                            if (code == 1){
                                jsonObject.get("uid").getAsInt();
                                // Both counts are required integers when code is 1; if either is
                                // missing, get returns null, the call throws into the catch, and
                                // nothing is stored.
                                int extcreditCashCount = jsonObject.get("extcredit_cash_count").getAsInt();
                                int extcreditCoinCount = jsonObject.get("extcredit_coin_count").getAsInt();
                                // Reads the current user from storage. With no stored user (null)
                                // the new counts are dropped and no event is sent, so this only
                                // updates a user who is already saved.
                                ElretoUserInfo elretoUserInfo = getElretoUserInfo();
                                if(elretoUserInfo != null){
                                    // Comparing both counts avoids a write and an event when
                                    // nothing changed. Example: stored cash 10 and coin 5, reply
                                    // cash 10 and coin 7; coin differs, so both setters run, the
                                    // object is saved, and the event is built as (true, uid, 7,
                                    // 10), coin before cash.
                                    if (elretoUserInfo.getExcreditCashCount() == extcreditCashCount && elretoUserInfo.getExcreditCoinCount() == extcreditCoinCount){
                                        Log.d(TAG, "refreshUserCredits result: cash and coin count is unchanged");
                                    }else{
                                        // The updated object is written straight with saveJsonStr
                                        // under the same key that saveElretoUserInfo uses.
                                        elretoUserInfo.setExcreditCashCount(extcreditCashCount);
                                        elretoUserInfo.setExcreditCoinCount(extcreditCoinCount);

                                        //更新并保存新的用户信息
                                        SecurePreferences.saveJsonStr("elreto_userinfo", elretoUserInfo.toJson());
                                        //发布事件通知用户信息更新
                                        Bus.getInstance().sendEvent(new UserInfoUpdateEvent(true, uid, extcreditCoinCount, extcreditCashCount));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // JSON 解析错误处理
                            Log.e(TAG, "refreshUserCredits exception =" + e.getMessage());
                            SecurePreferences.saveJsonStr("test_exception", e.getMessage());
                        }
                    }
                } else {
                    // 请求失败处理
                    Log.d(TAG, "refreshUserCredits failed with response =" +  response.message());
                    response.close();
                }
            }
        });
    }

    /**
     * 检查新版本app
     * 请求成功的回调通知回调接口或弹出自动更新app对话框
     * 该方法会弹出文字提示对话框
     * @param context
     * @param currAppVersion
     * @param callback
     */
    public static void checkNewAppVersion(Context context, String currAppVersion, Boolean showUpdateDialog, Boolean showAlreadyLatestDialog, Callback callback) {
        // 创建请求参数
        FormBody formBody = new FormBody.Builder()
                .add("action", "check_new_app")
                .add("app_version", currAppVersion)
                .add("device_os_type", "android")
                .build();

        // 发起网络请求
        Request request = new Request.Builder().url("https://www.forum-host.example/source/plugin/elreto/app_manager.php").post(formBody).build();
        // With showUpdateDialog false, the callback gets onSuccess for any reply whose code parses
        // and no dialog is shown. With it true, the callback gets onSuccess once, then code 1
        // opens the update prompt and code 0 may open the up-to-date tip.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Callback may be null, so every use of it is guarded; this failure path runs on
                // an OkHttp worker thread.
                if(callback != null){
                    callback.onFailure(e.getMessage());
                }
                // 请求失败处理
                Log.d(TAG, "checkNewAppVersion error with e =" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 2xx reply is parsed; other statuses go to the else branch, which reports
                // the status message and closes the response.
                if (response.isSuccessful()) {
                    if(response.body() != null){
                        // 解析响应数据
                        String jsonResponse = response.body().string();
                        try {
                            // The root must be an object with an integer code; if not, the
                            // exception is only logged and the callback is not told anything.
                            JsonObject jsonObject = JsonParser.parseString(jsonResponse).getAsJsonObject();
                            int code = jsonObject.get("code").getAsInt();
                            // The reply is cached under check_new_app only when a newer version
                            // exists and secure storage has been set up; isInited keeps the write
                            // from reaching SecurePreferences before it is ready.
                            if (code == 1 && SecurePreferences.isInited()){
                                SecurePreferences.saveJsonStr("check_new_app", jsonResponse);
                            }

                            //通知调用者请求成功
                            if (callback != null && !Boolean.TRUE.equals(showUpdateDialog)) {
                                callback.onSuccess(jsonResponse);
                            }

                            if (showUpdateDialog){
                                if (callback != null) {
                                    callback.onSuccess(jsonResponse);
                                }
                                // Code 1 means a newer version; code 0 means the current one is
                                // latest; any other code shows nothing in this branch.
                                if (code == 1){//有新app版本
                                    jsonObject.get("version").getAsString();
                                    jsonObject.get("downloadUrl").getAsString();
                                    // versionDesc is required for the prompt text; without it the
                                    // call throws, the exception is logged, and no dialog appears,
                                    // although the callback has already had onSuccess.
                                    String versionDesc = jsonObject.get("versionDesc").getAsString();
                                    Gson gson = new Gson();
                                    // The whole reply is mapped onto AppUpdateResponse, which is
                                    // handed to the download helper if the user agrees.
                                    AppUpdateResponse updateInfo = gson.fromJson(jsonResponse, AppUpdateResponse.class);

                                    // The dialog's texts are prepared here on the worker thread;
                                    // only the dialog itself is created on the main thread.
                                    CustomDialog.CustomItem customItem = new CustomDialog.CustomItem();
                                    customItem.setTitle("新版本提示");
                                    customItem.setDetailText(versionDesc);
                                    customItem.setCancelTitle("暂不升级");
                                    customItem.setEnsureTitle("立即升级");

                                    // Dialogs must be created and shown on the main thread, and
                                    // this handler runs on an OkHttp worker thread, so the work is
                                    // posted. The context must be able to host a dialog, which on
                                    // Android normally means an Activity.
                                    CommonThread.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //新版本提示对话框
                                            CustomDialog newAppDialog = new CustomDialog(context, customItem, Gravity.CENTER, null);
                                            //取消按钮回调
                                            newAppDialog.setDisagreeListener(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Choosing not to upgrade only dismisses the dialog;
                                                    // nothing is stored, so the same prompt can appear
                                                    // on the next check.
                                                    newAppDialog.dismiss();
                                                }
                                            });
                                            //确定按钮回调
                                            newAppDialog.setAgreeListener(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The download starts only on API level 26 (Android
                                                    // O) or newer; on older devices tapping the agree
                                                    // button starts nothing.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                        // 调用封装方法进行下载
                                                        AppUpdateHelper updateHelper = new AppUpdateHelper(context);
                                                        updateHelper.startDownload(updateInfo);
                                                    }
                                                }
                                            });
                                            newAppDialog.show();
                                        }
                                    });
                                }else if(code == 0){//app已经是最新版本
                                    // A runnable is posted even when showAlreadyLatestDialog is
                                    // false; the flag is checked only once it runs on the main
                                    // thread.
                                    CommonThread.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (showAlreadyLatestDialog){
                                                //显示已经是最新版本提示
                                                InfoTipDialog infoTipDialog = new InfoTipDialog(context, "当前版本V" + currAppVersion + "为最新版本", 3, Gravity.CENTER);
                                                infoTipDialog.show();
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            // JSON 解析错误处理
                            Log.e(TAG, "checkNewAppVersion exception =" + e.getMessage());
                        }
                    }
                } else {
                    //网络请求失败通知回调
                    if (callback != null) {
                        // A non-2xx status reaches the caller as onFailure with the HTTP status
                        // message, not the body.
                        callback.onFailure(response.message());
                    }
                    // 请求失败处理
                    Log.d(TAG, "checkNewAppVersion failed with response =" +  response.message());
                    // The response is closed here because this branch never reads its body.
                    response.close();
                }
            }
        });
    }

    /**
     * 调用Discuz接口进行圈子邀请请求
     * 请求成功的回调通知回调接口或弹出圈子邀请确认对话框
     * @param context
     * @param inviteInfo
     * @param callback
     */
    public static void sendInvitationRequest(Context context, InviteInfo inviteInfo, Callback callback) {
        // 创建接口请求地址
        HttpUrl httpUrl = HttpUrl.parse("https://www.forum-host.example/home.php?mod=invite&elreto_app=1");
        // Adds the inviter uid as u, the invite code as c, the invitee uid and the token to a base
        // URL that already carries mod=invite and elreto_app=1; HttpUrl percent-encodes each
        // value. requireNonNull only guards parse, which returns null for a malformed URL.
        HttpUrl url = Objects.requireNonNull(httpUrl).newBuilder()
                .addQueryParameter("u", "" + inviteInfo.getInviterUid())
                .addQueryParameter("c", inviteInfo.getInviteCode())
                .addQueryParameter("invitee_uid", "" + inviteInfo.getInviteeUid())
                .addQueryParameter("token", inviteInfo.getToken())
                .build();

        // 发起网络请求
        Request request = new Request.Builder().url(url).get().build();
        // The server code picks the dialog: -9 and 0 open the invitation confirm dialog, 1 a
        // reward guide, 2 an ignored-invite tip, anything else a tip with the server's msg.
        // onSuccess is called right after the dialog is posted, so it usually runs before the
        // dialog appears.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(callback != null){
                    callback.onFailure(e.getMessage());
                }
                // 请求失败处理
                Log.d(TAG, "sendInvitationConfirm error with e =" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A 2xx reply with a null body calls neither callback method.
                if (response.isSuccessful()) {
                    if(response.body() != null){
                        // 解析响应数据
                        String jsonResponse = response.body().string();
                        try {
                            JsonObject jsonObject = JsonParser.parseString(jsonResponse).getAsJsonObject();
                            // The code must be an integer; a missing code throws before any dialog
                            // and is reported through onFailure.
                            int code = jsonObject.get("code").getAsInt();
                            // msg is read before the switch, so a reply without msg throws for
                            // every code. In that case no dialog is shown, and the callback is
                            // told through onFailure.
                            String message = jsonObject.get("msg").getAsString();
                            switch (code) {
                                // For -9 the inviter name and avatar are read inside the runnable
                                // on the main thread, after the callback has been told onSuccess.
                                // Declining clears invite_params and sends a rejection through
                                // sendInvitationConfirm with accept false and no callback.
                                case -9:
                                    CommonThread.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String inviterUserName = jsonObject.get("inviter_username").getAsString();
                                            String inviterAvatarUrl = jsonObject.get("inviter_avatar_url").getAsString();
                                            inviteInfo.setInviterUserName(inviterUserName);
                                            inviteInfo.setInviterAvatarUrl(inviterAvatarUrl);
                                            InvitationConfirmDialog dialog = new InvitationConfirmDialog(context, inviteInfo, null, null);
                                            dialog.setDisagreeListener(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // isInited guards each SecurePreferences call here;
                                                    // before storage is ready the stored invite link
                                                    // data is left in place but the rejection request is
                                                    // still sent.
                                                    if (SecurePreferences.isInited()){
                                                        SecurePreferences.removeString("invite_params");
                                                    }
                                                    sendInvitationConfirm(context, inviteInfo, false, null);
                                                }
                                            });
                                            dialog.show();
                                        }
                                    });
                                    break;
                                // Code 1 only shows a reward guide dialog with no listeners
                                // attached here.
                                case 1:
                                    jsonObject.get("jumpurl").getAsString();
                                    CommonThread.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ActionGuideDialog dialog = new ActionGuideDialog(context, "信息提示", "立即领取", "邀请确认成功,可领取邀请奖励", null);
                                            dialog.show();
                                        }
                                    });
                                    break;
                                // Code 2 shows a short tip; the 2 passed to InfoTipDialog is its
                                // third argument as given.
                                case 2://提示已忽略
                                    CommonThread.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            InfoTipDialog tipDialog = new InfoTipDialog(context, "已忽略该邀请", 2, Gravity.CENTER);
                                            tipDialog.show();
                                        }
                                    });
                                    break;
                                // For code 0 the inviter fields are read here inside the try, so a
                                // reply lacking them goes to onFailure instead of opening the
                                // dialog. inviteInfo is updated in place, so the caller's own
                                // object carries the name and avatar afterwards.
                                case 0://邀请提示弹窗
                                    String inviterUserName = jsonObject.get("inviter_username").getAsString();
                                    String inviterAvatarUrl = jsonObject.get("inviter_avatar_url").getAsString();
                                    inviteInfo.setInviterUserName(inviterUserName);
                                    inviteInfo.setInviterAvatarUrl(inviterAvatarUrl);
                                    CommonThread.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            InvitationConfirmDialog dialog = new InvitationConfirmDialog(context, inviteInfo, null, null);
                                            // Agreeing does not confirm at once: it opens a login
                                            // prompt, and the confirmation is kept as a pending
                                            // entry instead of being sent from here.
                                            dialog.setAgreeListener(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ActionGuideDialog dialog = new ActionGuideDialog(context, "信息提示", "立即登录", "您尚未登录，新用户登录后可领邀请奖励", null);
                                                    dialog.setAgreeListener(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Login is requested first, then the invite is
                                                            // serialized with accept true under
                                                            // pengding_send_invitation_confirm.
                                                            // sendInvitationConfirm removes this same key after
                                                            // a 2xx reply, so the key text must stay identical
                                                            // in both places.
                                                            AppUtil.INSTANCE.requestElretoLogin(context, null, false);
                                                            if (SecurePreferences.isInited()){
                                                                //用户同意接受邀请，保存邀请信息
                                                                inviteInfo.setAccept(true);
                                                                SecurePreferences.putString("pengding_send_invitation_confirm", InviteInfo.serialize(inviteInfo));
                                                            }
                                                        }
                                                    });
                                                    // Declining the login prompt still records the
                                                    // invite, with accept false, under the same key;
                                                    // invite_params is left untouched on this path.
                                                    dialog.setDisagreeListener(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (SecurePreferences.isInited()){
                                                                inviteInfo.setAccept(false);
                                                                SecurePreferences.putString("pengding_send_invitation_confirm", InviteInfo.serialize(inviteInfo));
                                                            }
                                                        }
                                                    });
                                                    dialog.show();
                                                }
                                            });
                                            // Rejecting in the first dialog records accept false
                                            // and also removes invite_params, unlike the
                                            // login-prompt decline above.
                                            dialog.setDisagreeListener(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (SecurePreferences.isInited()){
                                                        inviteInfo.setAccept(false);
                                                        SecurePreferences.putString("pengding_send_invitation_confirm", InviteInfo.serialize(inviteInfo));

                                                        //清除邀请链接跳转参数
                                                        SecurePreferences.removeString("invite_params");
                                                    }
                                                }
                                            });
                                            dialog.show();
                                        }
                                    });
                                    break;

                                // Any other code shows the server's msg as a tip; msg was read
                                // before the switch, so it is always available here.
                                default:
                                    CommonThread.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            InfoTipDialog tipDialog = new InfoTipDialog(context, message, 2, Gravity.CENTER);
                                            tipDialog.show();
                                        }
                                    });
                                    break;
                            }

                            //通知调用者请求成功
                            if (callback != null) {
                                // Reached for every code handled above, including error codes
                                // shown as tips, so onSuccess means only that a parsed reply was
                                // received.
                                callback.onSuccess(jsonResponse);
                            }
                        } catch (Exception e) {
                            // JSON 解析错误处理
                            Log.e(TAG, "sendInvitationConfirm exception =" + e.getMessage());
                            // Parse errors and missing fields reach the caller as onFailure with
                            // the exception message.
                            if (callback != null) {
                                callback.onFailure(e.getMessage());
                            }
                        }
                    }
                } else {
                    //网络请求失败通知回调
                    if (callback != null) {
                        callback.onFailure(response.message());
                    }

                    // 请求失败处理
                    Log.d(TAG, "sendInvitationConfirm failed with response =" +  response.message());
                }
            }
        });
    }

    /**
     * 调用Discuz接口进行圈子邀请确认请求,accept：true:接受 false:拒绝,接口需要邀请人和被邀请人等信息参数
     * 请求成功的回调通知回调接口或弹出成功领取奖励对话框
     * @param context
     * @param inviteInfo
     * @param callback
     */
    public static void sendInvitationConfirm(Context context, InviteInfo inviteInfo, Boolean accept, Callback callback) {
        // 创建接口请求地址
        HttpUrl httpUrl = HttpUrl.parse("https://www.forum-host.example/home.php?mod=invite&elreto_app=1");
        // accept must not be null: the ternary unboxes it, so null throws NullPointerException
        // before any request is made. true sends accept=yes and false sends accept=no; the other
        // parameters match sendInvitationRequest.
        HttpUrl url = Objects.requireNonNull(httpUrl).newBuilder()
                .addQueryParameter("u", "" + inviteInfo.getInviterUid())
                .addQueryParameter("c", inviteInfo.getInviteCode())
                .addQueryParameter("accept", accept ? "yes" : "no")
                .addQueryParameter("invitee_uid", "" + inviteInfo.getInviteeUid())
                .addQueryParameter("token", inviteInfo.getToken())
                .build();

        // 发起网络请求
        Request request = new Request.Builder().url(url).get().build();
        // Uses the same code-to-dialog mapping as sendInvitationRequest with two differences: the
        // -9 dialog gets no listeners, and a parse failure is only logged, so the callback is not
        // told.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(callback != null){
                    callback.onFailure(e.getMessage());
                }
                // 请求失败处理
                Log.d(TAG, "sendInvitationConfirm error with e =" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Any 2xx reply ends the pending invitation: both keys are cleared before the
                    // body is parsed, so they are gone even if parsing then fails. After a non-2xx
                    // reply or a transport error both keys stay stored.
                    if (SecurePreferences.isInited()){
                        //邀请流程完成，清除邀请链接跳转参数
                        SecurePreferences.removeString("invite_params");
                        //邀请流程完成，清除待完成邀请确认
                        SecurePreferences.removeString("pengding_send_invitation_confirm");
                    }

                    if(response.body() != null){
                        // 解析响应数据
                        String jsonResponse = response.body().string();
                        try {
                            JsonObject jsonObject = JsonParser.parseString(jsonResponse).getAsJsonObject();
                            // The code and msg must both be present; either one missing sends
                            // control to the catch, which only logs.
                            int code = jsonObject.get("code").getAsInt();
                            String message = jsonObject.get("msg").getAsString();
                            switch (code) {
                                // For -9 the inviter fields are read on the main thread, and the
                                // dialog opens without any agree or disagree handling.
                                case -9:
                                    CommonThread.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String inviterUserName = jsonObject.get("inviter_username").getAsString();
                                            String inviterAvatarUrl = jsonObject.get("inviter_avatar_url").getAsString();
                                            inviteInfo.setInviterUserName(inviterUserName);
                                            inviteInfo.setInviterAvatarUrl(inviterAvatarUrl);
                                            InvitationConfirmDialog dialog = new InvitationConfirmDialog(context, inviteInfo, null, null);
                                            dialog.show();
                                        }
                                    });
                                    break;
                                // Code 1 shows the reward guide dialog with no listeners attached.
                                case 1:
                                    jsonObject.get("jumpurl").getAsString();
                                    CommonThread.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ActionGuideDialog dialog = new ActionGuideDialog(context, "信息提示", "立即领取", "邀请确认成功,可领取邀请奖励", null);
                                            dialog.show();
                                        }
                                    });
                                    break;
                                // Code 2 shows the ignored-invite tip, the same as in
                                // sendInvitationRequest.
                                case 2://提示已忽略
                                    CommonThread.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            InfoTipDialog tipDialog = new InfoTipDialog(context, "已忽略该邀请", 2, Gravity.CENTER);
                                            tipDialog.show();
                                        }
                                    });
                                    break;
                                // For code 0 the inviter fields are read inside the runnable on
                                // the main thread, after onSuccess has been called; a missing
                                // field throws there, outside the try.
                                case 0://邀请提示弹窗
                                    CommonThread.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String inviterUserName = jsonObject.get("inviter_username").getAsString();
                                            String inviterAvatarUrl = jsonObject.get("inviter_avatar_url").getAsString();
                                            inviteInfo.setInviterUserName(inviterUserName);
                                            inviteInfo.setInviterAvatarUrl(inviterAvatarUrl);
                                            InvitationConfirmDialog dialog = new InvitationConfirmDialog(context, inviteInfo, null, null);
                                            dialog.setAgreeListener(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ActionGuideDialog dialog = new ActionGuideDialog(context, "信息提示", "立即登录", "您尚未登录，新用户登录后可领邀请奖励", null);
                                                    dialog.setAgreeListener(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Agreeing writes pengding_send_invitation_confirm
                                                            // again with accept true after it was cleared above,
                                                            // so a new pending confirmation exists once this
                                                            // path is taken.
                                                            AppUtil.INSTANCE.requestElretoLogin(context, null, false);
                                                            if (SecurePreferences.isInited()){
                                                                //用户同意接受邀请，保存邀请信息
                                                                inviteInfo.setAccept(true);
                                                                SecurePreferences.putString("pengding_send_invitation_confirm", InviteInfo.serialize(inviteInfo));
                                                            }
                                                        }
                                                    });
                                                    dialog.setDisagreeListener(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Declining the login prompt stores the invite with
                                                            // accept false under the same key.
                                                            if (SecurePreferences.isInited()){
                                                                inviteInfo.setAccept(false);
                                                                SecurePreferences.putString("pengding_send_invitation_confirm", InviteInfo.serialize(inviteInfo));
                                                            }
                                                        }
                                                    });
                                                    dialog.show();
                                                }
                                            });
                                            dialog.show();
                                        }
                                    });
                                    break;

                                // Unknown codes show the server's msg text as a tip.
                                default:
                                    CommonThread.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            InfoTipDialog tipDialog = new InfoTipDialog(context, message, 2, Gravity.CENTER);
                                            tipDialog.show();
                                        }
                                    });
                                    break;
                            }

                            //通知调用者请求成功
                            if (callback != null) {
                                // Called after the dialog is only posted, so onSuccess can run
                                // before the dialog is visible.
                                callback.onSuccess(jsonResponse);
                            }
                        } catch (Exception e) {
                            // JSON 解析错误处理
                            Log.e(TAG, "sendInvitationConfirm exception =" + e.getMessage());
                        }
                    }
                } else {
                    //网络请求失败通知回调
                    if (callback != null) {
                        callback.onFailure(response.message());
                    }

                    // 请求失败处理
                    Log.d(TAG, "sendInvitationConfirm failed with response =" +  response.message());
                }
            }
        });
    }

    /**
     * 调用Discuz接口获取个人邀请链接
     * @param context
     * @param callback
     */
    public static void obtainInviteUrl(Context context, Callback callback) {
        // 创建接口请求地址
        HttpUrl httpUrl = HttpUrl.parse("https://www.forum-host.example/home.php?mod=spacecp&ac=invite");
        // Adds op=getinviteurl to a base URL that already holds mod=spacecp and ac=invite; the
        // request relies on the cookies in the shared jar to identify the user.
        HttpUrl url = Objects.requireNonNull(httpUrl).newBuilder()
                .addQueryParameter("op", "getinviteurl")
                .build();

        // 发起网络请求
        Request request = new Request.Builder().url(url).get().build();
        // The try covers only synchronous errors from enqueue; failures during the request arrive
        // in onFailure below.
        try {
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(callback != null){
                    callback.onFailure(e.getMessage());
                }
                // 请求失败处理
                Log.d(TAG, "sendInvitationConfirm error with e =" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    if(response.body() != null){
                        // 解析响应数据
                        String jsonResponse = response.body().string();
                        // The raw body is stored unparsed under invite_url with saveToken when
                        // storage is ready, and the same text goes to the callback, so any parsing
                        // is left to the reader.
                        if (SecurePreferences.isInited()){
                            SecurePreferences.saveToken("invite_url", jsonResponse);
                        }

                        //通知调用者请求成功
                        if (callback != null) {
                            callback.onSuccess(jsonResponse);
                        }
                    }
                } else {
                    //网络请求失败通知回调
                    if (callback != null) {
                        // A non-2xx status reports the HTTP status message; nothing is stored in
                        // that case.
                        callback.onFailure(response.message());
                    }

                    // 请求失败处理
                    Log.d(TAG, "sendInvitationConfirm failed with response =" +  response.message());
                }
            }
        });
        }catch (Exception e){
            Log.d(TAG, "sendInvitationConfirm failed with response =" +  e.getMessage());
        }
    }

    /**
     * 调用Discuz接口进行登出,异步后台线程请求,调用者通过callback获取返回的登出结果通知
     * @param context
     * @param uid
     * @param callback
     */
    public static void requestElretoLogout(Context context, int uid, Callback callback) {
        // 创建接口请求地址
        HttpUrl httpUrl = HttpUrl.parse("https://www.forum-host.example/member.php?mod=logging&action=logout");
        HttpUrl url = Objects.requireNonNull(httpUrl).newBuilder()
                .addQueryParameter("formhash", "")
                .build();

        // 发起网络请求
        Request request = new Request.Builder().url(url).get().build();
        try {
            // Only the server side is contacted here; stored user info, WeChat data and cookies
            // are left in place, and clearUserInfo is what removes them locally.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if(callback != null){
                        callback.onFailure(e.getMessage());
                    }
                    // 请求失败处理
                    Log.d(TAG, "requestElretoLogout error with e =" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any 2xx reply counts as success; its body is passed on without being
                    // inspected.
                    if (response.isSuccessful()) {
                        if(response.body() != null){
                            // 解析响应数据
                            String jsonResponse = response.body().string();
                            //通知调用者请求成功
                            if (callback != null) {
                                callback.onSuccess(jsonResponse);
                            }
                        }
                    } else {
                        //网络请求失败通知回调
                        if (callback != null) {
                            // Non-2xx statuses report the HTTP status message, so a caller cannot
                            // tell a rejected logout from a server error.
                            callback.onFailure(response.message());
                        }

                        // 请求失败处理
                        Log.d(TAG, "requestElretoLogout failed with response =" +  response.message());
                    }
                }
            });
        }catch (Exception e){
            // Catches only what enqueue throws synchronously; the caller's callback is not told in
            // that case.
            Log.d(TAG, "requestElretoLogout failed with response =" +  e.getMessage());
        }
    }



    // 注销账号不发起请求，直接返回true
    public static boolean requestDeleteAccount(Callback callback) {
        return true;
    }

    // 存储bluewave相关 Cookie 的工具方法
    private static void saveElretoCookie(Response response) {
        // Reads every Set-Cookie header of the login reply. The OkHttp cookieJar keeps its own
        // copy for API calls; this copies the same headers into the WebView CookieManager so pages
        // loaded in a WebView for the forum host send the same session.
        List<String> cookies = response.headers("Set-Cookie");
        CookieManager cookieManager = CookieManager.getInstance();
        // Turns on cookie acceptance in the process-wide WebView store before writing to it.
        cookieManager.setAcceptCookie(true);
        if (cookies != null) {
            for (String cookie : cookies) {
                // A header is skipped when the text deleted appears anywhere in it, whether in the
                // name, the value or an attribute.
                if(!cookie.contains("deleted")){
                    // Every cookie is filed under the site root URL, whatever path the login
                    // request used.
                    cookieManager.setCookie("https://www.forum-host.example", cookie);
                }
            }
        }
    }

    /**
     * Removes every cookie in the WebView store for all sites, not only the forum host; the null
     * argument means no completion callback is run. The OkHttp cookieJar is a separate store and
     * keeps its cookies.
     */
    public static void clearElretoCookie(){
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
    }

    /**
     * Parses the token JSON and stores the raw string under wechat_token_info only when
     * getErrCode() returns an empty string; a null or non-empty errcode returns the parsed bean
     * without storing it. Null or empty input and parse errors return null.
     */
    public static WXAccessTokenBean saveWechatTokenInfo(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            Gson gson = new Gson();
            WXAccessTokenBean wxAccessTokenBean = gson.fromJson(json, WXAccessTokenBean.class);
            if (wxAccessTokenBean.getErrCode() == null || !wxAccessTokenBean.getErrCode().isEmpty())  return wxAccessTokenBean;
            SecurePreferences.saveToken("wechat_token_info", json);
            return wxAccessTokenBean;
        } catch (Exception e) {
            Log.e(TAG, "saveWechatTokenInfo with exception = " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when nothing is stored under wechat_token_info or the stored text fails to
     * parse; it reads through getToken, the store that saveWechatTokenInfo writes with saveToken.
     */
    public static WXAccessTokenBean getWechatTokenInfo(){
        Gson gson = new Gson();
        WXAccessTokenBean wxAccessTokenBean = null;
        try {
            String json = SecurePreferences.getToken("wechat_token_info");
            if (json != null) {
                wxAccessTokenBean = gson.fromJson(json, WXAccessTokenBean.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "getWechatTokenInfo with exception = " + e.getMessage());
        }
        return wxAccessTokenBean;
    }

    /**
     * Parsing happens before saving, so malformed JSON is never stored. The raw input string, not
     * a re-serialized copy, is what is saved, so any fields ElretoUserInfo does not map are still
     * kept in storage.
     */
    public static ElretoUserInfo saveElretoUserInfo(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            Gson gson = new Gson();
            ElretoUserInfo elretoUserInfo = gson.fromJson(json, ElretoUserInfo.class);
            SecurePreferences.saveJsonStr("elreto_userinfo", json);
            return elretoUserInfo;
        } catch (Exception e) {
            Log.e(TAG, "saveElretoUserInfo with exception = " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when nothing is stored under "elreto_userinfo" or the stored text fails to
     * parse.
     */
    public static ElretoUserInfo getElretoUserInfo(){
        Gson gson = new Gson();
        ElretoUserInfo elretoUserInfo = null;
        try {
            String json = SecurePreferences.getJsonStr("elreto_userinfo");
            if (json != null) {
                elretoUserInfo = gson.fromJson(json, ElretoUserInfo.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "getElretoUserInfo with exception = " + e.getMessage());
        }
        return elretoUserInfo;
    }

    /**
     * Returns false only when removeToken throws; true does not mean a value was stored under
     * elreto_userinfo before.
     */
    public static boolean clearElretoUserInfo(){
        try {
            SecurePreferences.removeToken("elreto_userinfo");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "clearElretoUserInfo with exception = " + e.getMessage());
            return false;
        }
    }

    /**
     * Same rule as clearElretoUserInfo: false only when the removal throws.
     */
    public static boolean clearWechatTokenInfo(){
        try {
            SecurePreferences.removeToken("wechat_token_info");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "clearWechatTokenInfo with exception = " + e.getMessage());
            return false;
        }
    }

    /**
     * Same storage rule as saveWechatTokenInfo, applied to the WeChat user profile under
     * wechat_user_info.
     */
    public static WXUserInfoBean saveWechatUserInfo(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            Gson gson = new Gson();
            WXUserInfoBean wxUserInfoBean = gson.fromJson(json, WXUserInfoBean.class);
            if (wxUserInfoBean.getErrCode() == null || !wxUserInfoBean.getErrCode().isEmpty())  return wxUserInfoBean;
            SecurePreferences.saveToken("wechat_user_info", json);
            return wxUserInfoBean;
        } catch (Exception e) {
            Log.e(TAG, "saveWechatUserInfo with exception = " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when nothing is stored under wechat_user_info or the stored text fails to
     * parse.
     */
    public static WXUserInfoBean getWechatUserInfo(){
        Gson gson = new Gson();
        WXUserInfoBean wxUserInfoBean = null;
        try {
            String json = SecurePreferences.getToken("wechat_user_info");
            if (json != null) {
                wxUserInfoBean = gson.fromJson(json, WXUserInfoBean.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "getWechatUserInfo with exception = " + e.getMessage());
        }
        return wxUserInfoBean;
    }

    /**
     * All three clears run regardless of each other's result, because each helper catches its own
     * exceptions. The result is true only when both stored-value removals succeed; clearing
     * cookies does not affect it.
     */
    public static boolean clearUserInfo(){
        boolean clearElretoSuccess = clearElretoUserInfo();
        boolean clearWechatSuccess = clearWechatTokenInfo();
        clearElretoCookie();
        return (clearElretoSuccess && clearWechatSuccess);
    }

    public static void getFavThreads(Context context, int uid, int page, ForumCallback<List<ForumFavorInfo>> callback){
        // Adapts getFavContent with type thread to a typed result. The ForumCallback is called
        // without a null check and on an OkHttp worker thread.
        getFavContent(context, "thread", uid, page ,new Callback() {
            @Override
            public void onFailure(String error) {
                // Transport and HTTP failures arrive as ForumError code 0 carrying the message
                // text, which may be null.
                ForumError forumError = new ForumError();
                forumError.code = 0;
                forumError.msg = error;
                callback.onError(forumError);
            }

            @Override
            public void onSuccess(String json) {
                try{
                    JsonObject jsonResponse = JsonParser.parseString(json).getAsJsonObject();
                    // code 1 gives the parsed list, 0 gives an empty list, and any other value
                    // gives ForumError with that code and the server's msg. Example:
                    // {"code":3,"msg":"x"} yields onError with code 3 and msg x; {"code":0} yields
                    // onSuccess with an empty list.
                    int resultCode = jsonResponse.get("code").getAsInt();

                    if (resultCode == 1){
                        JsonArray resultArray = jsonResponse.get("result").getAsJsonArray();
                        Gson gson = new Gson();
                        List<ForumFavorInfo> forumFavorInfoList = new ArrayList<>();
                        for (JsonElement jsonElement : resultArray) {
                            // Each element is mapped by Gson; an element whose shape cannot be
                            // mapped throws into the catch, so one bad entry fails the whole page.
                            ForumFavorInfo forumFavorInfo = gson.fromJson(jsonElement, ForumFavorInfo.class);
                            forumFavorInfoList.add(forumFavorInfo);
                        }

                        Collections.sort(forumFavorInfoList, (a, b) -> {
                            int indexA = forumFavorInfoList.indexOf(a);
                            int indexB = forumFavorInfoList.indexOf(b);
                            return Integer.compare(indexA, indexB);
                        });

                        callback.onSuccess(forumFavorInfoList, null);
                    }else if(resultCode == 0){
                        List<ForumFavorInfo> forumFavorInfoList = new ArrayList<>();
                        callback.onSuccess(forumFavorInfoList, null);
                    }else{
                        ForumError forumError = new ForumError();
                        forumError.code = resultCode;
                        // msg is required only for codes other than 0 and 1; if it is missing, the
                        // exception is reported as an error with code 0.
                        forumError.msg = jsonResponse.get("msg").getAsString();
                        callback.onError(forumError);
                    }
                }catch (Exception e){
                    // Parse errors are logged and reported through onError with code 0.
                    // getMySpaceThreads answers the same case with an empty list.
                    ElretoLog.INSTANCE.d(e.getMessage());
                    ForumError forumError = new ForumError();
                    forumError.code = 0;
                    forumError.msg = e.getMessage();
                    callback.onError(forumError);
                }
            }
        });
    }

    // 查询个人收藏类表
    public static void getFavContent(Context context, String type, int uid, int page, Callback callback) {
        // Non-positive pages are clamped to 1: page 0 or -3 is sent as page=1, while page 2 stays
        // 2.
        page = page > 0 ? page : 1;
        // 创建接口请求地址
        HttpUrl httpUrl = HttpUrl.parse("https://www.forum-host.example/home.php?mod=space&do=favorite&view=me");
        // output=json asks for JSON, which the wrappers parse; uid, page and type are appended
        // after the fixed mod, do and view parameters.
        HttpUrl url = Objects.requireNonNull(httpUrl).newBuilder()
                .addQueryParameter("output", "json")
                .addQueryParameter("uid", "" + uid)
                .addQueryParameter("page", "" + page)
                .addQueryParameter("type", type)
                .build();
        // 发起网络请求
        Request request = new Request.Builder().url(url).get().build();
        // Runs asynchronously; callback methods below are invoked on an OkHttp worker thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(callback != null){
                    callback.onFailure(e.getMessage());
                }
                // 请求失败处理
                Log.d(TAG, "getFavContent error with e =" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A 2xx reply with a body is passed on unparsed; any other outcome goes to
                // onFailure.
                if (response.isSuccessful()) {
                    if(response.body() != null){
                        // 解析响应数据
                        String jsonResponse = response.body().string();
                        //通知调用者请求成功
                        if (callback != null) {
                            callback.onSuccess(jsonResponse);
                        }
                    }else{
                        callback.onFailure(response.message());
                    }
                } else {
                    //网络请求失败通知回调
                    if (callback != null) {
                        callback.onFailure(response.message());
                    }

                    // 请求失败处理
                    Log.d(TAG, "getFavContent failed with response =" +  response.message());
                }
            }
        });
    }

    public static void getMySpaceThreads(Context context, String type, String view, int uid, int page, ForumCallback<List<ForumThreadInfo>> callback){
        // Same code mapping as getFavThreads over getSpaceThreads. A malformed reply reaches the
        // caller as onSuccess with an empty list, the same result as code 0, so the two cannot be
        // told apart.
        getSpaceThreads(context, type, view, uid, page, new Callback() {
            @Override
            public void onFailure(String error) {
                // Network and HTTP failures become ForumError code 0 with the message text.
                ForumError forumError = new ForumError();
                forumError.code = 0;
                forumError.msg = error;
                callback.onError(forumError);
            }

            @Override
            public void onSuccess(String json) {
                try{
                    JsonObject jsonResponse = JsonParser.parseString(json).getAsJsonObject();
                    int resultCode = jsonResponse.get("code").getAsInt();

                    if (resultCode == 1){
                        // The result must be a JSON array; an object or a missing field throws and
                        // ends as the empty list below.
                        JsonArray resultArray = jsonResponse.get("result").getAsJsonArray();
                        Gson gson = new Gson();
                        List<ForumThreadInfo> forumThreadInfoList = new ArrayList<>();
                        for (JsonElement jsonElement : resultArray) {
                            ForumThreadInfo forumThreadInfo = gson.fromJson(jsonElement, ForumThreadInfo.class);
                            forumThreadInfoList.add(forumThreadInfo);
                        }

                        Collections.sort(forumThreadInfoList, (a, b) -> {
                            int indexA = forumThreadInfoList.indexOf(a);
                            int indexB = forumThreadInfoList.indexOf(b);
                            return Integer.compare(indexA, indexB);
                        });

                        callback.onSuccess(forumThreadInfoList, null);
                    }else if(resultCode == 0){
                        List<ForumThreadInfo> forumThreadInfoList = new ArrayList<>();
                        callback.onSuccess(forumThreadInfoList, null);
                    }else{
                        ForumError forumError = new ForumError();
                        forumError.code = resultCode;
                        // For codes other than 0 and 1 the server's msg is required; without it
                        // the empty-list path below is taken.
                        forumError.msg = jsonResponse.get("msg").getAsString();
                        callback.onError(forumError);
                    }
                }catch (Exception e){
                    ElretoLog.INSTANCE.d(e.getMessage());
                    List<ForumThreadInfo> forumThreadInfoList = new ArrayList<>();
                    // The exception is only logged; the caller sees a normal empty result.
                    callback.onSuccess(forumThreadInfoList, null);
                }
            }
        });
    }

    //查询我的帖子信息;
    public static void getSpaceThreads(Context context, String type, String view, int uid, int page, Callback callback) {
        // Clamps non-positive pages to 1, as getFavContent does.
        page = page > 0 ? page : 1;
        // 创建接口请求地址
        HttpUrl httpUrl = HttpUrl.parse("https://www.forum-host.example/home.php?mod=space&do=thread");
        // type and view are appended as given after mod=space and do=thread, so the server's
        // filtering depends on both.
        HttpUrl url = Objects.requireNonNull(httpUrl).newBuilder()
                .addQueryParameter("output", "json")
                .addQueryParameter("uid", "" + uid)
                .addQueryParameter("page", "" + page)
                .addQueryParameter("type", type)
                .addQueryParameter("view", view)
                .build();
        // 发起网络请求
        Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(callback != null){
                    callback.onFailure(e.getMessage());
                }
                // 请求失败处理
                Log.d(TAG, "getSpaceThreads error with e =" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A 2xx reply with a body goes to onSuccess; a 2xx with a null body and any
                // non-2xx status both go to onFailure with the status message.
                if (response.isSuccessful()) {
                    if(response.body() != null){
                        // 解析响应数据
                        String jsonResponse = response.body().string();
                        //通知调用者请求成功
                        if (callback != null) {
                            callback.onSuccess(jsonResponse);
                        }
                    }else{
                        //网络请求失败通知回调
                        if (callback != null) {
                            callback.onFailure(response.message());
                        }
                    }
                } else {
                    //网络请求失败通知回调
                    if (callback != null) {
                        callback.onFailure(response.message());
                    }

                    // 请求失败处理
                    Log.d(TAG, "getSpaceThreads failed with response =" +  response.message());
                }
            }
        });
    }

    //查询论坛分类内帖子信息;
    public static void getForumCategoryThreadList(Context context, int fid, String optionKey, int page, String category, ForumCallback<List<ForumThreadInfo>> callback){
        // Requests detail=threadlist with category as the value of the optionKey parameter. There
        // is no code 0 branch: every code other than 1 goes to onError with the server's msg. A
        // parse failure or missing msg is only logged and the callback is not called.
        getForumThreads(context, fid, "threadlist", optionKey, page, category, new Callback() {
            @Override
            public void onFailure(String error) {
                // Network and HTTP failures become ForumError code 0.
                ForumError forumError = new ForumError();
                forumError.code = 0;
                forumError.msg = error;
                callback.onError(forumError);
            }

            @Override
            public void onSuccess(String json) {
                try{
                    JsonObject jsonResponse = JsonParser.parseString(json).getAsJsonObject();
                    int resultCode = jsonResponse.get("code").getAsInt();

                    if (resultCode == 1){
                        Gson gson = new Gson();
                        // The result must be a JSON array of thread objects; any element that
                        // fails to map throws and is only logged.
                        JsonArray resultArray = jsonResponse.get("result").getAsJsonArray();
                        List<ForumThreadInfo> forumThreadInfoList = new ArrayList<>();
                        for (JsonElement jsonElement : resultArray) {
                            ForumThreadInfo forumThreadInfo = gson.fromJson(jsonElement, ForumThreadInfo.class);
                            forumThreadInfoList.add(forumThreadInfo);
                        }

                        Collections.sort(forumThreadInfoList, (a, b) -> {
                            int indexA = forumThreadInfoList.indexOf(a);
                            int indexB = forumThreadInfoList.indexOf(b);
                            return Integer.compare(indexA, indexB);
                        });

                        callback.onSuccess(forumThreadInfoList, null);
                    }else{
                        ForumError forumError = new ForumError();
                        forumError.code = resultCode;
                        forumError.msg = jsonResponse.get("msg").getAsString();
                        callback.onError(forumError);
                    }
                }catch (Exception e){
                    ElretoLog.INSTANCE.d(e.getMessage());
                }
            }
        });

    }

    //查询论坛排序选项信息;
    public static void getForumSortOption(Context context, int fid, String optionKey, ForumCallback<LinkedHashMap<String, String>> callback){
        // Always asks for page 1 with detail=sortoption and the value all for optionKey; only the
        // JSON shape below changes with optionKey.
        getForumThreads(context, fid, "sortoption", optionKey, 1, "all", new Callback() {
            @Override
            public void onFailure(String error) {
                ForumError forumError = new ForumError();
                forumError.code = 0;
                forumError.msg = error;
                callback.onError(forumError);
            }

            @Override
            public void onSuccess(String json) {
                try{
                    JsonObject jsonResponse = JsonParser.parseString(json).getAsJsonObject();
                    int resultCode = jsonResponse.get("code").getAsInt();

                    if (resultCode == 1){
                        Gson gson = new Gson();
                        // A null or empty optionKey selects the top-level result object listing
                        // every sort group; otherwise keyresult holds the options of that group.
                        // LinkedHashMap keeps the server's key order. Example:
                        // {"code":1,"result":{"a":"Price","b":"Size"}} gives a map a to Price then
                        // b to Size.
                        if (optionKey == null || optionKey.isEmpty()){//获取所有排序组的id和值
                            LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
                            JsonObject resultObject = jsonResponse.get("result").getAsJsonObject();
                            resultObject.entrySet().forEach(entry -> {
                                // Each value must be a JSON primitive; a nested object or array
                                // makes getAsString throw, and that exception is only logged, so
                                // the callback is not called.
                                sortedMap.put(entry.getKey(), entry.getValue().getAsString());
                            });
                            callback.onSuccess(sortedMap, null);
                        }else{//获取排序组下所有选项id和值
                            LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
                            JsonObject keyResultObject = jsonResponse.get("keyresult").getAsJsonObject();
                            keyResultObject.entrySet().forEach(entry -> {
                                sortedMap.put(entry.getKey(), entry.getValue().getAsString());
                            });
                            callback.onSuccess(sortedMap, null);
                        }
                    }else{
                        ForumError forumError = new ForumError();
                        forumError.code = resultCode;
                        // Codes other than 1 require msg; when it is missing the exception is
                        // logged and no callback method runs.
                        forumError.msg = jsonResponse.get("msg").getAsString();
                        callback.onError(forumError);
                    }
                }catch (Exception e){
                    ElretoLog.INSTANCE.d(e.getMessage());
                }
            }
        });

    }

    //查询论坛帖子信息;
    public static void getForumThreads(Context context, int fid, String detail, String optionKey, int page, String optionValue, Callback callback) {
        // 创建接口请求地址
        HttpUrl httpUrl = HttpUrl.parse("https://www.forum-host.example/forum.php?mod=forumdisplay&filter=sortid&searchsort=1");
        // optionKey is sent twice: as the value of optionkey and as the name of a parameter
        // carrying optionValue. Example: optionKey price and optionValue all give optionkey=price
        // and price=all after the fixed mod, filter and searchsort parameters. page is sent as
        // given, with no clamping.
        HttpUrl url = Objects.requireNonNull(httpUrl).newBuilder()
                .addQueryParameter("output", "json")
                .addQueryParameter("fid", "" + fid)
                .addQueryParameter("detail", detail)
                .addQueryParameter("page", "" + page)
                .addQueryParameter("optionkey", optionKey)
                .addQueryParameter(optionKey, optionValue)
                .build();

        // 发起网络请求
        Request request = new Request.Builder().url(url).get().build();
        // Callback methods run on an OkHttp worker thread; both wrappers above rely on that when
        // they call their ForumCallback.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(callback != null){
                    callback.onFailure(e.getMessage());
                }
                // 请求失败处理
                Log.d(TAG, "getForumThreads error with e =" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 2xx reply with a body reaches onSuccess; the wrappers do all parsing of
                // code and result.
                if (response.isSuccessful()) {
                    if(response.body() != null){
                        // 解析响应数据
                        String jsonResponse = response.body().string();
                        //通知调用者请求成功
                        if (callback != null) {
                            callback.onSuccess(jsonResponse);
                        }
                    }else{
                        //网络请求失败通知回调
                        if (callback != null) {
                            callback.onFailure(response.message());
                        }
                    }
                } else {
                    //网络请求失败通知回调
                    if (callback != null) {
                        callback.onFailure(response.message());
                    }

                    // 请求失败处理
                    Log.d(TAG, "getForumThreads failed with response =" +  response.message());
                }
            }
        });
    }

    //按关键词搜索论坛帖子;
    public static void searchForumByKeywords(Context context, String fid, String keywords, String orderType, String ascDesc, String searchType, int page, Callback callback) {
        // The search terms, forum id, sort field, direction, search type and page travel in a POST
        // form, while mobile=2 and output=json are fixed in the URL.
        FormBody formBody = new FormBody.Builder()
                .add("searchsubmit", "yes")
                .add("srchtxt", keywords)
                .add("srchfid", fid)
                .add("orderby", orderType)
                .add("ascdesc", ascDesc)
                .add("srchtype", searchType)
                .add("page", "" + page)
                .build();

        // Uses the shared client, so the search is made with the current login cookies.
        Request request = new Request.Builder()
                .url("https://www.forum-host.example/search.php?mod=forum&mobile=2&output=json")
                .post(formBody)
                .build();

        // 发送异步请求
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 请求失败处理
                ElretoLog.INSTANCE.d(TAG, "getUserCredits error with e =" + e.getMessage());
                //通知调用者请求失败
                if (callback != null) {
                    callback.onFailure(e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A 2xx reply with a body goes to onSuccess unparsed; searchForumThreads does the
                // parsing.
                if (response.isSuccessful()) {
                    if(response.body() != null){
                        // 解析响应数据
                        String jsonResponse = response.body().string();
                        //通知调用者请求成功
                        if (callback != null) {
                            callback.onSuccess(jsonResponse);
                        }
                    }
                } else {
                    // 请求失败处理
                    ElretoLog.INSTANCE.d(TAG, "refreshUserCredits failed with response =" +  response.message());

                    //网络请求失败通知回调
                    if (callback != null) {
                        // Non-2xx statuses report the HTTP status message, not the body.
                        callback.onFailure(response.message());
                    }
                }
            }
        });
    }

    //查询论坛帖子信息;
    public static void searchForumThreads(Context context, String fid, String keywords, String orderBy, String ascDesc, String searchType, int page, ForumCallback<List<ForumThreadInfo>> callback) {
        // Wraps searchForumByKeywords into a typed result; the ForumCallback must be non-null and
        // is called on an OkHttp worker thread.
        searchForumByKeywords(context, fid, keywords, orderBy, ascDesc, searchType, page, new Callback() {
            @Override
            public void onFailure(String error) {
                // Network and HTTP failures reach the caller as ForumError code 0 with the message
                // text.
                ForumError forumError = new ForumError();
                forumError.code = 0;
                forumError.msg = error;
                callback.onError(forumError);
            }

            @Override
            public void onSuccess(String json) {
                try{
                    JsonObject jsonResponse = JsonParser.parseString(json).getAsJsonObject();
                    int resultCode = jsonResponse.get("code").getAsInt();

                    if (resultCode == 1){//code 1正常数据
                        Gson gson = new Gson();
                        // The result must be a JSON array; a missing or non-array value throws and
                        // becomes an error with code 0.
                        JsonArray resultArray = jsonResponse.get("result").getAsJsonArray();
                        List<ForumThreadInfo> forumThreadInfoList = new ArrayList<>();
                        for (JsonElement jsonElement : resultArray) {
                            ForumThreadInfo forumThreadInfo = gson.fromJson(jsonElement, ForumThreadInfo.class);
                            forumThreadInfoList.add(forumThreadInfo);
                        }

                        Collections.sort(forumThreadInfoList, (a, b) -> {
                            int indexA = forumThreadInfoList.indexOf(a);
                            int indexB = forumThreadInfoList.indexOf(b);
                            return Integer.compare(indexA, indexB);
                        });

                        callback.onSuccess(forumThreadInfoList, null);
                    }else if(resultCode == 0){//code 0无帖子数据
                        List<ForumThreadInfo> forumThreadInfoList = new ArrayList<>();
                        callback.onSuccess(forumThreadInfoList, null);
                    }else{
                        ForumError forumError = new ForumError();
                        forumError.code = resultCode;
                        // For codes other than 0 and 1 msg is required; if it is missing the catch
                        // reports an error with code 0 instead of the server's code.
                        forumError.msg = jsonResponse.get("msg").getAsString();
                        callback.onError(forumError);
                    }
                }catch (Exception e){
                    // Parse errors are logged and reported through onError with code 0.
                    ElretoLog.INSTANCE.d(e.getMessage());
                    ForumError forumError = new ForumError();
                    forumError.code = 0;
                    forumError.msg = e.getMessage();
                    callback.onError(forumError);
                }
            }
        });
    }
}
