/*
 * Bus event whose one flag, set by the constructor, reports whether the DJX logout succeeded.
 */
package com.elreto.klduanju.bus.event;

import com.elreto.klduanju.bus.BusEvent;

/**
 * Short Drama SDK Logout Event
 *
 */
public class DJXLogoutEvent extends BusEvent {

    public boolean isDJXSuccess;

    public DJXLogoutEvent(boolean isDJXSuccess) {
        this.isDJXSuccess = isDJXSuccess;
    }
}
