/*
 * Encodes and decodes the body of a SOCKS4 BIND request, the part after the version and command
 * bytes. It holds a big-endian port, a four-byte IPv4 address and a zero-terminated ASCII user id,
 * in the same order for both directions.
 */
package com.elrorio.inet.proxy.socks.protocol.v4.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v4.messages.BindRequest;
import com.elrorio.inet.proxy.socks.protocol.v4.messages.Message;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.ShortCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;

public class BindRequestCodec implements DataCodec<Message> {
    public Message read(InputStream in) throws IOException {
        // The 0xFFFF mask turns the signed short into 0 to 65535, so wire bytes 0xC3 0x50 give
        // 50000 rather than -15536.
        int port = ShortCodec.readBigEndianValue(in) & 0xFFFF;
        Inet4Address ip = InetAddressCodec.readValue(in);
        String userId = StringCodec.readValue(StandardCharsets.US_ASCII, in);
        return new BindRequest(port, ip, userId);
    }

    public void write(Message value, OutputStream out) throws IOException {
        BindRequest message = (BindRequest) value;
        // The cast keeps only the low 16 bits of the port.
        ShortCodec.writeBigEndianValue((short) message.port, out);
        InetAddressCodec.writeValue(message.ip, out);
        StringCodec.writeValue(message.userId, StandardCharsets.US_ASCII, out);
    }
}
