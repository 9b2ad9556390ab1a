/*
 * Bus event carrying a user's id, coin count and cash count, plus a credits-update flag. The
 * constructor derives isCashUpdate rather than taking it as an argument.
 */
package com.elreto.klduanju.bus.event;

import com.elreto.klduanju.bus.BusEvent;

/**
 * 用户信息更新 Event
 *
 */
public class UserInfoUpdateEvent extends BusEvent {

    public boolean isCashUpdate = false;
    public boolean isCreditsUpdate;
    public int uid;
    public int coinCount;
    public int cashCount;

    public UserInfoUpdateEvent(boolean isCreditsUpdate, int uid, int coinCount, int cashCount) {
        this.isCreditsUpdate = isCreditsUpdate;
        this.uid = uid;
        this.coinCount = coinCount;
        this.cashCount = cashCount;
        // A negative cashCount means no cash change: -1 gives false, while 0 or 25 give true.
        this.isCashUpdate = cashCount >= 0;
    }

}
