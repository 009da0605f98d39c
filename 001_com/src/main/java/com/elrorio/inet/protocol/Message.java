/*
 * Abstract session request describing a named protocol message. fire iterates the handlers and
 * then asserts that one handled it.
 */
package com.elrorio.inet.protocol;

public abstract class Message extends AbstractSessionRequest {

    protected Message(Session session) {
        super(session);
    }

    @Override
    public void setHandled() {
        super.setHandled();
    }

    public void fire() {
        iterateHandlers();
        assertHandled();
    }

    public abstract String getName();

    public abstract String getParametersString();
}
