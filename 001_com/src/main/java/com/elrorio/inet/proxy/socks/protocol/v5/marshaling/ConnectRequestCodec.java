/*
 * Reads and writes the body of a connect request: an address in InetAddressCodec form followed by
 * a two-byte port. The version, command and reserved bytes are not part of it, so the caller must
 * handle that header first.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v5.messages.ConnectRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.Message;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.ShortCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Reads/writes {@link ConnectRequest} message.
 */
public class ConnectRequestCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        InetAddress destinationAddress = InetAddressCodec.readValue(in);
        // The mask keeps the port in 0..65535, so 0xFFFF gives 65535 rather than -1.
        int port = ShortCodec.readBigEndianValue(in) & 0xFFFF;

        return new ConnectRequest(destinationAddress, port);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        ConnectRequest message = (ConnectRequest) value;
        InetAddressCodec.writeValue(message.destinationAddress, out);
        ShortCodec.writeBigEndianValue((short) message.port, out);
    }
}
