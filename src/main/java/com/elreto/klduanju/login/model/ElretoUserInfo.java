/*
 * Holds the profile of a logged-in user and converts it to and from JSON with Gson. The
 * @SerializedName keys let snake_case JSON keys such as avatar_url land in camelCase fields. The
 * object can also travel through Java serialization, since it implements Serializable. Callers
 * either fill it through the long constructor and the setters, or rebuild it from a JSON string
 * with deserialize or fromJson, which behave identically.
 */
package com.elreto.klduanju.login.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ElretoUserInfo implements Serializable {
    /**
     * Fixed at 1, so Java-serialized copies stay readable after fields are added or removed: new
     * fields come back as 0, false or null. Gson skips static fields, so this value never appears
     * in the JSON.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Gson uses this no-argument constructor when building an instance from JSON, so any key
     * missing from the JSON leaves its field at 0, false or null.
     */
    public ElretoUserInfo() {
    }

    /**
     * Sets 18 of the 19 fields. inviteCode is not a parameter, so it stays null until
     * setInviteCode or a JSON key invite_code fills it.
     */
    public ElretoUserInfo(boolean isnewuser, int uid, String username, String avatar_url, int secmobilestatus, String email, int avatarstatus,
                            String regdate, int credits, int excredit_coin_count, int excredit_cash_count, String groupid,
                            String groupexpiry, String extgroupids,String openid,String unionid,int disablesec,String wechatAvatar) {
        this.isnewuser = isnewuser;
        this.uid = uid;
        this.username = username;
        this.avatarUrl = avatar_url;
        this.secmobilestatus = secmobilestatus;
        this.email = email;
        this.avatarstatus = avatarstatus;

        this.regdate = regdate;
        this.credits = credits;
        this.excreditCoinCount = excredit_coin_count;
        this.excreditCashCount = excredit_cash_count;

        this.groupid = groupid;
        this.groupexpiry = groupexpiry;
        this.extgroupids = extgroupids;

        this.openid = openid;
        this.unionid = unionid;
        this.disablesec = disablesec;
        this.wechatAvatar = wechatAvatar;
    }

    /**
     * The getter name has no effect on the JSON, because Gson reads and writes the fields directly
     * rather than through getters or setters.
     */
    public boolean isIsnewuser() {
        return isnewuser;
    }

    public void setIsnewuser(boolean isnewuser) {
        this.isnewuser = isnewuser;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getSecmobilestatus() {
        return secmobilestatus;
    }

    public void setSecmobilestatus(int secmobilestatus) {
        this.secmobilestatus = secmobilestatus;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getAvatarstatus() {
        return avatarstatus;
    }

    public void setAvatarstatus(int avatarstatus) {
        this.avatarstatus = avatarstatus;
    }

    public String getRegdate() {
        return regdate;
    }

    public void setRegdate(String regdate) {
        this.regdate = regdate;
    }

    public int getCredits() {
        return credits;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    public int getExcreditCoinCount() {
        return excreditCoinCount;
    }

    public void setExcreditCoinCount(int excreditCoinCount) {
        this.excreditCoinCount = excreditCoinCount;
    }

    public int getExcreditCashCount() {
        return excreditCashCount;
    }

    public void setExcreditCashCount(int excreditCashCount) {
        this.excreditCashCount = excreditCashCount;
    }

    public String getGroupid() {
        return groupid;
    }

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public String getGroupexpiry() {
        return groupexpiry;
    }

    public void setGroupexpiry(String groupexpiry) {
        this.groupexpiry = groupexpiry;
    }

    public String getExtgroupids() {
        return extgroupids;
    }

    public void setExtgroupids(String extgroupids) {
        this.extgroupids = extgroupids;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public int getDisablesec() {
        return disablesec;
    }

    public void setDisablesec(int disablesec) {
        this.disablesec = disablesec;
    }

    public String getWechatAvatar() {
        return wechatAvatar;
    }

    public void setWechatAvatar(String wechatAvatar) {
        this.wechatAvatar = wechatAvatar;
    }

    /**
     * Gives the same output as serialize(). Null String fields are left out, while int and boolean
     * fields are always written; for example, a fresh instance gives uid 0 and isnewuser false but
     * no username key.
     */
    public String toJson()
    {
        return new Gson().toJson(this);
    }

    public String serialize()
    {
        return new Gson().toJson(this);
    }

    public static ElretoUserInfo deserialize(String json)
    {
        return (new Gson()).fromJson(json, ElretoUserInfo.class);
    }
    /**
     * Same as deserialize(). A null json argument returns null, and malformed JSON throws Gson's
     * JsonSyntaxException, so callers must handle both.
     */
    public static ElretoUserInfo fromJson(String json)
    {
        return (new Gson()).fromJson(json, ElretoUserInfo.class);
    }

    @SerializedName("isnewuser")
    private  boolean isnewuser;

    @SerializedName("uid")
    private  int uid;

    @SerializedName("username")
    private  String username;

    /**
     * The annotation alone fixes the JSON key. Renaming the Java field keeps stored JSON readable,
     * while changing the annotation string breaks it.
     */
    @SerializedName("avatar_url")
    private  String avatarUrl;


    @SerializedName("secmobilestatus")
    private  int secmobilestatus;

    @SerializedName("email")
    private  String email;

    @SerializedName("avatarstatus")
    private  int avatarstatus;

    @SerializedName("regdate")
    private  String regdate;

    @SerializedName("credits")
    private  int credits;

    @SerializedName("excredit_coin_count")
    private  int excreditCoinCount;

    @SerializedName("excredit_cash_count")
    private  int excreditCashCount;

    /** 用户组id */
    @SerializedName("groupid")
    private  String groupid;

    /**
     * Group id, expiry and extra group ids are kept as raw strings; this class does no parsing or
     * date handling on them.
     */
    @SerializedName("groupexpiry")
    private  String groupexpiry;
    @SerializedName("extgroupids")
    private  String extgroupids;

    @SerializedName("openid")
    private  String openid;

    @SerializedName("unionid")
    private  String unionid;

    @SerializedName("disablesec")
    private  int disablesec;

    @SerializedName("wechat_avatar")
    private  String wechatAvatar;

    /**
     * Declared after the other fields and left out of the constructor; it is filled only by the
     * setter below or by the invite_code key.
     */
    @SerializedName("invite_code")
    private  String inviteCode;

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }
}
