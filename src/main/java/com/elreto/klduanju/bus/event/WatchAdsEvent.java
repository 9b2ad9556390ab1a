/*
 * Bus event pairing a reward-arrived flag with a JSON string kept as plain text.
 */
package com.elreto.klduanju.bus.event;

import com.elreto.klduanju.bus.BusEvent;

/**
 * watch Ads Event
 */

public class WatchAdsEvent extends BusEvent {
    public boolean isRewardArrived;
    public String taskEventJsonStr;


    /**
     * The isSuccess argument is stored as isRewardArrived.
     */
    public WatchAdsEvent(boolean isSuccess, String json) {
        this.isRewardArrived = isSuccess;
        this.taskEventJsonStr = json;
    }
}
