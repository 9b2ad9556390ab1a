/*
 * Gson-filled holder of three strings; it has no accessors, so only reflection reaches them.
 */
package com.elreto.klduanju.task.model;

import com.google.gson.annotations.SerializedName;

/**
 * 任务完成条件中的一个变量（TaskCompleteConditions 的各项）
 */
public class TaskVariable {
    @SerializedName("name")
    private String name;

    @SerializedName("variable")
    private String variable;

    @SerializedName("value")
    private String value;
}
