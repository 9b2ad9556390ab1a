/*
 * Receives WeChat SDK callbacks through api.handleIntent, both on create and in onNewIntent when
 * the instance is reused. Every onReq and onResp ends in finish. For an auth response it stores
 * the code and passes it to DiscuzAPI.wechatLoginOrCreate. That call's outcome posts LoginEvent,
 * and the app task's top activity decides which screen receives a result intent. A share response
 * only shows a toast. The login callbacks use the application context, because finish is called
 * right after the server call starts.
 */
package com.elreto.klduanju.wxapi;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.elreto.klduanju.TaskCenterActivity;
import com.elreto.klduanju.bus.Bus;
import com.elreto.klduanju.bus.event.LoginEvent;
import com.elreto.klduanju.utils.Constants;
import com.elreto.klduanju.utils.DiscuzAPI;
import com.elreto.klduanju.utils.SecurePreferences;
import com.elreto.klduanju.wxapi.model.WXAccessTokenBean;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;

/**
 * WeChat delivers its answers to auth and share requests here. An auth code is sent to the server
 * (DiscuzAPI.wechatLoginOrCreate); the outcome goes out as LoginEvent and, to the screen that asked,
 * as an intent: TaskCenterActivity gets msgtype request_wechat_login_result with result "1"/"0",
 * SendToWXActivity gets msgtype get_wechat_token_info with the stored token.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    /**
     * Created once in onCreate and reused for every intent delivered to this instance.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constants.WeChatInfo.APP_ID, false);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the latest delivery.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        try {
            // A false result means no onReq or onResp callback will follow, so the activity closes
            // itself here.
            if (!api.handleIntent(intent, this)) {
                finish();
            }
        } catch (Exception e) {
            // An exception while decoding the intent also ends in finish, so the activity does not
            // stay open without a callback.
            Log.e(TAG, "handleIntent with exception = " + e.getMessage());
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not handled; the activity only closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // The application context outlives this activity, which finishes at the end of onResp; the
        // toasts and the login callbacks use it.
        final Context app = getApplicationContext();
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // The cast is valid because the type check above matched COMMAND_SENDAUTH.
                String code = ((SendAuth.Resp) resp).code;
                // The code is stored before the server call, so it is kept even when the login
                // then fails.
                SecurePreferences.saveToken(Constants.WeChatInfo.WECHAT_CODE, code);
                DiscuzAPI.wechatLoginOrCreate(code, Constants.WeChatInfo.APP_ID, new DiscuzAPI.Callback() {
                    @Override
                    public void onSuccess(String result) {
                        // The first flag reports the WeChat authorisation, the second the server
                        // login or account creation.
                        onLoginResult(app, true, true);
                    }

                    @Override
                    public void onFailure(String error) {
                        Log.d(TAG, "wechatLoginOrCreate failed: " + error);
                        Toast.makeText(app, "登录失败，请稍后重试", Toast.LENGTH_LONG).show();
                        // WeChat authorised but the server step failed: LoginEvent(true, false),
                        // and TaskCenterActivity gets result "0".
                        onLoginResult(app, true, false);
                    }
                });
            } else {
                Toast.makeText(app, "微信授权未完成", Toast.LENGTH_LONG).show();
                // Auth denied or not finished: both flags are false and no server call is made.
                onLoginResult(app, false, false);
            }
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // Any error code other than OK or user cancel counts as a failed share.
            String tip = resp.errCode == BaseResp.ErrCode.ERR_OK ? "分享成功"
                    : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "分享已取消" : "分享失败";
            Toast.makeText(app, tip, Toast.LENGTH_SHORT).show();
        }
        // Runs for every response type, including ones neither branch matches.
        finish();
    }

    private static void onLoginResult(Context app, boolean wxSuccess, boolean elretoSuccess) {
        // The event is posted in every case, before any screen is restarted.
        Bus.getInstance().sendEvent(new LoginEvent(wxSuccess, elretoSuccess));
        String top = topActivity(app);
        Intent intent = null;
        if (SendToWXActivity.class.getName().equals(top)) {
            // SendToWXActivity gets an intent only when the login succeeded and a stored token
            // exists; otherwise it only sees the LoginEvent.
            WXAccessTokenBean token = DiscuzAPI.getWechatTokenInfo();
            if (elretoSuccess && token != null) {
                intent = new Intent(app, SendToWXActivity.class);
                intent.putExtra("msgtype", Constants.IntentMsgType.GET_WECHAT_TOKEN_INFO);
                intent.putExtra("openId", token.getOpenid());
                intent.putExtra("unionId", token.getUnionid());
                intent.putExtra("accessToken", token.getAccessToken());
                intent.putExtra("refreshToken", token.getRefreshToken());
                intent.putExtra("scope", token.getScope());
                intent.putExtra("expires_in", token.getExpiresIn());
            }
        } else if (TaskCenterActivity.class.getName().equals(top) || (top == null
                && !TextUtils.isEmpty(SecurePreferences.getString(Constants.WeChatInfo.JS_WXLOGIN_REQUEST, null)))) {
            // Without task info (top == null) the stored page request shows the task page asked.
            intent = new Intent(app, TaskCenterActivity.class);
            intent.putExtra("msgtype", Constants.IntentMsgType.REQUEST_WECHAT_LOGIN_RESULT);
            // "1" needs both flags; for example, WeChat success with a server failure sends "0".
            intent.putExtra("result", wxSuccess && elretoSuccess ? "1" : "0");
        }
        if (intent != null) {
            // NEW_TASK is needed because the start comes from the application context; CLEAR_TOP
            // with SINGLE_TOP hands the intent to an existing instance through onNewIntent instead
            // of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            app.startActivity(intent);
        }
    }

    /**
     * The activity now on top of this app's task (the one that asked WeChat), or null if unknown.
     */
    private static String topActivity(Context context) {
        // The topActivity field of the task info exists from API 23, so older versions report the
        // top as unknown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            // Only the first task in the list is examined.
            if (!tasks.isEmpty()) {
                ComponentName top = tasks.get(0).getTaskInfo().topActivity;
                // While this activity is still closing it may be the top; that tells nothing.
                if (top != null && !WXEntryActivity.class.getName().equals(top.getClassName())) {
                    return top.getClassName();
                }
            }
        } catch (Exception e) {
            // Any failure while asking the system service counts as unknown, so the method returns
            // null.
            Log.e(TAG, "topActivity with exception = " + e.getMessage());
        }
        return null;
    }
}
