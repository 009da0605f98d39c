/*
 * Type codec for the check-file-name extended reply body: a US-ASCII hash algorithm name followed
 * by the hash data. The data takes every remaining byte and carries no length prefix.
 * SshFxpExtendedReplyCodec reads and writes the request id around this body.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpExtendedReply;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpExtendedReplyCheckFileName;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpExtendedReplyCheckFileNameCodec
        implements SshFxpExtendedReplyCodec.TypeCodec {

  public SshFxpExtendedReply read(InputStream in, int id)
          throws IOException {
    String hashAlgorithmUsed = StringCodec.readUsAsciiValue(in);
    // With no length prefix, this must be the last field, and the input stream must end where the
    // reply ends.
    byte[] data = IOTools.readFully(in);
    return new SshFxpExtendedReplyCheckFileName(id, hashAlgorithmUsed, data);
  }

  public void write(SshFxpExtendedReply value, OutputStream out)
          throws IOException {
    SshFxpExtendedReplyCheckFileName message = (SshFxpExtendedReplyCheckFileName) value;
    StringCodec.writeUsAsciiValue(message.hashAlgorithmUsed, out);
    out.write(message.data);
  }
}
