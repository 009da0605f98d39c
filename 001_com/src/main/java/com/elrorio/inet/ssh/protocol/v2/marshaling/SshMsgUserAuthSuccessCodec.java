/*
 * Decodes the user-auth success message, which has no payload: read consumes no bytes from the
 * stream and returns a new message object, and write adds no bytes.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgUserAuthSuccess;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgUserAuthSuccessCodec implements DataCodec<Message> {

    public Message read(InputStream in) throws IOException {
        return new SshMsgUserAuthSuccess();
    }

    public void write(Message value, OutputStream out) throws IOException {

    }

}
