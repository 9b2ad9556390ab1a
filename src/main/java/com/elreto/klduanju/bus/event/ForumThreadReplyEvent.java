/*
 * Bus event for a thread reply. Its constructor takes forumId before threadId, the reverse of
 * ForumThreadPublishEvent.
 */
package com.elreto.klduanju.bus.event;

import com.elreto.klduanju.bus.BusEvent;

public class ForumThreadReplyEvent extends BusEvent {

    public int threadId;
    public int forumId;
    public String replyContent;

    public ForumThreadReplyEvent(int forumId, int threadId, String content) {
        this.threadId = threadId;
        this.forumId = forumId;
        this.replyContent = content;
    }
}
