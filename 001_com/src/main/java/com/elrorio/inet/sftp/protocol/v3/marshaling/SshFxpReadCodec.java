/*
 * Converts a read request: uint32 id, the handle as a length-prefixed byte string, a uint64 file
 * offset, then a uint32 byte count. read and write keep this order. write casts its argument to
 * SshFxpRead.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpRead;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint64Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpReadCodec
        implements DataCodec<Message> {

  public Message read(InputStream in)
          throws IOException {
    int id = Uint32Codec.readValue(in);
    byte[] handle = StringCodec.readValue(in);
    long offset = Uint64Codec.readValue(in);
    // The length is held in a Java int, so a requested length above 2^31-1 appears negative. For
    // example, 0xFFFFFFFF reads as -1.
    int length = Uint32Codec.readValue(in);
    return new SshFxpRead(id, handle, offset, length);
  }

  public void write(Message value, OutputStream out)
          throws IOException {
    SshFxpRead message = (SshFxpRead) value;
    Uint32Codec.writeValue(message.id, out);
    StringCodec.writeValue(message.handle, out);
    Uint64Codec.writeValue(message.offset, out);
    Uint32Codec.writeValue(message.length, out);
  }
}
