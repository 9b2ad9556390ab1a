// Stand-in for the short-drama SDK (com.bytedance.sdk.djx): lock state of one episode.
package com.bytedance.sdk.djx.model;

public class DJXEpisodeStatus {
    public int index;
    public boolean isLocked;

    public DJXEpisodeStatus(int index, boolean isLocked) {
        this.index = index;
        this.isLocked = isLocked;
    }

    @Override
    public String toString() {
        return index + (isLocked ? ":locked" : ":free");
    }
}
