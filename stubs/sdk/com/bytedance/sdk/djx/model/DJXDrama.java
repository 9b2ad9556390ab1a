// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): a drama (one episode of it when index is set).
package com.bytedance.sdk.djx.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DJXDrama {
    public long id;
    public String title = "";
    public String coverImage = "";
    public List<String> coverImages2;
    public int status;
    public int total;
    public int unlockIndex;
    public List<DJXEpisodeStatus> episodeStatusList = new ArrayList<>();
    public int index;
    public String type = "";
    public int typeId;
    public String desc = "";
    public String scriptName = "";
    public String scriptAuthor = "";
    public long createTime;
    public long actionTime;
    public int freeSet;
    public int lockSet;
    public String icpNumber = "";
    public boolean isFavor;
    public long favoriteTime;
    public int favoriteCount;
    public long groupId;
    public Map<String, Object> recMap;
    public int levelLabel;
    public boolean isPotential;

    @Override
    public String toString() {
        return "DJXDrama{id=" + id + ", title=" + title + ", index=" + index + "/" + total + ", type=" + type + "}";
    }
}
