/*
 * Holds the data for unlocking an attachment through a task: the user, task type and task id being
 * unlocked, plus the attachment's ids, encoded id and URLs, all mapped to snake_case keys. toJson
 * and serialize build a pretty-printing Gson, so they emit indented, multi-line JSON. deserialize
 * and fromJson use a plain Gson, which reads either layout. Fields of ExtraTaskInfo would be
 * included as well, but it declares none.
 */
package com.elreto.klduanju.task.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * Gson collects fields along the superclass chain. A field added to ExtraTaskInfo with a key
 * already used here, such as unlock_uid, makes Gson throw IllegalArgumentException because the key
 * is declared twice.
 */
public class UnlockAttachmentTaskInfo extends ExtraTaskInfo {

    public int getUnlockUid() {
        return unlockUid;
    }

    public void setUnlockUid(int unlockUid) {
        this.unlockUid = unlockUid;
    }

    @SerializedName("unlock_uid")
    private int unlockUid;


    public String getUnlockTaskType() {
        return unlockTaskType;
    }

    public void setUnlockTaskType(String unlockTaskType) {
        this.unlockTaskType = unlockTaskType;
    }

    @SerializedName("unlock_task_type")
    private String unlockTaskType;

    public int getUnlockTaskId() {
        return unlockTaskId;
    }

    public void setUnlockTaskId(int unlockTaskId) {
        this.unlockTaskId = unlockTaskId;
    }

    @SerializedName("unlock_task_id")
    private int unlockTaskId;

    public String getAttachPayUrl() {
        return attachPayUrl;
    }

    public void setAttachPayUrl(String attachPayUrl) {
        this.attachPayUrl = attachPayUrl;
    }

    @SerializedName("attach_pay_url")
    private String attachPayUrl;
    @SerializedName("attach_uid")
    private int attachUid;

    @SerializedName("attach_aid")
    private int attachAid;

    @SerializedName("attach_tid")
    private int attachTid;

    /**
     * attach_aidencode is stored as a String next to the numeric attach_aid; nothing in this class
     * derives one from the other.
     */
    @SerializedName("attach_aidencode")
    private String attachAidEncode;

    public int getAttachUid() {
        return attachUid;
    }

    public void setAttachUid(int attachUid) {
        this.attachUid = attachUid;
    }

    public int getAttachAid() {
        return attachAid;
    }

    public void setAttachAid(int attachAid) {
        this.attachAid = attachAid;
    }

    public int getAttachTid() {
        return attachTid;
    }

    public void setAttachTid(int attachTid) {
        this.attachTid = attachTid;
    }

    public String getAttachAidEncode() {
        return attachAidEncode;
    }

    public void setAttachAidEncode(String attachAidEncode) {
        this.attachAidEncode = attachAidEncode;
    }

    /**
     * The output spans several indented lines. Null fields such as an unset attachRedirectUrl are
     * still omitted, while the int fields appear even when 0.
     */
    public String toJson() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this);
    }

    public String serialize() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(this);
    }

    /**
     * A plain Gson also reads the indented text from serialize, since whitespace between tokens is
     * ignored. It returns null for null input.
     */
    public static UnlockAttachmentTaskInfo deserialize(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, UnlockAttachmentTaskInfo.class);
    }


    public static UnlockAttachmentTaskInfo fromJson(String str) {
        return new Gson().fromJson(str, UnlockAttachmentTaskInfo.class);
    }

    public String getAttachRedirectUrl() {
        return attachRedirectUrl;
    }

    public void setAttachRedirectUrl(String attachRedirectUrl) {
        this.attachRedirectUrl = attachRedirectUrl;
    }

    @SerializedName("attach_redirect_url")
    private String attachRedirectUrl;
}
