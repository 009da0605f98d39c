/*
 * Reads and writes version 5 command replies: version 5, status byte, reserved byte, bound address
 * in InetAddressCodec form, then a two-byte port. Replies have a single layout, so unlike
 * CommandRequestCodec no per-command dispatch is needed.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v5.messages.CommandResponse;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.Message;
import com.elrorio.util.io.primitive.ByteCodec;
import com.elrorio.util.io.primitive.ShortCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

public class CommandResponseCodec extends BaseCodec {
    private static final int RESERVED_FIELD_VALUE = 0;

    @Override
    public Message read(InputStream in) throws IOException {
        int version = ByteCodec.readValue(in) & 0xFF; assertVersionSupported(version);
        int status = ByteCodec.readValue(in) & 0xFF;
        // It is read anyway to keep the stream aligned for the address that follows.
        int reserved = ByteCodec.readValue(in) & 0xFF; // not used
        InetAddress boundAddress = InetAddressCodec.readValue(in);
        // The mask gives 0..65535, so bytes 0x1F 0x90 give 8080.
        int boundPort = ShortCodec.readBigEndianValue(in) & 0xFFFF;
        return new CommandResponse(status, boundAddress, boundPort);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        CommandResponse message = (CommandResponse) value;
        ByteCodec.writeValue((byte) VERSION, out);
        // The status is narrowed to a byte, so it must be within 0..255 to read back unchanged.
        ByteCodec.writeValue((byte) message.status, out);
        ByteCodec.writeValue((byte) RESERVED_FIELD_VALUE, out); // not used
        InetAddressCodec.writeValue(message.boundAddress, out);
        ShortCodec.writeBigEndianValue((short) message.boundPort, out);
    }
}
