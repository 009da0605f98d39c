/*
 * Encodes and decodes the eight-byte SOCKS4 reply: version byte 0, a result code byte, a
 * big-endian port and a four-byte IPv4 address.
 */
package com.elrorio.inet.proxy.socks.protocol.v4.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v4.messages.CommandResponse;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.Message;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.ByteCodec;
import com.elrorio.util.io.primitive.ShortCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;

public class CommandResponseCodec implements DataCodec<Message> {
    /**
     * Replies carry version 0, unlike the requests' version 4, and read rejects any other value.
     */
    private static final int VERSION = 0x00;

    public Message read(InputStream in) throws IOException {
        int version = ByteCodec.readValue(in) & 0xFF;
        assertVersionSupported(version);
        // The mask keeps the result in the range 0 to 255.
        int result = ByteCodec.readValue(in) & 0xFF;
        int port = ShortCodec.readBigEndianValue(in) & 0xFFFF;
        Inet4Address ip = InetAddressCodec.readValue(in);
        return new CommandResponse(result, port, ip);
    }

    public void write(Message value, OutputStream out) throws IOException {
        CommandResponse message = (CommandResponse) value;
        ByteCodec.writeValue((byte) VERSION, out);
        // The casts keep the low byte of the result and the low 16 bits of the port, so port 1080
        // is written as 0x04 0x38.
        ByteCodec.writeValue((byte) message.result, out);
        ShortCodec.writeBigEndianValue((short) message.port, out);
        InetAddressCodec.writeValue(message.ip, out);
    }

    private void assertVersionSupported(int version) throws IOException {
        if (version != VERSION) {
            throw new IOException("Unsupported message version: " + version);
        }
    }
}
