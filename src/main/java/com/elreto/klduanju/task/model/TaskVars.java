/*
 * Single-field wrapper that lets the complete object under taskvars parse as
 * TaskCompleteConditions; the field is null when that key is missing.
 */
package com.elreto.klduanju.task.model;

import com.google.gson.annotations.SerializedName;

public class TaskVars {

    @SerializedName("complete")
    private TaskCompleteConditions complete;

    public TaskCompleteConditions getComplete() {
        return complete;
    }

    public void setComplete(TaskCompleteConditions complete) {
        this.complete = complete;
    }
}
