/*
 * Describes one step of a series task as Gson reads it. It appears in TaskInfo under
 * next_phase_reward and phase_reward, and as each value of the series_all_status map. It holds
 * data only, and any key left out of the JSON stays 0 or null.
 */
package com.elreto.klduanju.task.model;

import com.google.gson.annotations.SerializedName;

public class SeriesTaskItem {

    public String getReward() {
        return reward;
    }

    public void setReward(String reward) {
        this.reward = reward;
    }

    /**
     * prize is an int here, whereas AdsTaskInfo keeps the same key as a String. A non-numeric
     * prize therefore fails parsing of the whole enclosing TaskInfo, not just this item.
     */
    public int getPrize() {
        return prize;
    }

    public void setPrize(int prize) {
        this.prize = prize;
    }

    public int getBonus() {
        return bonus;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getWatchAds() {
        return watchAds;
    }

    public void setWatchAds(int watchAds) {
        this.watchAds = watchAds;
    }

    public int getRewarded() {
        return rewarded;
    }

    public void setRewarded(int rewarded) {
        this.rewarded = rewarded;
    }

    @SerializedName("reward")
    private String reward;

    @SerializedName("prize")
    private int prize;

    @SerializedName("bonus")
    private int bonus;

    @SerializedName("name")
    private String name;

    /**
     * The keys here are lowercase (starttime, endtime, watchads), and Gson matches keys
     * case-sensitively. A payload that spells one startTime would leave this field null.
     */
    @SerializedName("starttime")
    private String startTime;

    @SerializedName("endtime")
    private String endTime;

    @SerializedName("watchads")
    private int watchAds;

    @SerializedName("rewarded")
    private int rewarded;

    /**
     * actiontime and the prenode, currnode and nextnode values are ints that read as 0 when
     * absent. That 0 cannot be told apart from a real 0 sent by the server.
     */
    @SerializedName("actiontime")
    private int actionTime;

    @SerializedName("prenode")
    private int preNode;

    @SerializedName("currnode")
    private int currNode;

    @SerializedName("nextnode")
    private int nextNode;

    public int getActionTime() {
        return actionTime;
    }

    public void setActionTime(int actionTime) {
        this.actionTime = actionTime;
    }

    public int getPreNode() {
        return preNode;
    }

    public void setPreNode(int preNode) {
        this.preNode = preNode;
    }

    public int getCurrNode() {
        return currNode;
    }

    public void setCurrNode(int currNode) {
        this.currNode = currNode;
    }

    public int getNextNode() {
        return nextNode;
    }

    public void setNextNode(int nextNode) {
        this.nextNode = nextNode;
    }
}
