/*
 * Static helpers for comparing hosts and expanding IPv4 ranges. sameHost and ipFor try name
 * resolution first and fall back to the raw string when it throws; both sameBinding overloads put
 * a port check in front of sameHost. getByCIDR turns an a.b.c.d/n block into every address it
 * covers by packing the octets into one int, counting up, and converting each value back through
 * getByAddress.
 */
package com.elrorio.util.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetTools {

    private static final Pattern CIDR_PATTERN = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})/(3[0-2]|[1-2]?\\d)$");

    public static boolean sameHost(String address1, String address2) {
        try {
            // Any Throwable from either lookup falls back to a case-insensitive text comparison,
            // so names that cannot be resolved still match when spelled alike.
            return InetAddress.getByName(address1).equals(InetAddress.getByName(address2));
        } catch (Throwable e) {
            return address1 != null && address1.equalsIgnoreCase(address2);
        }
    }

    public static boolean sameBinding(String address1, int port1, String address2, int port2) {
        // Ports are compared first, so the name lookups are skipped when the ports differ.
        return port1 == port2 && sameHost(address1, address2);
    }

    public static boolean sameBinding(TransportAddress address1, TransportAddress address2) {
        return address1.getPort() == address2.getPort() && sameHost(address1.getHost(), address2.getHost());
    }

    public static InetAddress increment(InetAddress address) throws UnknownHostException {
        byte[] rawAddress = address.getAddress();
        int i;
        for (i = rawAddress.length - 1; i >= 0 && rawAddress[i] == (byte) 0xff; --i) {
            rawAddress[i] = 0;
        }
        // Every byte was 0xff, so no higher address of that length exists.
        if (i < 0) {
            throw new UnknownHostException();
        }
        ++rawAddress[i];
        return InetAddress.getByAddress(rawAddress);
    }

    public static InetAddress[] getByCIDR(String data) throws UnknownHostException {
        Matcher matcher = CIDR_PATTERN.matcher(data);
        if (matcher.matches()) {
            int address = Integer.parseInt(matcher.group(4)) & 0xff;
            address |= (Integer.parseInt(matcher.group(3)) & 0xff) << 8;
            address |= (Integer.parseInt(matcher.group(2)) & 0xff) << 16;
            address |= (Integer.parseInt(matcher.group(1)) & 0xff) << 24;
            int numOfBits = Integer.parseInt(matcher.group(5));
            // Keeps the top numOfBits bits, e.g. /30 gives 0xfffffffc.
            int mask = 0xffffffff << (32 - numOfBits);
            if ((address & mask) != address) {
                throw new IllegalArgumentException("Logical AND of base IP and mask should produce base IP");
            }
            int addressCount = 1 << (32 - numOfBits);
            InetAddress[] addresses = new InetAddress[addressCount];
            for (int i = 0; i < addressCount; ++i) {
                addresses[i] = getByAddress(address);
                address++;
            }
            return addresses;
        } else {
            // Anything not in CIDR form is resolved as a single host name or literal.
            return new InetAddress[] {InetAddress.getByName(data)};
        }
    }

    public static InetAddress getByAddress(int address) throws UnknownHostException {
        byte[] addr = new byte[4];
        // Unsigned shifts with masking write the int in big-endian order, highest octet first.
        addr[0] = (byte) ((address >>> 24) & 0xff);
        addr[1] = (byte) ((address >>> 16) & 0xff);
        addr[2] = (byte) ((address >>> 8) & 0xff);
        addr[3] = (byte) (address & 0xff);
        return InetAddress.getByAddress(addr);
    }

    public static String ipFor(String address) {
        try {
            return InetAddress.getByName(address).getHostAddress();
        } catch (Throwable e) {
            // Returns the input unchanged when it cannot be resolved.
            return address;
        }
    }

    // Utility class, not instantiable
    private NetTools() {
    }

}
