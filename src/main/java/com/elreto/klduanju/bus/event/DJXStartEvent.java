/*
 * Bus event holding one success flag for a DJX start, set by the constructor.
 */
package com.elreto.klduanju.bus.event;

import com.elreto.klduanju.bus.BusEvent;

/**
 * DJX SDK 启动 Event
 *
 */
public class DJXStartEvent extends BusEvent {

    public boolean isSuccess;

    public DJXStartEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }
}
