/*
 * Bus event holding one success flag for a DP start, set by the constructor.
 */
package com.elreto.klduanju.bus.event;

import com.elreto.klduanju.bus.BusEvent;

/**
 * DP SDK 启动 Event
 *
 */
public class DPStartEvent extends BusEvent {

    public boolean isSuccess;

    public DPStartEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }
}
