/*
 * Groups the completion conditions that Gson reads from the complete object inside taskvars,
 * mapping each key to its own TaskVariable. The class only stores and returns these references.
 * Any key absent from the JSON leaves its getter returning null, so each one needs a null check
 * before use.
 */
package com.elreto.klduanju.task.model;

import com.google.gson.annotations.SerializedName;

public class TaskCompleteConditions {

    @SerializedName("act")
    private TaskVariable act;

    @SerializedName("num")
    private TaskVariable num;

    @SerializedName("time")
    private TaskVariable time;

    /**
     * dateline here is a TaskVariable, while TaskInfo reads its own dateline key as a String. The
     * two keys live in different JSON objects and do not clash.
     */
    @SerializedName("dateline")
    private TaskVariable dateline;

    @SerializedName("starttime")
    private TaskVariable startTime;

    @SerializedName("endtime")
    private TaskVariable endTime;

    @SerializedName("lastactiontime")
    private TaskVariable lastActionTime;

    public TaskVariable getAct() {
        return act;
    }

    public void setAct(TaskVariable act) {
        this.act = act;
    }

    public TaskVariable getNum() {
        return num;
    }

    public void setNum(TaskVariable num) {
        this.num = num;
    }

    public TaskVariable getTime() {
        return time;
    }

    public void setTime(TaskVariable time) {
        this.time = time;
    }

    public TaskVariable getDateline() {
        return dateline;
    }

    public void setDateline(TaskVariable dateline) {
        this.dateline = dateline;
    }

    public TaskVariable getStartTime() {
        return startTime;
    }

    public void setStartTime(TaskVariable startTime) {
        this.startTime = startTime;
    }

    public TaskVariable getEndTime() {
        return endTime;
    }

    public void setEndTime(TaskVariable endTime) {
        this.endTime = endTime;
    }

    public TaskVariable getLastActionTime() {
        return lastActionTime;
    }

    public void setLastActionTime(TaskVariable lastActionTime) {
        this.lastActionTime = lastActionTime;
    }

    public TaskVariable getSeriesConfig() {
        return seriesConfig;
    }

    public void setSeriesConfig(TaskVariable seriesConfig) {
        this.seriesConfig = seriesConfig;
    }

    /**
     * seriesconfig is declared after its accessors. Field position does not change how Gson maps
     * it; the mapping rests only on the annotation's key.
     */
    @SerializedName("seriesconfig")
    private TaskVariable seriesConfig;
}
