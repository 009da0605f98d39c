/*
 * Carries a user-authentication request whose method is kept only as its name string and raw
 * bytes, next to the user name and service name from the superclass. accept dispatches to the
 * nested Handler, and toString renders the bytes with HexFormat.formatData.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

import static com.elrorio.util.HexFormat.formatData;
import static com.elrorio.util.Parameters.assertNotNull;

public class SshMsgUserAuthRequestUnknown extends SshMsgUserAuthRequest<SshMsgUserAuthRequestUnknown.Handler> {

    public final String method;
    /**
     * The constructor stores the array reference itself, so later changes the caller makes to that
     * array show through this field.
     */
    public final byte[] data;

    public SshMsgUserAuthRequestUnknown(String username, String serviceName, String method, byte[] data) {
        super(username, serviceName);

        assertNotNull(method);
        this.method = method;

        assertNotNull(data);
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
        return "SshMsgUserAuthRequestUnknown {" +
                "username='" + username + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", method='" + method + '\'' +
                ", data=" + formatData(data) +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgUserAuthRequestUnknown message, MessageConnection<Message> connection);

    }

}
