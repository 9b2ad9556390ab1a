/*
 * Bus event naming a watched drama by id. The one-argument constructor leaves watchedDrama null,
 * so the DJXDrama may be missing.
 */
package com.elreto.klduanju.bus.event;

import com.elreto.klduanju.bus.BusEvent;
import com.bytedance.sdk.djx.model.DJXDrama;

/**
 * 短剧观看 Event
 *
 */
public class DramaWatchEvent extends BusEvent {

    public long dramaId;
    public DJXDrama watchedDrama;

    public DramaWatchEvent(long dramaId) {
        this.dramaId = dramaId;
    }

    public DramaWatchEvent(long dramaId, DJXDrama drama) {
        this.dramaId = dramaId;
        this.watchedDrama = drama;
    }

}
