/*
 * Converts a service-accept message to and from its single field, the service name as a US-ASCII
 * string.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgServiceAccept;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgServiceAcceptCodec implements DataCodec<Message> {

  @Override
  public Message read(InputStream in) throws IOException {
    String serviceName = StringCodec.readUsAsciiValue(in);

    return new SshMsgServiceAccept(serviceName);
  }

  @Override
  public void write(Message value, OutputStream out) throws IOException {
    // Any other Message type fails this cast; the name is written with the same US-ASCII codec
    // that read uses.
    SshMsgServiceAccept message = (SshMsgServiceAccept) value;

    StringCodec.writeUsAsciiValue(message.serviceName, out);
  }
}
