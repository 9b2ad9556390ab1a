/*
 * Extends the shared item model with the thread keys favid, uid, id and spaceuid. It converts the
 * full record to and from JSON through Gson, inherited fields included.
 */
package com.elreto.klduanju.forum.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ForumThreadInfo extends ForumBasicItemInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These keys sit beside the parent's keys in one flat JSON object, so they must stay distinct
     * from them for Gson to accept the class.
     */
    @SerializedName("favid")
    private int favId;

    @SerializedName("uid")
    private int uid;

    @SerializedName("id")
    private int id;

    @SerializedName("spaceuid")
    private int spaceUid;

    public int getFavId() {
        return favId;
    }

    /**
     * Reads the field bound to the uid key.
     */
    public int getUserId() {
        return uid;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the inherited idType field, the same value the parent getter gives.
     */
    public String getIdType() {
        return this.idType;
    }

    public int getSpaceUid() {
        return spaceUid;
    }

    public void setFavId(int favId) {
        this.favId = favId;
    }

    public void setUserId(int uid) {
        this.uid = uid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSpaceUid(int spaceUid) {
        this.spaceUid = spaceUid;
    }

    @Override
    public String toString() {
        // Unlike ForumFavorInfo, this labels picPath as picpath, while coverImage still prints
        // under picurl.
        return "ForumThreadInfo{" +
                "favid='" + favId + '\'' +
                ", uid='" + uid + '\'' +
                ", id='" + id + '\'' +
                ", idtype='" + idType + '\'' +
                ", spaceuid='" + spaceUid + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", dateline='" + dateLine + '\'' +
                ", icon='" + icon + '\'' +
                ", url='" + url + '\'' +
                ", picpath='" + picPath + '\'' +
                ", picremote='" + picRemote + '\'' +
                ", picurl='" + coverImage + '\'' +
                '}';
    }

    public String serialize() {
        return new Gson().toJson(this);
    }

    /**
     * Inherited fields are filled too; a null or empty string yields null, and malformed input
     * throws JsonSyntaxException.
     */
    public static ForumThreadInfo deserialize(final String jsonString) {
        return new Gson().fromJson(jsonString, ForumThreadInfo.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static ForumThreadInfo fromJson(final String jsonString) {
        return new Gson().fromJson(jsonString, ForumThreadInfo.class);
    }
}
