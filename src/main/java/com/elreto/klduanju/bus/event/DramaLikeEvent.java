/*
 * Bus event describing a like change on a drama: its id, index, state, like count and sender id.
 * The constructor never sets drama, so it stays null unless assigned later.
 */
package com.elreto.klduanju.bus.event;

import com.elreto.klduanju.bus.BusEvent;
import com.bytedance.sdk.djx.model.DJXDrama;

/**
 * 短剧点赞/取消点赞 Event
 *
 */
public class DramaLikeEvent extends BusEvent {

    /**
     * 短剧ID
     */
    public long dramaId;

    /**
     * 短剧索引
     */
    public Integer dramaIndex;

    /**
     * 点赞状态
     */
    public Boolean likeState;

    /**
     * 点赞总数
     */
    public Integer likeNum;

    /**
     * 事件发送者ID
     */
    public String senderId;

    public DJXDrama drama;



    public DramaLikeEvent(long dramaId, Integer index, Boolean state, Integer likeNum, String senderId) {
        this.dramaId = dramaId;
        this.dramaIndex = index;
        this.likeState = state;
        this.likeNum = likeNum;
        this.senderId = senderId;
    }

    /**
     * Joins the tag and the current epoch millis with a colon, so "feed" at 1234 gives
     * "feed:1234". Two calls with the same tag in the same millisecond give equal ids.
     */
    public static String genSenderId(String senderTag) {
        return senderTag + ":" + System.currentTimeMillis();
    }

}
