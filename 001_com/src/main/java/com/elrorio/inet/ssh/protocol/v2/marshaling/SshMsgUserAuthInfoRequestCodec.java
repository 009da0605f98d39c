/*
 * Marshals the keyboard-interactive information request: three strings (name and instruction in
 * UTF-8, language tag in US-ASCII) followed by a counted list of prompts. read and write handle
 * the fixed strings, then hand the list to readPrompts and writePrompts, which call readPrompt and
 * writePrompt once per entry. Each prompt is a UTF-8 text plus a boolean echo flag.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthInfoRequest;
import com.elrorio.inet.ssh.protocol.v2.messages.UserAuthInfoRequestPrompt;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.BooleanCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SshMsgUserAuthInfoRequestCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        String name = StringCodec.readUtf8Value(in);
        String instruction = StringCodec.readUtf8Value(in);
        String languageTag = StringCodec.readUsAsciiValue(in);
        List<UserAuthInfoRequestPrompt> prompts = readPrompts(in);

        return new SshMsgUserAuthInfoRequest(name, instruction, languageTag, prompts);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshMsgUserAuthInfoRequest message = (SshMsgUserAuthInfoRequest) value;

        StringCodec.writeUtf8Value(message.name, out);
        StringCodec.writeUtf8Value(message.instruction, out);
        StringCodec.writeUsAsciiValue(message.languageTag, out);
        writePrompts(message.prompts, out);
    }


    /**
     * Reads a 32-bit count and then that many prompts; for example, a count of 2 consumes two
     * text-and-flag pairs and returns a list of two prompts.
     */
    public static List<UserAuthInfoRequestPrompt> readPrompts(InputStream in) throws IOException {
        int numPrompts = Uint32Codec.readValue(in);

        List<UserAuthInfoRequestPrompt> prompts = new ArrayList<>();
        // If the decoded count is zero or negative, the loop runs no times and an empty list is
        // returned.
        for (int i = 0; i < numPrompts; ++i) {
            UserAuthInfoRequestPrompt prompt = readPrompt(in);

            prompts.add(prompt);
        }

        return prompts;
    }

    /**
     * Writes the list size ahead of the prompts so that readPrompts knows how many entries to
     * consume.
     */
    private void writePrompts(List<UserAuthInfoRequestPrompt> prompts, OutputStream out) throws IOException {
        Uint32Codec.writeValue(prompts.size(), out);

        for (UserAuthInfoRequestPrompt prompt : prompts) {
            writePrompt(prompt, out);
        }
    }

    private static UserAuthInfoRequestPrompt readPrompt(InputStream in) throws IOException {
        String prompt = StringCodec.readUtf8Value(in);
        boolean echo = BooleanCodec.readValue(in);

        return new UserAuthInfoRequestPrompt(prompt, echo);
    }

    /**
     * Field order must match readPrompt: the text first, then the echo flag.
     */
    private void writePrompt(UserAuthInfoRequestPrompt prompt, OutputStream out) throws IOException {
        StringCodec.writeUtf8Value(prompt.prompt, out);
        BooleanCodec.writeValue(prompt.echo, out);
    }

}
