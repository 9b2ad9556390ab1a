/*
 * Bus event whose one flag, set by the constructor, reports whether the DJX login succeeded.
 */
package com.elreto.klduanju.bus.event;

import com.elreto.klduanju.bus.BusEvent;

/**
 * Short Drama SDK login Event
 *
 */
public class DJXLoginEvent extends BusEvent {

    public boolean isDJXSuccess;

    public DJXLoginEvent(boolean isDJXSuccess) {
        this.isDJXSuccess = isDJXSuccess;
    }
}
