/*
 * Carries a password-change prompt and its language tag, both passed to assertNotNull in the
 * constructor. accept forwards the message and its connection to the nested Handler, and toString
 * prints both strings in quotes.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

import static com.elrorio.util.Parameters.assertNotNull;

public class SshMsgUserAuthPasswdChangeReq extends Message<SshMsgUserAuthPasswdChangeReq.Handler> {

    public final String prompt;

    public final String languageTag;

    /**
     * The prompt is checked before the language tag, so when both are null the prompt check is the
     * one that stops construction.
     */
    public SshMsgUserAuthPasswdChangeReq(String prompt, String languageTag) {
        assertNotNull(prompt);
        this.prompt = prompt;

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
        return "SshMsgUserAuthPasswdChangeReq {" +
                "prompt='" + prompt + '\'' +
                ", languageTag='" + languageTag + '\'' +
                '}';
    }

    public interface Handler extends Message.HandlerBase {

        void handle(SshMsgUserAuthPasswdChangeReq msg, MessageConnection<Message> connection);

    }

}
