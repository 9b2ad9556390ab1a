/*
 * Bus event carrying a new-progress-node flag, a watched progress value, an action time and a JSON
 * string, all set by the one constructor.
 */
package com.elreto.klduanju.bus.event;

import com.elreto.klduanju.bus.BusEvent;

/**
 * 看剧任务 发送给任务 Center Event
 *
 */
public class WatchDuanjuTaskEvent extends BusEvent {

    public boolean isNewProgressNode;
    public int progress; //  duanju watched progress
    public int actionTime;
    public String taskEventJsonStr;
    public WatchDuanjuTaskEvent(boolean isNewNode,int progress,int actionTime,String json) {
        this.isNewProgressNode = isNewNode;
        this.progress = progress;
        this.actionTime = actionTime;
        this.taskEventJsonStr = json;
    }
}
