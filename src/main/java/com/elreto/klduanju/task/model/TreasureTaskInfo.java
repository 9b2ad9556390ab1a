/*
 * Carries one sourceTag value to and from JSON with Gson. toJson and serialize give the same
 * compact output and leave sourceTag out while it is null. fromJson and deserialize return null
 * for null input and throw JsonSyntaxException on malformed text.
 */
package com.elreto.klduanju.task.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class TreasureTaskInfo {

    @SerializedName("sourceTag")
    private String sourceTag;

    public String getSourceTag() {
        return sourceTag;
    }

    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String serialize() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static TreasureTaskInfo deserialize(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, TreasureTaskInfo.class);
    }


    public static TreasureTaskInfo fromJson(String str) {
        return new Gson().fromJson(str, TreasureTaskInfo.class);
    }
}
