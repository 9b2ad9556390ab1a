/*
 * Holds the WeChat access_token response as Gson fills it through the @SerializedName keys. The
 * class offers getters only, so its values come solely from deserialisation. Keys missing from the
 * JSON keep Java defaults: null strings, expiresIn 0, and errCode keeps its initializer.
 */
package com.elreto.klduanju.wxapi.model;

import com.google.gson.annotations.SerializedName;

/**
 * 微信 access_token 接口返回。成功的返回不带 errcode，errCode 保持 ""；失败时为错误码。
 */
public class WXAccessTokenBean {
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("expires_in")
    private int expiresIn;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("openid")
    private String openid;

    @SerializedName("scope")
    private String scope;

    @SerializedName("unionid")
    private String unionid;

    @SerializedName("errcode")
    private String errCode = "";

    public String getAccessToken() {
        return accessToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getOpenid() {
        return openid;
    }

    public String getScope() {
        return scope;
    }

    public String getUnionid() {
        return unionid;
    }

    public String getErrCode() {
        return errCode;
    }
}
