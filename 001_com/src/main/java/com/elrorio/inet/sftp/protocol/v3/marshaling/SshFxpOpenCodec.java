/*
 * Converts an open request: uint32 id, the filename as a UTF-8 string, a uint32 open-flags word,
 * then file attributes. The flags word passes through FileOpenFlagsFormat in both directions, so
 * parse and format decide how a bit pattern maps to FileOpenFlags.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v3.messages.FileOpenFlags;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpOpen;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpOpenCodec
        implements DataCodec<Message> {

  public Message read(InputStream in)
          throws IOException {
    int id = Uint32Codec.readValue(in);
    String filename = StringCodec.readUtf8Value(in);
    // The flags are read before the attributes because that is their order on the wire.
    FileOpenFlags openFlags = FileOpenFlagsFormat.parse(Uint32Codec.readValue(in));
    FileAttributes attributes = FileAttributesCodec.readValue(in);
    return new SshFxpOpen(id, filename, openFlags, attributes);
  }

  public void write(Message value, OutputStream out)
          throws IOException {
    SshFxpOpen message = (SshFxpOpen) value;
    Uint32Codec.writeValue(message.id, out);
    StringCodec.writeUtf8Value(message.filename, out);
    // The flags are formatted back to one uint32. A round trip preserves the value only as far as
    // format reverses parse.
    Uint32Codec.writeValue(FileOpenFlagsFormat.format(message.openFlags), out);
    FileAttributesCodec.writeValue(message.attributes, out);
  }
}
