/*
 * Carries a request to set one environment variable on a channel as a name and value pair. Both
 * strings must be non-null. handlerClass names the nested Handler, and accept dispatches this
 * message and its connection to it.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelRequestEnv extends SshMsgChannelRequest<SshMsgChannelRequestEnv.Handler> {

    public final String name;
    public final String value;

    /**
     * Null name or value throws, while an empty name or value is accepted unchanged.
     */
    public SshMsgChannelRequestEnv(int recipientChannel, boolean wantReply, String name, String value) {
        super(recipientChannel, wantReply);

        Parameters.assertNotNull(name);
        this.name = name;

        Parameters.assertNotNull(value);
        this.value = value;
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, MessageConnection<Message> connection) {
        handler.handle(this, connection);
    }

    /**
     * Quotes name and value, so an empty value prints as value='' rather than vanishing.
     */
    @Override
    public String toString() {
        return "SshMsgChannelRequestEnv {" +
                "recipientChannel=" + recipientChannel +
                ", wantReply=" + wantReply +
                ", name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelRequestEnv message, MessageConnection<Message> connection);

    }

}
