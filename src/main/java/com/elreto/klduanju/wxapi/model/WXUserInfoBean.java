/*
 * Gson target for a WeChat user-info reply; the getters return the three mapped strings.
 */
package com.elreto.klduanju.wxapi.model;

import com.google.gson.annotations.SerializedName;

/**
 * 微信 userinfo 接口返回。成功的返回不带 errcode，errCode 保持 ""；失败时为错误码。
 */
public class WXUserInfoBean {
    @SerializedName("nickname")
    private String nickname;

    @SerializedName("headimgurl")
    private String headImgUrl;

    /**
     * The empty default holds because Gson can build this class through its no-argument
     * constructor.
     */
    @SerializedName("errcode")
    private String errCode = "";

    public String getNickname() {
        return nickname;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public String getErrCode() {
        return errCode;
    }
}
