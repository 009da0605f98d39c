/*
 * Reads and writes the body of an fsetstat request: a uint32 request id, a handle as a
 * length-prefixed byte string, then a file attribute block handled by FileAttributesCodec.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpFsetStat;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpFsetStatCodec implements DataCodec<Message> {

    /**
     * The handle must be read before the attribute block, since FileAttributesCodec starts reading
     * right after it.
     */
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        byte[] handle = StringCodec.readValue(in);
        FileAttributes attributes = FileAttributesCodec.readValue(in);
        return new SshFxpFsetStat(id, handle, attributes);
    }

    /**
     * Throws ClassCastException for any other message. The three fields are written in the same
     * order read consumes them.
     */
    public void write(Message value, OutputStream out) throws IOException {
        SshFxpFsetStat message = (SshFxpFsetStat) value;
        Uint32Codec.writeValue(message.id, out);
        StringCodec.writeValue(message.handle, out);
        FileAttributesCodec.writeValue(message.attributes, out);
    }

}
