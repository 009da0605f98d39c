/*
 * Converts an opendir request: a uint32 id followed by the directory path as a length-prefixed
 * UTF-8 string. write casts its argument and emits the fields in the order read expects.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpOpendir;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpOpendirCodec
        implements DataCodec<Message> {

  public Message read(InputStream in)
          throws IOException {
    int id = Uint32Codec.readValue(in);
    String path = StringCodec.readUtf8Value(in);
    return new SshFxpOpendir(id, path);
  }

  public void write(Message value, OutputStream out)
          throws IOException {
    SshFxpOpendir message = (SshFxpOpendir) value;
    Uint32Codec.writeValue(message.id, out);
    StringCodec.writeUtf8Value(message.path, out);
  }
}
