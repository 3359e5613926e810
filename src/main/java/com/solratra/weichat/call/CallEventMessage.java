package com.solratra.weichat.call;

/** A call screen's request to send a call message (cancelled or ended) of timeLen seconds to toUserId. */
public class CallEventMessage {
    public final int type;
    public final String toUserId;
    public final String content;
    /**
     * The seconds since the answer for an ended call (104), and 0 for a cancel or refusal (103).
     */
    public final int timeLen;

    public CallEventMessage(int type, String toUserId, String content, int timeLen) {
        this.type = type;
        this.toUserId = toUserId;
        this.content = content;
        this.timeLen = timeLen;
    }
}
