/*
 * Decodes and encodes the body of the version message: a 32-bit version number followed by any
 * number of name/data string pairs of extension data. read and write mirror each other, and each
 * hands the pairs to a private helper, so a change to the pair layout must be made in both
 * helpers.
 */
package com.elrorio.inet.sftp.protocol.v4.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v4.messages.SshFxpVersion;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class SshFxpVersionCodec implements DataCodec<Message> {

    public Message read(final InputStream in) throws IOException {
        final int version = Uint32Codec.readValue(in);
        final Map<String, String> extensionData = readExtensionData(in);
        return new SshFxpVersion(version, extensionData);
    }

    public void write(final Message value, final OutputStream out) throws IOException {
        final SshFxpVersion message = (SshFxpVersion) value;
        Uint32Codec.writeValue(message.version, out);
        writeExtensionData(message.extensionData, out);
    }

    private Map<String, String> readExtensionData(final InputStream in) throws IOException {
        final Map<String, String> extensionData = new LinkedHashMap<String, String>();
        // Pairs are read until available() reports zero bytes, so the stream handed in must end
        // exactly where the message body ends. An empty remainder yields an empty map.
        while (in.available() > 0) {
            final String name = StringCodec.readUtf8Value(in);
            final String data = StringCodec.readUtf8Value(in);
            // A repeated name replaces the earlier value but keeps its first position in the
            // LinkedHashMap.
            extensionData.put(name, data);
        }
        return extensionData;
    }

    private void writeExtensionData(final Map<String, String> extensionData, final OutputStream out) throws IOException {
        for (Map.Entry<String, String> entry : extensionData.entrySet()) {
            StringCodec.writeUtf8Value(entry.getKey(), out);
            StringCodec.writeUtf8Value(entry.getValue(), out);
        }
    }
}
