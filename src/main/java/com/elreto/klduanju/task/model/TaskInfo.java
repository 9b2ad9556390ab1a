/*
 * Holds one task as a JSON payload describes it. Gson maps the annotated keys onto fields,
 * including nested SeriesTaskItem objects and a String-keyed map of them for series tasks. The
 * helpers toJson, serialize, fromJson, deserialize and fromJsonWithTypeToken each build a new
 * Gson, so an instance carries no serializer state and each pair behaves the same.
 * TaskServerResponse nests one of these under taskinfo. Apart from noPerm and appliesFull, which
 * start false, every field takes 0, false or null when its key is missing.
 */
package com.elreto.klduanju.task.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class TaskInfo {

    /**
     * taskid is an int. A value outside int range, for example 3000000000, or a non-numeric one
     * makes Gson fail on the whole object.
     */
    @SerializedName("taskid")
    private int taskId;

    @SerializedName("relatedtaskid")
    private int relatedTaskId;

    @SerializedName("exclusivetaskid")
    private int exclusiveTaskId;

    /**
     * available and the other int flags hold whatever number the JSON carries; nothing here limits
     * them to 0 or 1.
     */
    @SerializedName("available")
    private int available;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("icon")
    private String icon;

    @SerializedName("applicants")
    private int applicants;

    @SerializedName("achievers")
    private int achievers;

    @SerializedName("tasklimits")
    private int taskLimits;

    @SerializedName("applyperm")
    private String applyPerm;

    @SerializedName("scriptname")
    private String scriptName;

    /**
     * starttime, endtime and applytime are longs, so they accept values above 2147483647.
     * lastupdate, series_lastactiontime and elreto_dateline are ints, and parsing fails for
     * anything larger than that.
     */
    @SerializedName("starttime")
    private long startTime;

    @SerializedName("endtime")
    private long endTime;

    @SerializedName("period")
    private int period;

    @SerializedName("periodtype")
    private int periodType;
    @SerializedName("reward")
    private String reward;

    /**
     * prize and bonus are ints here, while AdsTaskInfo stores prize as a String, so the same key
     * must carry a number in this payload.
     */
    @SerializedName("prize")
    private int prize;

    @SerializedName("bonus")
    private int bonus;

    @SerializedName("displayorder")
    private int displayOrder;

    @SerializedName("version")
    private String version;

    /**
     * "dateline" stays a String. "elreto_dateline" further down is a separate int field with its
     * own key.
     */
    @SerializedName("dateline")
    private String dateLine;

    @SerializedName("applytime")
    private long applyTime;

    @SerializedName("status")
    private int status;

    @SerializedName("csc")
    private String csc;

    @SerializedName("grouprequired")
    private String groupRequired;

    @SerializedName("viewmessage")
    private String viewMessage;

    public int getIsProgressNode() {
        return isProgressNode;
    }

    public void setIsProgressNode(int isProgressNode) {
        this.isProgressNode = isProgressNode;
    }

    /**
     * The progress and series keys from here on use snake_case, unlike the run-together lowercase
     * keys above. Each key must match the JSON spelling exactly, or its field keeps its default.
     */
    @SerializedName("is_progress_node")
    private int isProgressNode;

    public int getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(int lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    @SerializedName("lastupdate")
    private int lastUpdate;

    /**
     * next_phase_reward is parsed as a full SeriesTaskItem. A missing key or a JSON null leaves it
     * null.
     */
    @SerializedName("next_phase_reward")
    private SeriesTaskItem nextPhaseReward;

    public SeriesTaskItem getNextPhaseReward() {
        return nextPhaseReward;
    }

    public void setNextPhaseReward(SeriesTaskItem nextPhaseReward) {
        this.nextPhaseReward = nextPhaseReward;
    }

    public int getCurrProgressNode() {
        return currProgressNode;
    }

    public void setCurrProgressNode(int currProgressNode) {
        this.currProgressNode = currProgressNode;
    }

    public int getNextProgressNode() {
        return nextProgressNode;
    }

    public void setNextProgressNode(int nextProgressNode) {
        this.nextProgressNode = nextProgressNode;
    }

    @SerializedName("curr_progress_node")
    private int currProgressNode;

    @SerializedName("next_progress_node")
    private int nextProgressNode;

    public int getSeriesNum() {
        return seriesNum;
    }

    public void setSeriesNum(int seriesNum) {
        this.seriesNum = seriesNum;
    }

    @SerializedName("series_num")
    private int seriesNum;

    /**
     * Each key of the series_all_status JSON object becomes a String map key, and each value is
     * parsed as a SeriesTaskItem. When the key is absent the getter returns null, not an empty
     * map. The getter hands out the stored map itself, so a caller's edits change this task.
     */
    @SerializedName("series_all_status")
    private Map<String, SeriesTaskItem> seriesAllStatus;

    public Map<String, SeriesTaskItem> getSeriesAllStatus() {
        return seriesAllStatus;
    }

    public void setSeriesAllStatus(Map<String, SeriesTaskItem> seriesAllStatus) {
        this.seriesAllStatus = seriesAllStatus;
    }

    public int getSeriesLastActionTime() {
        return seriesLastActionTime;
    }

    public void setSeriesLastActionTime(int seriesLastActionTime) {
        this.seriesLastActionTime = seriesLastActionTime;
    }

    @SerializedName("series_lastactiontime")
    private int seriesLastActionTime;

    public int getSeriesProgress() {
        return seriesProgress;
    }

    public void setSeriesProgress(int seriesProgress) {
        this.seriesProgress = seriesProgress;
    }

    @SerializedName("series_progress")
    private int seriesProgress;

    @SerializedName("uid")
    private int uid;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @SerializedName("isseries")
    private int isSeries;

    public int getIsSeries() {
        return isSeries;
    }

    public void setIsSeries(int isSeries) {
        this.isSeries = isSeries;
    }

    // Getter and Setter methods
    public int getTaskId() {
        return taskId;
    }

    public int getRelatedTaskId() {
        return relatedTaskId;
    }

    public int getExclusiveTaskId() {
        return exclusiveTaskId;
    }

    public int getAvailable() {
        return available;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public int getApplicants() {
        return applicants;
    }

    public int getAchievers() {
        return achievers;
    }

    public int getTaskLimits() {
        return taskLimits;
    }

    public String getApplyPerm() {
        return applyPerm;
    }

    public String getScriptName() {
        return scriptName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getPeriod() {
        return period;
    }

    public int getPeriodType() {
        return periodType;
    }

    public String getReward() {
        return reward;
    }

    public int getPrize() {
        return prize;
    }

    public int getBonus() {
        return bonus;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public String getVersion() {
        return version;
    }

    public String getDateLine() {
        return dateLine;
    }

    public long getApplyTime() {
        return applyTime;
    }

    public int getStatus() {
        return status;
    }

    public String getCsc() {
        return csc;
    }

    public String getGroupRequired() {
        return groupRequired;
    }

    public String getViewMessage() {
        return viewMessage;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public void setRelatedTaskId(int relatedTaskId) {
        this.relatedTaskId = relatedTaskId;
    }

    public void setExclusiveTaskId(int exclusiveTaskId) {
        this.exclusiveTaskId = exclusiveTaskId;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setApplicants(int applicants) {
        this.applicants = applicants;
    }

    public void setAchievers(int achievers) {
        this.achievers = achievers;
    }

    public void setTaskLimits(int taskLimits) {
        this.taskLimits = taskLimits;
    }

    public void setApplyPerm(String applyPerm) {
        this.applyPerm = applyPerm;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setPeriodType(int periodType) {
        this.periodType = periodType;
    }

    public void setReward(String reward) {
        this.reward = reward;
    }

    public void setPrize(int prize) {
        this.prize = prize;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDateLine(String dateLine) {
        this.dateLine = dateLine;
    }

    public void setApplyTime(long applyTime) {
        this.applyTime = applyTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCsc(String csc) {
        this.csc = csc;
    }

    public void setGroupRequired(String groupRequired) {
        this.groupRequired = groupRequired;
    }

    public void setViewMessage(String viewMessage) {
        this.viewMessage = viewMessage;
    }

    /**
     * Uses default Gson settings, so null fields are omitted. A task without series_all_status or
     * phase_reward therefore produces no such keys, while every int, long and boolean field is
     * always written.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Produces exactly the same text as toJson.
     */
    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Returns null for null input. It throws JsonSyntaxException on malformed text or on a type
     * mismatch such as a word under taskid; unknown keys are skipped.
     */
    public static TaskInfo deserialize(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, TaskInfo.class);
    }


    public static TaskInfo fromJson(String str) {
        return new Gson().fromJson(str, TaskInfo.class);
    }

    /**
     * The TypeToken stands for plain TaskInfo, which has no type parameters, so the result is
     * identical to fromJson. The token form changes the outcome only for generic types.
     */
    public static TaskInfo fromJsonWithTypeToken(String json) {
        Gson gson = new Gson();
        Type type = new TypeToken<TaskInfo>() {}.getType(); // 指定泛型类型
        return gson.fromJson(json, type);
    }

    public int getElretoDateline() {
        return elretoDateline;
    }

    public void setElretoDateline(int elretoDateline) {
        this.elretoDateline = elretoDateline;
    }

    @SerializedName("elreto_dateline")
    private int elretoDateline;

    public SeriesTaskItem getPhaseReward() {
        return phaseReward;
    }

    public void setPhaseReward(SeriesTaskItem phaseReward) {
        this.phaseReward = phaseReward;
    }

    /**
     * phase_reward is a separate key from next_phase_reward. Both are parsed as SeriesTaskItem,
     * and either may be null on its own.
     */
    @SerializedName("phase_reward")
    private SeriesTaskItem phaseReward;


    public int getAllowApply() {
        return allowApply;
    }

    public void setAllowApply(int allowApply) {
        this.allowApply = allowApply;
    }

    @SerializedName("allowapply")
    private int allowApply;

    /**
     * allowApplyTime is filled only from the JSON key t. Changing the annotation would stop this
     * field from being read.
     */
    @SerializedName("t")
    private String allowApplyTime;

    public String getAllowApplyTime() {
        return allowApplyTime;
    }

    public void setAllowApplyTime(String allowApplyTime) {
        this.allowApplyTime = allowApplyTime;
    }

    /**
     * noPerm and appliesFull start false from their initializers. Gson keeps that value when the
     * key is absent, because it builds TaskInfo through the implicit no-argument constructor,
     * which runs these initializers.
     */
    @SerializedName("noperm")
    private boolean noPerm=false;

    @SerializedName("appliesfull")
    private boolean appliesFull=false;

    public boolean isNoPerm() {
        return noPerm;
    }

    public void setNoPerm(boolean noPerm) {
        this.noPerm = noPerm;
    }

    public boolean isAppliesFull() {
        return appliesFull;
    }

    public void setAppliesFull(boolean appliesFull) {
        this.appliesFull = appliesFull;
    }

    public int getProgressDuration() {
        return progressDuration;
    }

    public void setProgressDuration(int progressDuration) {
        this.progressDuration = progressDuration;
    }

    @SerializedName("progress_duration")
    private int progressDuration;
}
