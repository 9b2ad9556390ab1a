/*
 * Holds one short-drama watch task (drama id, type, episode index, title, group id, duration and
 * source tag) as a plain bean that Gson maps to and from JSON. toJson and serialize write the
 * object to a JSON string, and fromJson and deserialize read one back. Each call builds its own
 * Gson instance, so no serializer state is shared between calls. Every JSON key is pinned by
 * @SerializedName to the current field name, so renaming a Java field does not change the wire
 * format.
 */
package com.elreto.klduanju.task.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 短剧任务数据
 */
public class WatchDuanjuTaskInfo {
    @SerializedName("dramaId")
    private long dramaId;       //剧集id

    @SerializedName("dramaType")
    private String dramaType;     //剧集类型

    @SerializedName("dramaIndex")
    private int dramaIndex;       //第几集

    @SerializedName("dramaTitle")
    private String dramaTitle;

    @SerializedName("dramaGroupId")
    private long dramaGroupId;

    @SerializedName("dramaDuration")
    private int dramaDuration;    //观看时长

    @SerializedName("sourceTag")
    private String sourceTag;

    /**
     * Produces exactly the same string as serialize(); the two methods are interchangeable.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Same behaviour as fromJson(). Keys missing from the input leave their fields at Java
     * defaults: 0 for the numbers and null for the strings. Unknown keys are ignored.
     */
    public static WatchDuanjuTaskInfo deserialize(String data) {
        Gson gson = new Gson();
        return gson.fromJson(data, WatchDuanjuTaskInfo.class);
    }

    public static WatchDuanjuTaskInfo fromJson(String data) {
        Gson gson = new Gson();
        return gson.fromJson(data, WatchDuanjuTaskInfo.class);
    }

    public long getDramaId() {
        return dramaId;
    }

    public void setDramaId(long dramaId) {
        this.dramaId = dramaId;
    }

    public String getDramaType() {
        return dramaType;
    }

    public void setDramaType(String dramaType) {
        this.dramaType = dramaType;
    }

    public int getDramaIndex() {
        return dramaIndex;
    }

    public void setDramaIndex(int dramaIndex) {
        this.dramaIndex = dramaIndex;
    }

    public String getDramaTitle() {
        return dramaTitle;
    }

    public void setDramaTitle(String dramaTitle) {
        this.dramaTitle = dramaTitle;
    }

    public long getDramaGroupId() {
        return dramaGroupId;
    }

    public void setDramaGroupId(long dramaGroupId) {
        this.dramaGroupId = dramaGroupId;
    }

    public int getDramaDuration() {
        return dramaDuration;
    }

    public void setDramaDuration(int dramaDuration) {
        this.dramaDuration = dramaDuration;
    }

    public String getSourceTag() {
        return sourceTag;
    }

    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }
}
