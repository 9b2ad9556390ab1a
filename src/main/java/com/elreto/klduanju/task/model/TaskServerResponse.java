/*
 * Wraps one server reply about a task: a numeric code, a message, identifiers, and the nested
 * TaskInfo and TaskVars objects that Gson fills from taskinfo and taskvars. The class has no
 * parsing helper of its own. A nested object whose key is missing comes back null.
 */
package com.elreto.klduanju.task.model;

import com.google.gson.annotations.SerializedName;

public class TaskServerResponse {
    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @SerializedName("uid")
    private int uid;

    @SerializedName("code")
    private int code;

    @SerializedName("taskid")
    private int taskId;

    @SerializedName("draw_progress")
    private int drawProgress;

    /**
     * The field is named message, but the JSON key is msg.
     */
    @SerializedName("msg")
    private String message;

    @SerializedName("dotype")
    private String doType;

    /**
     * taskinfo is parsed with TaskInfo's own annotations. A type mismatch inside it, such as a
     * non-numeric taskid, makes parsing of the whole response fail.
     */
    @SerializedName("taskinfo")
    private TaskInfo taskInfo;

    /**
     * taskvars leads through TaskVars.complete to TaskCompleteConditions, and each link may be
     * null when its key is absent.
     */
    @SerializedName("taskvars")
    private TaskVars taskVars;

    @SerializedName("tasktype")
    private String taskType;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public void setDrawProgress(int drawProgress) {
        this.drawProgress = drawProgress;
    }

    public int getDrawProgress() {
        return drawProgress;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setDoType(String doType) {
        this.doType = doType;
    }

    public String getDoType() {
        return doType;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public TaskVars getTaskVars() {
        return taskVars;
    }

    public void setTaskVars(TaskVars taskVars) {
        this.taskVars = taskVars;
    }


    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
}
