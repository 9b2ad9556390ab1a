package com.elreto.klduanju.bus.event;

import com.elreto.klduanju.bus.BusEvent;

public class LogoutEvent extends BusEvent {

    /**
     * WeChat login state
     */
    public boolean isWxSuccess;

    /**
     * Elreto Server login state
     */
    public boolean isElretoSuccess;

    /**
     * The flags are independent, so the WeChat and Elreto server results within one event can
     * differ.
     */
    public LogoutEvent(boolean isWxSuccess, boolean isElretoSuccess) {
        this.isWxSuccess = isWxSuccess;
        this.isElretoSuccess = isElretoSuccess;
    }
}
