/*
 * Carries a refusal of a channel open: the recipient channel, a numeric reason, a text description
 * and a language tag. Either constructor can be used, since the enum overload only substitutes the
 * reason's code. handlerClass names the nested Handler, and accept dispatches this message and its
 * connection to it.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.Parameters;
import com.elrorio.util.net.connection.MessageConnection;

public class SshMsgChannelOpenFailure extends Message<SshMsgChannelOpenFailure.Handler> {

    public final int recipientChannel;
    public final int reasonCode;
    public final String description;
    public final String languageTag;

    /**
     * The reason code is stored as any int, even one without a ChannelOpenFailureReason constant.
     * Description and language tag must be non-null, but an empty string is accepted.
     */
    public SshMsgChannelOpenFailure(int recipientChannel, int reasonCode, String description, String languageTag) {
        this.recipientChannel = recipientChannel;
        this.reasonCode = reasonCode;

        Parameters.assertNotNull(description);
        this.description = description;

        Parameters.assertNotNull(languageTag);
        this.languageTag = languageTag;
    }

    /**
     * Maps the enum to its code, so SSH_OPEN_CONNECT_FAILED becomes reasonCode 2; a null reason
     * throws when .code is read.
     */
    public SshMsgChannelOpenFailure(int recipientChannel, ChannelOpenFailureReason reason, String description, String languageTag) {
        this(recipientChannel, reason.code, description, languageTag);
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
        return "SshMsgChannelOpenFailure {" +
                "recipientChannel=" + recipientChannel +
                ", reasonCode=" + reasonCode +
                ", description='" + description + '\'' +
                ", languageTag='" + languageTag + '\'' +
                '}';
    }

    public interface Handler extends HandlerBase {

        void handle(SshMsgChannelOpenFailure message, MessageConnection<Message> connection);

    }
}
