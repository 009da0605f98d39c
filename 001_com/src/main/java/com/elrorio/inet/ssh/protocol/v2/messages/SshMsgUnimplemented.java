/*
 * Carries one packet sequence number for an unimplemented-message notice. accept passes it with
 * the connection to the nested Handler that handlerClass reports.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgUnimplemented extends Message<SshMsgUnimplemented.Handler> {

    /**
     * Any int is stored as given, including zero and negative values, because the constructor does
     * no range check.
     */
    public final int packetSequenceNumber;

    public SshMsgUnimplemented(int packetSequenceNumber) {
        this.packetSequenceNumber = packetSequenceNumber;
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
        return "SshMsgUnimplemented {" +
                "packetSequenceNumber=" + packetSequenceNumber +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgUnimplemented msg, MessageConnection<Message> connection);

    }

}
