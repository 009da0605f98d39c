/*
 * Reads and writes the body of a UDP associate request: an address in InetAddressCodec form
 * followed by a two-byte port. It reads and writes no version or command bytes, so the caller must
 * handle that header first, as CommandRequestCodec does before delegating.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.marshaling;

import com.elrorio.inet.proxy.socks.protocol.v5.messages.AssociateUdpRequest;
import com.elrorio.inet.proxy.socks.protocol.v5.messages.Message;
import com.elrorio.util.io.DataCodec;
import com.elrorio.util.io.primitive.ShortCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * Reads/writes {@link AssociateUdpRequest} message.
 */
public class AssociateUdpRequestCodec implements DataCodec<Message> {

    @Override
    public Message read(InputStream in) throws IOException {
        InetAddress destinationAddress = InetAddressCodec.readValue(in);
        // The mask turns the signed short into 0..65535, so bytes 0xFF 0xFF give 65535 rather than
        // -1.
        int port = ShortCodec.readBigEndianValue(in) & 0xFFFF;

        return new AssociateUdpRequest(destinationAddress, port);
    }

    @Override
    public void write(Message value, OutputStream out) throws IOException {
        AssociateUdpRequest message = (AssociateUdpRequest) value;
        InetAddressCodec.writeValue(message.destinationAddress, out);
        ShortCodec.writeBigEndianValue((short) message.port, out);
    }
}
