/*
 * Has the same shape as the history type, but the message array is read and written through
 * getReplies and setReplies.
 */
package com.pelvonia.asteria.flowlibrary2.component.network.rest.json;

public class SlackResponseJsonOfReplies extends SlackResponseJson {
    private Boolean has_more;
    /**
     * The field is still named messages; only the accessors use the replies name.
     */
    private Message[] messages;
    /**
     * This may be null until set, so check it before reading the next cursor.
     */
    private ResponseMetadata response_metadata;

    /**
     * hasMore을 알아냄
     */

    public Boolean getHasMore() {
        return has_more;
    }

    public void setHasMore(Boolean hasMore) {
        this.has_more = hasMore;
    }

    /**
     * message를 알아냄
     */

    public Message[] getReplies() {
        return messages;
    }

    public void setReplies(Message[] messages) {
        this.messages = messages;
    }

    /**
     * metadata를 알아냄
     */

    public ResponseMetadata getResponseMetadata() {
        return response_metadata;
    }

    public void setResponseMetadata(ResponseMetadata responseMetadata) {
        this.response_metadata = responseMetadata;
    }
}
