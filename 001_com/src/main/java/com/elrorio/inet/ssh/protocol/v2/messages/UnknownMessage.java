/*
 * Wraps a message as a numeric message code plus its payload bytes and dispatches it to the nested
 * Handler. TransportConnection does not implement that Handler, so read() returns it to the
 * caller.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

import static com.elrorio.util.HexFormat.formatData;

public class UnknownMessage extends Message<UnknownMessage.Handler> {

    public final int messageCode;
    public final byte[] data;

    public UnknownMessage(int messageCode, byte[] data) {
        super();

        this.messageCode = messageCode;
        // The array reference is stored as passed, without a copy.
        this.data = data;
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        return "UnknownMessage {" +
                "messageCode=" + messageCode +
                ", data=" + formatData(data) +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(UnknownMessage message, MessageConnection<Message> connection);

    }

}
