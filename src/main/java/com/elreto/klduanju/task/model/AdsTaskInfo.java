/*
 * Holds one ad-related task record that Gson maps to and from JSON, using the keys named in the
 * @SerializedName annotations. toJson and serialize give identical compact JSON, and fromJson and
 * deserialize build the same new instance from text; each call creates a fresh Gson, so nothing is
 * shared between calls. No value is checked: a getter returns whatever the JSON held, or null for
 * a String and 0 for an int whose key was absent.
 */
package com.elreto.klduanju.task.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class AdsTaskInfo {

    @SerializedName("adsType")
    private String adsType;

    @SerializedName("adSlotId")
    private String adSlotId;

    @SerializedName("adSid")
    private String adSid;

    /**
     * ecpm is a String, so Gson reads a JSON number such as 12.5 as the text "12.5" and stores it
     * unchanged; arithmetic on it needs parsing first.
     */
    @SerializedName("ecpm")
    private String ecpm;

    /**
     * A missing duration reads as 0. A value that is not a whole number within int range, such as
     * 12.5 or 3000000000, makes fromJson throw JsonSyntaxException.
     */
    @SerializedName("duration")
    private int duration;

    @SerializedName("reward")
    private String reward;

    @SerializedName("prize")
    private String prize;

    @SerializedName("bonus")
    private int bonus;

    @SerializedName("rewarded")
    private int rewarded;

    public int getRewardedTime() {
        return rewardedTime;
    }

    public void setRewardedTime(int rewardedTime) {
        this.rewardedTime = rewardedTime;
    }

    @SerializedName("rewardedTime")
    private int rewardedTime;

    @SerializedName("adsPlatform")
    private String adsPlatform;

    public String getAdsType() {
        return adsType;
    }

    public void setAdsType(String adsType) {
        this.adsType = adsType;
    }

    public String getAdSlotId() {
        return adSlotId;
    }

    public void setAdSlotId(String adSlotId) {
        this.adSlotId = adSlotId;
    }

    public String getAdSid() {
        return adSid;
    }

    public void setAdSid(String adSid) {
        this.adSid = adSid;
    }

    public String getEcpm() {
        return ecpm;
    }

    public void setEcpm(String ecpm) {
        this.ecpm = ecpm;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getReward() {
        return reward;
    }

    public void setReward(String reward) {
        this.reward = reward;
    }

    public String getPrize() {
        return prize;
    }

    public void setPrize(String prize) {
        this.prize = prize;
    }

    public int getBonus() {
        return bonus;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public int getRewarded() {
        return rewarded;
    }

    public void setRewarded(int rewarded) {
        this.rewarded = rewarded;
    }

    public String getAdsPlatform() {
        return adsPlatform;
    }

    public void setAdsPlatform(String adsPlatform) {
        this.adsPlatform = adsPlatform;
    }

    /**
     * Null fields such as an unset adsPlatform are left out of the output, because Gson skips
     * nulls by default, while every int field is written even when it is 0.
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
     * Returns null for a null argument and throws JsonSyntaxException on malformed text; keys not
     * declared in this class are ignored.
     */
    public static AdsTaskInfo deserialize(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, AdsTaskInfo.class);
    }


    public static AdsTaskInfo fromJson(String str) {
        return new Gson().fromJson(str, AdsTaskInfo.class);
    }



}
