/*
 * Payload codec for the check-file-name extended reply: a US-ASCII hash algorithm name followed by
 * the hash bytes.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedReply;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedReplyCheckFileName;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpExtendedReplyCheckFileNameCodec implements SshFxpExtendedReplyCodec.TypeCodec {

    /**
     * The hash bytes have no length prefix; they are all the bytes left in the stream. This works
     * because convert supplies a stream holding just this reply's payload.
     */
    public SshFxpExtendedReply read(InputStream in, int id) throws IOException {
        String hashAlgorithmUsed = StringCodec.readUsAsciiValue(in);
        byte[] data = IOTools.readFully(in);
        return new SshFxpExtendedReplyCheckFileName(id, hashAlgorithmUsed, data);
    }

    /**
     * The bytes are written raw and without a length, so they must stay the last field.
     */
    public void write(SshFxpExtendedReply value, OutputStream out) throws IOException {
        SshFxpExtendedReplyCheckFileName message = (SshFxpExtendedReplyCheckFileName) value;
        StringCodec.writeUsAsciiValue(message.hashAlgorithmUsed, out);
        out.write(message.data);
    }

}
