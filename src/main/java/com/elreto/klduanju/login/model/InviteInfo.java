/*
 * Carries one invitation between an inviter and an invitee, with names, avatar, code, token,
 * description and acceptance. It converts to and from JSON through Gson, using the snake_case keys
 * given by @SerializedName. Unlike ElretoUserInfo it does not implement Serializable, so it moves
 * between components only as a JSON string or in memory.
 */
package com.elreto.klduanju.login.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 邀请信息实体类
 */
public class InviteInfo {

    @SerializedName("inviter_uid")
    private  int inviterUid;

    @SerializedName("inviter_username")
    private  String inviterUserName;

    @SerializedName("inviter_avatar_url")
    private  String inviterAvatarUrl;

    @SerializedName("invitee_uid")
    private  int inviteeUid;

    /**
     * 邀请码
     */
    @SerializedName("invite_code")
    private  String inviteCode;

    @SerializedName("token")
    private  String token;

    @SerializedName("invite_description")
    private  String inviteDescription;


    /**
     * A Boolean rather than a boolean, so a JSON object without accept leaves it null, which stays
     * distinguishable from an explicit false.
     */
    @SerializedName("accept")
    private  Boolean accept;


    public InviteInfo() {
    }

    /**
     * Sets only the two uids, the code and the token. Names, avatar, description and accept stay
     * null until they are set or read from JSON.
     */
    public InviteInfo(int inviterUid, int inviteeUid, String inviteCode, String token) {
        this.inviterUid = inviterUid;
        this.inviteeUid = inviteeUid;
        this.inviteCode = inviteCode;
        this.token = token;
    }

    public int getInviterUid() {
        return inviterUid;
    }

    public void setInviterUid(int inviterUid) {
        this.inviterUid = inviterUid;
    }

    public int getInviteeUid() {
        return inviteeUid;
    }

    public void setInviteeUid(int inviteeUid) {
        this.inviteeUid = inviteeUid;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        // The labels here differ from the JSON keys (for example description versus
        // invite_description), and the uids are quoted as text, so this output cannot be passed to
        // deserialize.
        return "InviteInfo{" +
                "inviterUid='" + inviterUid + '\'' +
                ", inviterUsername ='" + inviterUserName + '\'' +
                ", inviterAvatarUrl ='" + inviterAvatarUrl + '\'' +
                ", inviteeUid='" + inviteeUid + '\'' +
                ", inviteCode='" + inviteCode + '\'' +
                ", description='" + inviteDescription + '\'' +
                ", token='" + token + '\'' +
                ", accept='" + accept + '\'' +
                '}';
    }

    /**
     * Static, unlike ElretoUserInfo.serialize(). Null fields are left out of the JSON.
     */
    public static String serialize(InviteInfo info)
    {
        return new Gson().toJson(info);
    }

    public static InviteInfo deserialize(String json)
    {
        // Missing int keys give 0 and missing strings give null. A null json argument returns
        // null, and malformed JSON throws JsonSyntaxException.
        return (new Gson()).fromJson(json, InviteInfo.class);
    }

    public String getInviterUserName() {
        return inviterUserName;
    }

    public void setInviterUserName(String inviterUserName) {
        this.inviterUserName = inviterUserName;
    }

    public String getInviterAvatarUrl() {
        return inviterAvatarUrl;
    }

    public void setInviterAvatarUrl(String inviterAvatarUrl) {
        this.inviterAvatarUrl = inviterAvatarUrl;
    }

    public String getInviteDescription() {
        return inviteDescription;
    }

    public void setInviteDescription(String inviteDescription) {
        this.inviteDescription = inviteDescription;
    }

    public Boolean getAccept() {
        return accept;
    }

    public void setAccept(Boolean accept) {
        this.accept = accept;
    }

}
