// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): what a player page shows (read from DJXDrawControllerLayout2).
package com.bytedance.sdk.djx.model;

import java.util.Collections;
import java.util.List;

public class DramaDetail {
    private final DJXDrama drama;
    private final boolean liked;
    private final int likeCount;
    private final long likeTime;
    private final int videoSeconds;

    public DramaDetail(DJXDrama drama, boolean liked, int likeCount, long likeTime, int videoSeconds) {
        this.drama = drama;
        this.liked = liked;
        this.likeCount = likeCount;
        this.likeTime = likeTime;
        this.videoSeconds = videoSeconds;
    }

    public boolean isDrawAd() { return false; }
    public DJXDrama getDrama() { return drama; }
    public int getIndex() { return drama.index; }
    public int getStatus() { return drama.status; }
    public long getGroupId() { return drama.groupId; }
    public long getFrontGroupId() { return drama.index > 1 ? drama.groupId - 1 : 0; }
    public long getNextGroupId() { return drama.index < drama.total ? drama.groupId + 1 : 0; }
    public long getChannelId() { return drama.typeId; }
    public boolean isLiked() { return liked; }
    public int getLikeCount() { return likeCount; }
    public long getLikeTime() { return likeTime; }
    public long getNextRecommendSkitId() { return 0; }
    public int getProviderId() { return 0; }
    public int getRankId() { return drama.levelLabel; }
    public String getReqId() { return drama.id + "-" + drama.index; }
    public long getSkitId() { return drama.id; }
    public String getSkitName() { return drama.title; }
    public int getSkitTotal() { return drama.total; }
    public int getVideoDuration() { return videoSeconds; }
    public String getVideoId() { return "v" + drama.groupId; }
    public String getVideoModel() { return ""; }
    public long getVideoSize() { return 0; }
    public int getCellType() { return 0; }
    public List<String> getFirstCovers() { return Collections.singletonList(drama.coverImage); }
}
