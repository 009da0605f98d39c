/*
 * Payload codec for the text-seek extended request: a file handle as a length-prefixed byte
 * string, then a uint64 line number. SshFxpExtendedCodec handles the id and request name around
 * it.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtended;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpExtendedTextSeek;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint64Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpExtendedTextSeekCodec implements SshFxpExtendedCodec.TypeCodec {

    /**
     * The id is passed in because the enclosing codec has already read it, together with the
     * request name.
     */
    public SshFxpExtended read(InputStream in, int id) throws IOException {
        byte[] fileHandle = StringCodec.readValue(in);
        long lineNumber = Uint64Codec.readValue(in);
        return new SshFxpExtendedTextSeek(id, fileHandle, lineNumber);
    }

    /**
     * Writes only the handle and line number, in the order read expects. The enclosing codec
     * writes the id and name first.
     */
    public void write(SshFxpExtended value, OutputStream out) throws IOException {
        SshFxpExtendedTextSeek message = (SshFxpExtendedTextSeek) value;
        StringCodec.writeValue(message.fileHandle, out);
        Uint64Codec.writeValue(message.lineNumber, out);
    }

}
