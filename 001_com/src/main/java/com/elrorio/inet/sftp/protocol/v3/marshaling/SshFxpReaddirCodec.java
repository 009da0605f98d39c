/*
 * Converts a readdir request: a uint32 id followed by a directory handle as a length-prefixed byte
 * string, kept as raw bytes. write casts its argument, so other message types raise
 * ClassCastException.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpReaddir;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpReaddirCodec
        implements DataCodec<Message> {

  public Message read(InputStream in)
          throws IOException {
    int id = Uint32Codec.readValue(in);
    byte[] handle = StringCodec.readValue(in);
    return new SshFxpReaddir(id, handle);
  }

  public void write(Message value, OutputStream out)
          throws IOException {
    SshFxpReaddir message = (SshFxpReaddir) value;
    Uint32Codec.writeValue(message.id, out);
    StringCodec.writeValue(message.handle, out);
  }
}
