package com.elreto.klduanju.bus.event;

import com.elreto.klduanju.bus.BusEvent;

public class LoginEvent extends BusEvent {

    /**
     * WeChat login state
     */
    public boolean isWxSuccess;

    /**
     * Elreto server login state
     */
    public boolean isElretoSuccess;

    /**
     * The flags are independent, so one event can report WeChat success with Elreto server
     * failure.
     */
    public LoginEvent(boolean isWxSuccess, boolean isElretoSuccess) {
        this.isWxSuccess = isWxSuccess;
        this.isElretoSuccess = isElretoSuccess;
    }
}
