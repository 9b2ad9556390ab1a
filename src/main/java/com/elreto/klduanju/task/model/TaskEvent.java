/*
 * Mutable task event, filled through setters and turned into JSON by toJson. openId, extraTaskInfo
 * and clientTimeStamp have setters but no getters, so their values leave only through the JSON.
 * Nested objects are written through their own fields.
 */
package com.elreto.klduanju.task.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * 上报给任务页面的任务事件。JSON 键即字段名（camelCase），未设置的对象字段不写出，数值字段总会写出。
 */
public class TaskEvent {
    /**
     * Gson writes fields by reflection under their own names, so renaming any field here renames
     * its JSON key.
     */
    private int code;
    private int uid;
    private String openId;
    private String eventType;
    private String taskType;
    private int taskId;
    private int relatedTaskId;
    private String relatedTaskType;
    /**
     * Written into the output as the same JSON tree that was set.
     */
    private JsonObject extraTaskInfo;
    private int progress;
    /**
     * Flags are ints, not booleans, so the JSON carries numbers. An event that never sets one
     * sends 0.
     */
    private int isProgressNode;
    private int isSeries;
    /**
     * Stored as int, so a value that does not fit in 32 bits cannot be held here.
     */
    private int lastUpdateTime;
    private int currProgressNode;
    private int lastActionTime;
    private String deviceType;
    private String deviceId;
    /**
     * Serialized field by field as nested objects, and omitted while null.
     */
    private AdsTaskInfo adsTaskInfo;
    private WatchDuanjuTaskInfo watchDuanjuTaskInfo;
    /**
     * The only long field, so it keeps values beyond the int range of the other time fields.
     */
    private long clientTimeStamp;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getRelatedTaskId() {
        return relatedTaskId;
    }

    public void setRelatedTaskId(int relatedTaskId) {
        this.relatedTaskId = relatedTaskId;
    }

    public String getRelatedTaskType() {
        return relatedTaskType;
    }

    public void setRelatedTaskType(String relatedTaskType) {
        this.relatedTaskType = relatedTaskType;
    }

    public void setExtraTaskInfo(JsonObject extraTaskInfo) {
        this.extraTaskInfo = extraTaskInfo;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getIsProgressNode() {
        return isProgressNode;
    }

    public void setIsProgressNode(int isProgressNode) {
        this.isProgressNode = isProgressNode;
    }

    public int getIsSeries() {
        return isSeries;
    }

    public void setIsSeries(int isSeries) {
        this.isSeries = isSeries;
    }

    public int getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(int lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getCurrProgressNode() {
        return currProgressNode;
    }

    public void setCurrProgressNode(int currProgressNode) {
        this.currProgressNode = currProgressNode;
    }

    public int getLastActionTime() {
        return lastActionTime;
    }

    public void setLastActionTime(int lastActionTime) {
        this.lastActionTime = lastActionTime;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public AdsTaskInfo getAdsTaskInfo() {
        return adsTaskInfo;
    }

    public void setAdsTaskInfo(AdsTaskInfo adsTaskInfo) {
        this.adsTaskInfo = adsTaskInfo;
    }

    public WatchDuanjuTaskInfo getWatchDuanjuTaskInfo() {
        return watchDuanjuTaskInfo;
    }

    public void setWatchDuanjuTaskInfo(WatchDuanjuTaskInfo watchDuanjuTaskInfo) {
        this.watchDuanjuTaskInfo = watchDuanjuTaskInfo;
    }

    public void setClientTimeStamp(long clientTimeStamp) {
        this.clientTimeStamp = clientTimeStamp;
    }

    /**
     * Builds a default Gson on each call. For example, an event with only eventType set to "x"
     * produces "x" alongside every number at 0, such as code, uid and progress, and no openId or
     * adsTaskInfo keys. Setting a string back to null drops its key again.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
