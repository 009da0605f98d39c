/*
 * Payload codec for the check-file-name extended request. It handles only the fields after the
 * request id and request name, because SshFxpExtendedCodec reads and writes those two itself and
 * then hands over to this codec. The fields are a UTF-8 file name, a US-ASCII list of hash
 * algorithm names, a uint64 start offset, a uint64 length and a uint32 block size.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtended;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedCheckFileName;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.NameListCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint64Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SshFxpExtendedCheckFileNameCodec implements SshFxpExtendedCodec.TypeCodec {

    /**
     * The id comes from the caller, which has already consumed it along with the request name. The
     * five reads must stay in wire order, because each starts where the previous one ended.
     */
    public SshFxpExtended read(InputStream in, int id) throws IOException {
        String name = StringCodec.readUtf8Value(in);
        List<String> hashAlgorithmList = NameListCodec.readUsAsciiValue(in);
        long startOffset = Uint64Codec.readValue(in);
        long length = Uint64Codec.readValue(in);
        int blockSize = Uint32Codec.readValue(in);
        return new SshFxpExtendedCheckFileName(id, name, hashAlgorithmList, startOffset, length, blockSize);
    }

    /**
     * This writes no id or name, since SshFxpExtendedCodec.write emits them before calling here.
     * The field order has to mirror read exactly, or the peer would decode shifted values.
     */
    public void write(SshFxpExtended value, OutputStream out) throws IOException {
        SshFxpExtendedCheckFileName message = (SshFxpExtendedCheckFileName) value;
        StringCodec.writeUtf8Value(message.name, out);
        NameListCodec.writeUsAsciiValue(message.hashAlgorithmList, out);
        Uint64Codec.writeValue(message.startOffset, out);
        Uint64Codec.writeValue(message.length, out);
        Uint32Codec.writeValue(message.blockSize, out);
    }

}
