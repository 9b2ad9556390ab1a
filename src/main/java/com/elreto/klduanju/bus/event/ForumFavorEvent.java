/*
 * Bus event for a forum favor action. It carries a type, a user id, a favor id and an item info
 * string, all set by the one constructor in that order.
 */
package com.elreto.klduanju.bus.event;

import com.elreto.klduanju.bus.BusEvent;

/**
 * 论坛收藏事件 Event
 *
 */
public class ForumFavorEvent extends BusEvent {
    /**
     * 收藏类型
     */
    public String favorType;

    public int favorUid;

    /**
     * 收藏 ID
     */
    public int favId;


    public String favorItemInfo;

    public ForumFavorEvent(String favorType, int favorUid,
                           int favId, String info) {
        this.favorType = favorType;
        this.favorUid = favorUid;
        this.favId = favId;
        this.favorItemInfo = info;
    }

}
