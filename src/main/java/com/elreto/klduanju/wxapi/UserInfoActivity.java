/*
 * Lays out an avatar, a nickname and a text block of the intent's account fields. It then asks the
 * WeChat userinfo endpoint for the profile behind the intent's token and openId. The call goes
 * through DiscuzAPI's shared OkHttp client on a background thread. Its body is handed to
 * DiscuzAPI.saveWechatUserInfo, and the bean it returns is posted to the main thread to set the
 * nickname and load the avatar with Picasso. Failures are only logged, so the screen keeps just
 * the intent's fields.
 */
package com.elreto.klduanju.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elreto.klduanju.utils.DiscuzAPI;
import com.elreto.klduanju.wxapi.model.WXUserInfoBean;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows the WeChat account from SendToWXActivity's extras (openId, unionId, accessToken,
 * refreshToken, scope, expires_in) and the user info WeChat returns for that token, which is also
 * stored through DiscuzAPI.saveWechatUserInfo.
 */
public class UserInfoActivity extends Activity {
    private static final String TAG = "UserInfoActivity";

    /**
     * Fields because the network callback fills them after onCreate has returned.
     */
    private TextView nicknameView;
    private ImageView avatarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        int avatarSize = (int) (64 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        avatarView = new ImageView(this);
        root.addView(avatarView, new LinearLayout.LayoutParams(avatarSize, avatarSize));
        nicknameView = new TextView(this);
        // The single-argument setTextSize is in sp.
        nicknameView.setTextSize(18);
        root.addView(nicknameView);
        TextView detailView = new TextView(this);
        // Missing string extras appear as "null" in this text, and a missing expires_in shows 0.
        detailView.setText("openId: " + intent.getStringExtra("openId")
                + "\nunionId: " + intent.getStringExtra("unionId")
                + "\nscope: " + intent.getStringExtra("scope")
                + "\nexpires_in: " + intent.getIntExtra("expires_in", 0));
        root.addView(detailView);
        setContentView(root);
        requestUserInfo(intent.getStringExtra("accessToken"), intent.getStringExtra("openId"));
    }

    private void requestUserInfo(String accessToken, String openId) {
        // Both values are required query parameters; without either, no request is made and the
        // nickname stays empty.
        if (accessToken == null || openId == null) return;
        // addQueryParameter URL-encodes the token and openId.
        HttpUrl url = HttpUrl.parse("https://api.weixin.qq.com/sns/userinfo").newBuilder()
                .addQueryParameter("access_token", accessToken)
                .addQueryParameter("openid", openId)
                .build();
        Request request = new Request.Builder().url(url).build();
        // enqueue runs the call on OkHttp's own thread, so neither callback below runs on the main
        // thread.
        DiscuzAPI.getCurrOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No retry and no message to the user; the avatar and nickname stay empty.
                Log.d(TAG, "userinfo request failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once, here on the background thread.
                final WXUserInfoBean info = DiscuzAPI.saveWechatUserInfo(response.body().string());
                // Views may be touched only on the main thread, so the update is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may be closing by the time the response arrives, and a null
                        // bean leaves the views as they are.
                        if (isFinishing() || info == null) return;
                        nicknameView.setText(info.getNickname());
                        String head = info.getHeadImgUrl();
                        // Only a non-empty URL is given to Picasso; otherwise the avatar stays
                        // blank.
                        if (head != null && !head.isEmpty()) {
                            Picasso.get().load(head).into(avatarView);
                        }
                    }
                });
            }
        });
    }
}
