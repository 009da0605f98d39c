/*
 * Read-only holder for one Slack message. It has no setters, so values come only from
 * deserialization, and each getter returns its field as stored.
 */
package com.pelvonia.asteria.flowlibrary2.component.network.rest.json;

/**
 * One message of conversations.history or conversations.replies. Gson fills the snake_case fields
 * by name; absent fields stay null.
 */
public class Message {
    private String type;
    private String user;
    private String bot_id;
    private String text;
    private String ts;
    /**
     * A Boolean wrapper, so getHidden can return null; callers must check for null before unboxing
     * it.
     */
    private Boolean hidden;
    private String parent_user_id;
    private String thread_ts;

    public String getType() {
        return type;
    }

    public String getUser() {
        return user;
    }

    public String getBotId() {
        return bot_id;
    }

    public String getText() {
        return text;
    }

    public String getTs() {
        return ts;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public String getParentUserId() {
        return parent_user_id;
    }

    public String getThreadTs() {
        return thread_ts;
    }
}
