/*
 * Bus event carrying the thread id and the forum id of a published thread.
 */
package com.elreto.klduanju.bus.event;

import com.elreto.klduanju.bus.BusEvent;

public class ForumThreadPublishEvent extends BusEvent {

    public int threadId;
    public int forumId;

    public ForumThreadPublishEvent(int threadId, int forumId) {
        this.threadId = threadId;
        this.forumId = forumId;
    }
}
