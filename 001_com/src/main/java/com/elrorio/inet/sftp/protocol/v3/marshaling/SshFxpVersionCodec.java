/*
 * Marshals a version message as a 32-bit version number followed by zero or more extension
 * name/data string pairs, with no pair count on the wire. Reading relies on the stream ending
 * exactly where the message ends. The pairs are held in a LinkedHashMap, so writing emits them in
 * the order they were read.
 */
package com.elrorio.inet.sftp.protocol.v3.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.inet.sftp.protocol.v3.messages.SshFxpVersion;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.StringCodec;
import com.elrorio.inet.ssh.protocol.v2.marshaling.primitive.Uint32Codec;
import com.elrorio.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class SshFxpVersionCodec implements DataCodec<Message> {

    public Message read(InputStream in) throws IOException {
        // This message has no request id; its first field is the version number itself.
        int version = Uint32Codec.readValue(in);
        Map<String, String> extensionData = readExtensionData(in);
        return new SshFxpVersion(version, extensionData);
    }

    public void write(Message value, OutputStream out) throws IOException {
        SshFxpVersion message = (SshFxpVersion) value;
        Uint32Codec.writeValue(message.version, out);
        writeExtensionData(message.extensionData, out);
    }

    // Extension name/data pairs fill the remainder of the message.
    private Map<String, String> readExtensionData(InputStream in) throws IOException {
        // LinkedHashMap keeps arrival order. A repeated name replaces the earlier data but keeps
        // its original position.
        Map<String, String> extensionData = new LinkedHashMap<String, String>();
        String name;
        String data;
        // The loop stops when available() reports zero, so an empty remainder yields an empty map.
        // The caller must supply a stream limited to this message's body, or any following bytes
        // would be parsed as extensions.
        while (in.available() > 0) {
            name = StringCodec.readUtf8Value(in);
            data = StringCodec.readUtf8Value(in);
            extensionData.put(name, data);
        }
        return extensionData;
    }

    private void writeExtensionData(Map<String, String> extensionData, OutputStream out) throws IOException {
        // Pairs are written with no leading count, matching read(), which consumes pairs until
        // input runs out.
        for (Map.Entry<String, String> entry : extensionData.entrySet()) {
            StringCodec.writeUtf8Value(entry.getKey(), out);
            StringCodec.writeUtf8Value(entry.getValue(), out);
        }
    }
}
