/*
 * Converts a readlink request: a uint32 id followed by the link path as a length-prefixed UTF-8
 * string. write casts its argument to SshFxpReadLink and emits the fields in the same order read
 * consumes them.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpReadLink;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpReadLinkCodec
        implements DataCodec<Message> {

  public Message read(InputStream in)
          throws IOException {
    int id = Uint32Codec.readValue(in);
    String path = StringCodec.readUtf8Value(in);
    return new SshFxpReadLink(id, path);
  }

  public void write(Message value, OutputStream out)
          throws IOException {
    SshFxpReadLink message = (SshFxpReadLink) value;
    Uint32Codec.writeValue(message.id, out);
    StringCodec.writeUtf8Value(message.path, out);
  }
}
