/*
 * Carries a keyboard-interactive authentication request: the shared username and service name,
 * plus a language tag and a list of sub-method names. accept forwards the message and its
 * connection to the nested Handler, and toString prints all four fields.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.List;

import static com.elrorio.util.Parameters.assertNotNull;

public class SshMsgUserAuthRequestKeyboardInteractive extends SshMsgUserAuthRequest<SshMsgUserAuthRequestKeyboardInteractive.Handler> {

    public final String languageTag;

    /**
     * Stored as the caller's list object in the caller's order; an empty list passes the null
     * check.
     */
    public final List<String> subMethods;

    public SshMsgUserAuthRequestKeyboardInteractive(String username, String serviceName, String languageTag,
                                                    List<String> subMethods) {
        // The superclass checks username and serviceName first, so a null in either one stops
        // construction before languageTag or subMethods are checked.
        super(username, serviceName);
        assertNotNull(languageTag);
        this.languageTag = languageTag;

        assertNotNull(subMethods);
        this.subMethods = subMethods;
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
        return "SshMsgUserAuthRequestKeyboardInteractive {" +
                "username='" + username + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", languageTag='" + languageTag + '\'' +
                ", subMethods=" + subMethods +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgUserAuthRequestKeyboardInteractive msg, MessageConnection<Message> connection);

    }

}
