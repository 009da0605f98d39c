/*
 * Static helpers for the address field of version 5 messages: a type byte, then 4 bytes for IPv4,
 * 16 bytes for IPv6, or a UTF-8 string for a domain name. Reading returns an InetAddress in all
 * three cases. Writing only has branches for the two IP forms.
 */
package com.elrorio.inet.proxy.socks.protocol.v5.marshaling;

import com.elrorio.util.IOTools;
import com.elrorio.util.io.primitive.ByteCodec;
import com.elrorio.util.io.primitive.ByteStringCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Reads/writes {@link InetAddress} instances.
 */
public class InetAddressCodec {
    private static final int IP_V4 = 1;
    private static final int DOMAIN_NAME = 3;
    private static final int IP_V6 = 4;

    public static void writeValue(InetAddress value, OutputStream out) throws IOException {
        if (value instanceof Inet4Address) {
            Inet4Address address = (Inet4Address) value;
            ByteCodec.writeValue((byte) IP_V4, out);
            // getAddress returns 4 bytes for an Inet4Address, so 4 address bytes follow the type
            // byte.
            out.write(address.getAddress());
        } else if (value instanceof Inet6Address) {
            Inet6Address address = (Inet6Address) value;
            ByteCodec.writeValue((byte) IP_V6, out);
            out.write(address.getAddress());
        }
    }

    public static InetAddress readValue(InputStream in) throws IOException {
        int code = ByteCodec.readValue(in) & 0xFF;
        switch (code) {
            case IP_V4: {
                byte[] address4 = IOTools.read(new byte[4], in);
                return Inet4Address.getByAddress(address4);
            }
            case IP_V6: {
                byte[] address6 = IOTools.read(new byte[16], in);
                return Inet6Address.getByAddress(address6);
            }
            case DOMAIN_NAME: {
                String address = ByteStringCodec.readValue(StandardCharsets.UTF_8, in);
                // getByName may do a name lookup here, blocking the read, and throws
                // UnknownHostException, an IOException, when the name does not resolve. A name
                // read this way is written back as an IP form.
                return InetAddress.getByName(address);
            }
            default:
                // Any other type byte, for example 2, ends the read with this exception.
                throw new IOException("Unsupported address code: " + code);
        }
    }

    private InetAddressCodec() { }
}
