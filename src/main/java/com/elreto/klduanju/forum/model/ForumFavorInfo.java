/*
 * Extends the shared item model with the favorite-record keys favid, uid, id and spaceuid. It
 * reads and writes the whole record as JSON through Gson, inherited fields included.
 */
package com.elreto.klduanju.forum.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ForumFavorInfo extends ForumBasicItemInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * None of these four keys may repeat a key from the parent class, because Gson refuses a class
     * whose fields share a JSON name.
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
     * Exposes the field bound to the uid key, and setUserId writes that same field.
     */
    public int getUserId() {
        return uid;
    }

    public int getId() {
        return id;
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
        // Labels picPath as favpic and coverImage as picurl, so a coverImage of a.png shows as
        // picurl='a.png'.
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
                ", favpic='" + picPath + '\'' +
                ", picremote='" + picRemote + '\'' +
                ", picurl='" + coverImage + '\'' +
                '}';
    }

    public String serialize() {
        return new Gson().toJson(this);
    }

    /**
     * Returns a ForumFavorInfo whose inherited fields are also filled from their keys in the same
     * JSON object.
     */
    public static ForumFavorInfo deserialize(final String jsonString) {
        return new Gson().fromJson(jsonString, ForumFavorInfo.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static ForumFavorInfo fromJson(final String jsonString) {
        return new Gson().fromJson(jsonString, ForumFavorInfo.class);
    }
}
