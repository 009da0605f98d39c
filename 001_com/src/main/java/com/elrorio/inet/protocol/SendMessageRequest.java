/*
 * Asks a Session's handlers to send one Message. fire iterates them, asserts the request was
 * handled and returns itself for chaining. accept casts each handler to
 * SendMessageRequest.Handler.
 */
package com.elrorio.inet.protocol;

import com.elrorio.util.event.EventHandler;

public class SendMessageRequest extends AbstractSessionRequest {

    private final Message message;

    public SendMessageRequest(Session session, Message message) {
        super(session);
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    @Override
    public void setHandled() {
        super.setHandled();
    }

    public SendMessageRequest fire() {
        iterateHandlers();
        assertHandled();
        return this;
    }

    @Override
    protected void accept(EventHandler handler) {
        ((Handler) handler).handle(this);
    }

    public interface Handler extends EventHandler {

        void handle(SendMessageRequest request);
    }
}
