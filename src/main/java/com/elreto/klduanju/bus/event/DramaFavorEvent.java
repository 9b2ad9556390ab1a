/*
 * Bus event naming a drama by id with a boxed favor status, which may be null. The two-argument
 * constructor leaves drama null, so listeners cannot rely on the DJXDrama object.
 */
package com.elreto.klduanju.bus.event;

import com.elreto.klduanju.bus.BusEvent;
import com.bytedance.sdk.djx.model.DJXDrama;

/**
 * 短剧收藏/取消收藏 Event
 *
 */
public class DramaFavorEvent extends BusEvent {

    public long dramaId;
    public Boolean favorStatus;
    public DJXDrama drama;

    public DramaFavorEvent(long dramaId, Boolean status) {
        this.dramaId = dramaId;
        this.favorStatus = status;
    }

    public DramaFavorEvent(long dramaId, Boolean status, DJXDrama drama) {
        this.dramaId = dramaId;
        this.favorStatus = status;
        this.drama = drama;
    }

}
