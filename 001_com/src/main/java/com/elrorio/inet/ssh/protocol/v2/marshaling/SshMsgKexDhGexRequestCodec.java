/*
 * Converts a group-exchange request to and from three uint32 values (min, n and max), in that
 * order.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgKexDhGexRequest;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgKexDhGexRequestCodec implements DataCodec<Message> {

  @Override
  public Message read(InputStream in) throws IOException {
    // Each value is held as a Java int; min, n and max must be read in the same order that write
    // emits them, or the three values trade places.
    int min = Uint32Codec.readValue(in);
    int n = Uint32Codec.readValue(in);
    int max = Uint32Codec.readValue(in);

    return new SshMsgKexDhGexRequest(min, n, max);
  }

  @Override
  public void write(Message value, OutputStream out) throws IOException {
    SshMsgKexDhGexRequest message = (SshMsgKexDhGexRequest) value;

    Uint32Codec.writeValue(message.min, out);
    Uint32Codec.writeValue(message.n, out);
    Uint32Codec.writeValue(message.max, out);
  }
}
