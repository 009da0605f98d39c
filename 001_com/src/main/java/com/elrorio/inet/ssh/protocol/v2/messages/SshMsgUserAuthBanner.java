/*
 * Carries banner text together with a language tag, both passed to assertNotNull in the
 * constructor. accept forwards the message and its connection to the nested Handler, and toString
 * prints both strings in quotes.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

import static com.elrorio.util.Parameters.assertNotNull;

public class SshMsgUserAuthBanner extends Message<SshMsgUserAuthBanner.Handler> {

    public final String message;

    public final String languageTag;

    public SshMsgUserAuthBanner(String message, String languageTag) {
        assertNotNull(message);
        this.message = message;

        // Only nullness is checked; the constructor does not look at the tag's content or format,
        // so any non-null string is kept.
        assertNotNull(languageTag);
        this.languageTag = languageTag;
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
        return "SshMsgUserAuthBanner {" +
                "message='" + message + '\'' +
                ", languageTag='" + languageTag + '\'' +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgUserAuthBanner msg, MessageConnection<Message> connection);

    }

}
