/*
 * Takes snapshots of the machine's network interfaces as plain records of name, display name and
 * address strings. getSystemInterfaces walks the NetworkInterface enumeration, skips interfaces
 * that report no addresses, and turns each remaining address into text with the HostAddress
 * function. The getSystemInetAddresses methods flatten all interfaces into one string array,
 * filtered by a predicate on the address. The setters reject null and the main constructor routes
 * through them, so a record built that way has non-null fields; only the no-argument constructor
 * leaves them null.
 */
package com.elrorio.util.net;

import com.elrorio.util.ArrayTools;
import com.elrorio.util.Parameters;
import com.elrorio.util.SuppressObfuscation;
import com.elrorio.util.collections.Algorithms;
import com.elrorio.util.collections.CollectionAppender;
import com.elrorio.util.collections.EnumerationIterator;
import com.elrorio.util.collections.FilterIterator;
import com.elrorio.util.collections.TransformIterator;
import com.elrorio.util.functor.UnaryFunction;
import com.elrorio.util.functor.UnaryPredicate;
import com.elrorio.util.functor.adapters.Instance;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@SuppressObfuscation
public class NetworkInterfaceInfo {

    private String name;

    private String displayName;

    /**
     * Textual host addresses, in the order the interface enumerated them.
     */
    private String[] addresses;

    public static NetworkInterfaceInfo[] getSystemInterfaces() throws SocketException {
        List<NetworkInterfaceInfo> interfaces = new LinkedList<NetworkInterfaceInfo>();
        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
        while (e.hasMoreElements()) {
            NetworkInterface candidate = e.nextElement();
            // Interfaces without any address are left out of the result entirely.
            if (candidate.getInetAddresses().hasMoreElements()) {
                Collection<String> addresses = Algorithms.copy(
                    TransformIterator.iterator(candidate.getInetAddresses(), new HostAddress()));
                NetworkInterfaceInfo info =
                    new NetworkInterfaceInfo(candidate.getName(),
                        candidate.getDisplayName() != null ? candidate.getDisplayName() : candidate.getName(),
                        addresses);
                interfaces.add(info);
            }
        }
        return interfaces.toArray(new NetworkInterfaceInfo[interfaces.size()]);
    }

    public static String[] getSystemInetAddresses() throws SocketException {
        // The always-true predicate keeps both IPv4 and IPv6 addresses.
        return getSystemInetAddresses(new UnaryPredicate.True<InetAddress>());
    }

    public static String[] getSystemInet4Addresses() throws SocketException {
        // Filters by runtime type, so only Inet4Address instances pass.
        return getSystemInetAddresses(new Instance<InetAddress>(Inet4Address.class));
    }

    public static String[] getSystemInet6Addresses() throws SocketException {
        return getSystemInetAddresses(new Instance<InetAddress>(Inet6Address.class));
    }

    public static String[] getSystemInetAddresses(UnaryPredicate<InetAddress> predicate) throws SocketException {
        CollectionAppender<String> appender = CollectionAppender.listAppender();
        Iterator<NetworkInterface> i = EnumerationIterator.iterator(NetworkInterface.getNetworkInterfaces());
        while (i.hasNext()) {
            // Filters each interface's addresses by the predicate, turns the survivors into
            // strings and appends them to one shared list, so addresses from all interfaces end up
            // in a single array; interfaces without addresses simply add nothing.
            Algorithms.forEach(TransformIterator.adapt(FilterIterator.iterator(i.next().getInetAddresses(), predicate), new HostAddress()), appender);
        }
        return Algorithms.toArray(appender.getCollection(), String.class);
    }

    public NetworkInterfaceInfo(String name, String displayName, String[] addresses) {
        setName(name);
        // A null display name falls back to the name.
        setDisplayName(displayName != null ? displayName : name);
        setAddresses(addresses);
    }

    public NetworkInterfaceInfo(String name, String displayName, Collection<String> addresses) {
        this(name, displayName, addresses.toArray(new String[addresses.size()]));
    }

    public NetworkInterfaceInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        Parameters.assertNotNull(value);
        this.name = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String value) {
        Parameters.assertNotNull(value);
        this.displayName = value;
    }

    public String[] getAddresses() {
        // Returns the stored array itself, and setAddresses stores the caller's array as given, so
        // changes through either reference are shared.
        return addresses;
    }

    public void setAddresses(String[] value) {
        Parameters.assertNotNull(value);
        this.addresses = value;
    }

    public String toString() {
        return "NetworkInterfaceInfo {" + "name='" + name + '\'' + ", displayName='" + displayName + '\'' +
            ", addresses=" + ArrayTools.toString(addresses) + "}";
    }

    /**
     * Converts an InetAddress to its literal IP text.
     */
    private static class HostAddress extends UnaryFunction<InetAddress, String> {

        public String evaluate(InetAddress value) {
            return value.getHostAddress();
        }
    }

    /**
     * Builds a record from one interface the same way the getSystemInterfaces loop does, but
     * without skipping interfaces that have no addresses.
     */
    private static class InfoGenerator extends UnaryFunction<NetworkInterface, NetworkInterfaceInfo> {

        public NetworkInterfaceInfo evaluate(NetworkInterface value) {
            Collection<String> addresses = Algorithms.copy(
                TransformIterator.iterator(value.getInetAddresses(), new HostAddress()));
            return new NetworkInterfaceInfo(value.getName(),
                value.getDisplayName() != null ? value.getDisplayName() : value.getName(),
                addresses);
        }
    }

}
