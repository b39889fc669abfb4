package com.zalrebex.zangi.core.model.sms;

import java.io.Serializable;

/**
 * What arrives from another user: the sender and a status. A presence notice is a bare
 * InstantMessage (status 0 offline with lastActivity seconds ago or -1, 1 online); a chat message
 * is a ZangiMessage, whose status is its delivery status.
 */
public class InstantMessage implements Serializable {

    private String from;
    private int status;
    private long lastActivity = -1;

    public InstantMessage() {
    }

    public InstantMessage(String from, int status, long lastActivity) {
        this.from = from;
        this.status = status;
        this.lastActivity = lastActivity;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getLastActivity() {
        return lastActivity;
    }
}
