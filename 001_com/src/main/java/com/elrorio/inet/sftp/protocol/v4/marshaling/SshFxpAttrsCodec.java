/*
 * Reads and writes the body of an attributes response: a uint32 request id followed by a file
 * attribute block handled by FileAttributesCodec.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.FileAttributes;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpAttrs;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpAttrsCodec implements DataCodec<Message> {

    /**
     * The id must come first. FileAttributesCodec then reads the rest of the body.
     */
    public Message read(InputStream in) throws IOException {
        int id = Uint32Codec.readValue(in);
        FileAttributes attributes = FileAttributesCodec.readValue(in);
        return new SshFxpAttrs(id, attributes);
    }

    /**
     * Throws ClassCastException for any other message type. The write order matches read.
     */
    public void write(Message value, OutputStream out) throws IOException {
        SshFxpAttrs message = (SshFxpAttrs) value;
        Uint32Codec.writeValue(message.id, out);
        FileAttributesCodec.writeValue(message.attributes, out);
    }

}
