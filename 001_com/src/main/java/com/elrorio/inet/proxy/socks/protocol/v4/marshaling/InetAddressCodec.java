/*
 * Reads and writes the four raw bytes of an IPv4 address in network order, through static methods
 * only.
 */
package com.elrorio.inet.proxy.socks.protocol.v4.marshaling;

import com.elrorio.util.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;

public class InetAddressCodec {
    public static void writeValue(Inet4Address value, OutputStream out) throws IOException {
        out.write(value.getAddress());
    }

    public static Inet4Address readValue(InputStream in) throws IOException {
        byte[] address4 = IOTools.read(new byte[4], in);
        // With a four-byte array, getByAddress yields an Inet4Address without a name lookup, so
        // the cast holds.
        return (Inet4Address) Inet4Address.getByAddress(address4);
    }

    @SuppressWarnings("unused")
    private InetAddressCodec() {
    }
}
