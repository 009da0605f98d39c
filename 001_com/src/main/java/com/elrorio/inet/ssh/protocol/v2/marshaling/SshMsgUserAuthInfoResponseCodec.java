/*
 * Marshals the keyboard-interactive information response as a 32-bit count followed by that many
 * UTF-8 response strings. read loops over the count to collect the strings into a list, and write
 * emits the list size before the strings so the two directions stay symmetric.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthInfoResponse;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SshMsgUserAuthInfoResponseCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        // For a count of 3 the loop reads three strings; a zero or negative count leaves the list
        // empty.
        int numResponses = Uint32Codec.readValue(in);

        List<String> responses = new ArrayList<>();
        for (int i = 0; i < numResponses; ++i) {
            String response = StringCodec.readUtf8Value(in);

            responses.add(response);
        }

        return new SshMsgUserAuthInfoResponse(responses);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshMsgUserAuthInfoResponse message = (SshMsgUserAuthInfoResponse) value;

        Uint32Codec.writeValue(message.responses.size(), out);
        for (String response : message.responses) {
            StringCodec.writeUtf8Value(response, out);
        }
    }

}
