/*
 * Holds the fields of a login request as a plain mutable bean that Gson reads and writes, with
 * each field tied to the snake_case JSON key in its @SerializedName. Renaming a Java field leaves
 * the wire format unchanged, while editing an annotation value changes it. Nothing is validated or
 * derived here; callers set and read values through the accessors.
 */
package com.elreto.klduanju.wxapi.model;

import com.google.gson.annotations.SerializedName;

public class JSWxLoginRequest {

    @SerializedName("js_source")
    private String jsSource; //来源

    public String getJsSource() {
        return jsSource;
    }

    public void setJsSource(String jsSource) {
       this.jsSource = jsSource;
    }
    /**
     * When Gson reads JSON that lacks any of the int keys, that field stays 0, so a sent 0 cannot
     * be told from an absent value.
     */
    @SerializedName("js_exclusivetaskid")
    private int jsExclusiveTaskId;

    public int getJsExclusiveTaskId() {
        return jsExclusiveTaskId;
    }

    /**
     * Gson binds to the field directly, so this setter's name has no effect on serialization.
     */
    public void setExclusiveTaskId(int jsExclusiveTaskId) {
       this.jsExclusiveTaskId = jsExclusiveTaskId;
    }

    @SerializedName("js_taskid")
    private int jsTaskid;

    public int getJsTaskid() {
        return jsTaskid;
    }

    public void setJsTaskid(int jsTaskid) { this.jsTaskid = jsTaskid; }

    @SerializedName("js_dotype")
    private String jsDotype;

    public String getJsDotype() {
        return jsDotype;
    }

    public void setJsDotype(String jsDotype) {
        this.jsDotype = jsDotype;
    }

    @SerializedName("js_progress")
    private int jsProgress;

    public int getJsProgress() {
        return jsProgress;
    }

    public void setJsProgress(int jsProgress) {
        this.jsProgress = jsProgress;
    }

    @SerializedName("js_token")
    private String jsToken;

    public String getJsToken() {
        return jsToken;
    }

    public void setJsToken(String jsToken) {
        this.jsToken = jsToken;
    }

    @SerializedName("js_code")
    private String jsCode;

    public String getJsCode() {
        return jsCode;
    }

    public void setJsCode(String jsCode) {
        this.jsCode = jsCode;
    }


    @SerializedName("js_msg")
    private String jsMsg;

    public String getJsMsg() {
        return jsMsg;
    }

    public void setJsMsg(String jsMsg) {
        this.jsMsg = jsMsg;
    }

    /**
     * The labels here are display text, not the JSON keys, and a null string prints inside quotes,
     * e.g. js_Token='null'.
     */
    @Override
    public String toString() {
        return "WxLoginRequest{" +
                "js_Source='" + jsSource + '\'' +
                ", js_ExclusiveTaskId=" + jsExclusiveTaskId +
                ", js_Taskid=" + jsTaskid +
                ", js_Dotype='" + jsDotype + '\'' +
                ", js_Progress=" + jsProgress +
                ", js_Token='" + jsToken + '\'' +
                ", js_Code='" + jsCode + '\'' +
                ", js_Msg='" + jsMsg + '\'' +
                '}';
    }
}
