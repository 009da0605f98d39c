/*
 * Carries an information request made of a name, an instruction, a language tag and an ordered
 * list of prompts. All four are passed to assertNotNull in that order, so the first null argument
 * stops construction. accept then forwards the message and its connection to the nested Handler
 * that handlerClass names.
 */
package com.elrorio.inet.ssh.protocol.v2.messages;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.util.net.connection.MessageConnection;

import java.util.List;

import static com.elrorio.util.Parameters.assertNotNull;

public class SshMsgUserAuthInfoRequest extends Message<SshMsgUserAuthInfoRequest.Handler> {

    public final String name;

    public final String instruction;

    public final String languageTag;

    /**
     * Stored as the caller's list object, so the prompt order the caller built is kept; an empty
     * list passes the null check and means no prompts.
     */
    public final List<UserAuthInfoRequestPrompt> prompts;

    public SshMsgUserAuthInfoRequest(String name, String instruction, String languageTag,
                                     List<UserAuthInfoRequestPrompt> prompts) {
        assertNotNull(name);
        this.name = name;

        assertNotNull(instruction);
        this.instruction = instruction;

        assertNotNull(languageTag);
        this.languageTag = languageTag;

        assertNotNull(prompts);
        this.prompts = prompts;
    }

    @Override
    public Class handlerClass() {
        return Handler.class;
    }

    @Override
    public void accept(Handler handler, MessageConnection connection) {
        handler.handle(this, connection);
    }

    @Override
    public String toString() {
        // The prompts appear through the list's toString, which prints each element's own
        // toString.
        return "SshMsgUserAuthInfoRequest {" +
                "name='" + name + '\'' +
                ", instruction='" + instruction + '\'' +
                ", languageTag='" + languageTag + '\'' +
                ", prompts=" + prompts +
                '}';
    }

    public interface Handler extends Message.HandlerBase {
        void handle(SshMsgUserAuthInfoRequest msg, MessageConnection connection);

    }

}
