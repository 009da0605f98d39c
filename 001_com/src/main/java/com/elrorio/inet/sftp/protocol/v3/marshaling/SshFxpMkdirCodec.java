/*
 * Converts a mkdir request: uint32 id, the path as a UTF-8 string, then the directory attributes
 * through FileAttributesCodec. read and write keep this field order in step. write casts its
 * argument, so other message types raise ClassCastException.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpMkdir;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpMkdirCodec
        implements DataCodec<Message> {

  public Message read(InputStream in)
          throws IOException {
    int id = Uint32Codec.readValue(in);
    String path = StringCodec.readUtf8Value(in);
    FileAttributes attributes = FileAttributesCodec.readValue(in);
    return new SshFxpMkdir(id, path, attributes);
  }

  public void write(Message value, OutputStream out)
          throws IOException {
    SshFxpMkdir message = (SshFxpMkdir) value;
    Uint32Codec.writeValue(message.id, out);
    StringCodec.writeUtf8Value(message.path, out);
    FileAttributesCodec.writeValue(message.attributes, out);
  }
}
