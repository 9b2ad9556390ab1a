/*
 * Holds one forum item as a plain data object that Gson maps to and from JSON, with each field
 * bound to a lowercase wire key by its annotation. Values come in by deserializing a JSON string
 * or through the setters. They go out through the getters, toString or the JSON methods.
 * ForumFavorInfo and ForumThreadInfo extend this class, so these fields and keys are shared by
 * both and appear in their JSON too. Each JSON call builds a fresh Gson instance, and no state is
 * kept beyond the fields.
 */
package com.elreto.klduanju.forum.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Fields are public and also have getters and setters; both paths read and write the same storage,
 * so subclasses and callers may use either one.
 */
public class ForumBasicItemInfo implements Serializable {

    /**
     * Changing this value makes Java serialization reject instances serialized before the change,
     * throwing InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The annotation string, not the field name, sets the JSON key; when a key is absent on input,
     * int fields stay 0 and String fields stay null.
     */
    @SerializedName("itemid")
    public int itemId;

    @SerializedName("idtype")
    public String idType;

    @SerializedName("title")
    public String title;

    @SerializedName("description")
    public String description;

    @SerializedName("dateline")
    public String dateLine;

    @SerializedName("icon")
    public String icon;

    @SerializedName("url")
    public String url;

    @SerializedName("picPath")
    public String picPath;

    @SerializedName("picremote")
    public int picRemote;

    @SerializedName("coverimage")
    public String coverImage;

    @SerializedName("views")
    public int views;

    @SerializedName("sharetimes")
    public int shareTimes;

    @SerializedName("favtimes")
    public int favTimes;

    @SerializedName("categoryname")
    public String categoryName;

    @SerializedName("authorid")
    public int authorId;

    @SerializedName("author")
    public String author;

    public String getIdType() {
        return idType;
    }

    public int getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDateLine() {
        return dateLine;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getPicPath() {
        return picPath;
    }

    public int getPicRemote() {
        return picRemote;
    }

    public int getViews() {
        return views;
    }

    public int getShareTimes() {
        return shareTimes;
    }

    public int getFavTimes() {
        return favTimes;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDateLine(String dateLine) {
        this.dateLine = dateLine;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public void setPicRemote(int picRemote) {
        this.picRemote = picRemote;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public void setShareTimes(int shareTimes) {
        this.shareTimes = shareTimes;
    }

    public void setFavTimes(int favTimes) {
        this.favTimes = favTimes;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
    
    @Override
    public String toString() {
        // Every value, the ints included, is wrapped in single quotes, so views of 12 prints as
        // views='12' and a null title prints as title='null'.
        return "ForumThreadInfo{" +
                "author='" + author + '\'' +
                ", authorid='" + authorId + '\'' +
                ", itemid='" + itemId + '\'' +
                ", idtype='" + idType + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", dateline='" + dateLine + '\'' +
                ", icon='" + icon + '\'' +
                ", url='" + url + '\'' +
                ", coverimage='" + coverImage + '\'' +
                ", views='" + views + '\'' +
                ", sharetimes='" + shareTimes + '\'' +
                ", favtimes='" + favTimes + '\'' +
                ", categoryname='" + categoryName + '\'' +
                '}';
    }

    /**
     * Default Gson settings leave out null fields, so an object with only title set becomes JSON
     * holding title plus every int field as 0.
     */
    public String serialize() {
		return new Gson().toJson(this);
	}

    /**
     * Keys that map to no field are ignored, malformed JSON throws JsonSyntaxException, and a null
     * or empty string yields null rather than an object.
     */
    public static ForumBasicItemInfo deserialize(final String jsonString) {
		return new Gson().fromJson(jsonString, ForumBasicItemInfo.class);
	}

	/**
	 * Produces the same output as serialize, and fromJson likewise mirrors deserialize.
	 */
	public String toJson() {
		return new Gson().toJson(this);
	}

	public static ForumBasicItemInfo fromJson(final String jsonString) {
		return new Gson().fromJson(jsonString, ForumBasicItemInfo.class);
	}

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getAuthorId() {
        return authorId;
    }

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }
}
