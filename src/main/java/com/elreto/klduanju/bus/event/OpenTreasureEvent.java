/*
 * Bus event pairing a treasure-open success flag with a JSON string that is kept as plain text.
 */
package com.elreto.klduanju.bus.event;

import com.elreto.klduanju.bus.BusEvent;

/**
 * open treasure Event
 */

public class OpenTreasureEvent extends BusEvent {
    public boolean isSuccess;
    public String taskEventJsonStr;


    public OpenTreasureEvent(boolean isSuccess, String json) {
        this.isSuccess = isSuccess;
        this.taskEventJsonStr = json;
    }
}
