/*
 * Converts a service request message to and from its wire form, which holds one US-ASCII string
 * carrying the service name. read builds the message from that string, and write casts the message
 * back and emits the same field.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgServiceRequest;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgServiceRequestCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        String serviceName = StringCodec.readUsAsciiValue(in);

        return new SshMsgServiceRequest(serviceName);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        SshMsgServiceRequest message = (SshMsgServiceRequest) value;

        StringCodec.writeUsAsciiValue(message.serviceName, out);
    }

}
