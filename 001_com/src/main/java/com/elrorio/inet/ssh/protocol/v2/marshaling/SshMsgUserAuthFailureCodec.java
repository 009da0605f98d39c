/*
 * Marshals the user authentication failure message: a name list of methods that may continue,
 * decoded as US-ASCII, followed by a boolean partial-success flag. read rebuilds the message from
 * those two fields in order, and write emits them in the same order from the cast message.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.NameListCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthFailure;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.BooleanCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SshMsgUserAuthFailureCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        List<String> authenticationsThatCanContinue = NameListCodec.readUsAsciiValue(in);
        // The flag sits after the name list on the stream, so it can only be read once the whole
        // list has been consumed.
        boolean partialSuccess = BooleanCodec.readValue(in);

        return new SshMsgUserAuthFailure(authenticationsThatCanContinue, partialSuccess);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshMsgUserAuthFailure message = (SshMsgUserAuthFailure) value;

        NameListCodec.writeUsAsciiValue(message.authenticationsThatCanContinue, out);
        BooleanCodec.writeValue(message.partialSuccess, out);
    }

}
