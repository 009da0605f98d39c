package com.elrorio.inet.ssh.protocol.messages;

import com.elrorio.util.net.connection.MessageConnection;

/**
 * A Message base class for all ssh message types.
 * 
 * @param <H> the type of the handler class.
 */
public abstract class Message<H extends Message.HandlerBase> {

    /**
     * The message number assigned to the Message instance.
     */
    public int number;

    /**
     * Handler interface that accept dispatches to. A receiver implementing it can handle the
     * message in place.
     */
    public abstract Class handlerClass();

    public abstract void accept(H handler, MessageConnection<Message> connection);

    /**
     * A marker interface for message handlers.
     */
    public interface HandlerBase {
    }

}
