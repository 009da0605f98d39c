/*
 * Pairs a host and port, optionally with an already resolved InetAddress, and converts between
 * URLs, socket addresses and this form. When the InetAddress is known it is used directly;
 * otherwise inetAddress and asSocketAddress work from the host text. Equality compares ports and
 * then either both resolved addresses or, through NetTools.sameHost, the host strings, which can
 * trigger name lookups.
 */
package com.elrorio.util.net;

import com.elrorio.util.SuppressObfuscation;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;

@SuppressObfuscation
public class TransportAddress implements Serializable {

    /**
     * May be null; only the constructors set it, so setHost and setPort leave it as it is.
     */
    private InetAddress inetAddress;

    private String host;

    private int port;

    public static TransportAddress forUrl(URL url) {
        // URL.getPort returns -1 when the URL has no explicit port; the protocol's default port
        // is used instead.
        return new TransportAddress(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
    }

    private TransportAddress(InetAddress inetAddress, String host, int port) {
        this.inetAddress = inetAddress;
        this.host = host;
        this.port = port;
    }

    public TransportAddress(String host, int port) {
        this(null, host, port);
    }

    public TransportAddress(InetAddress host, int port) {
        // The host string becomes the literal IP text of the given address.
        this(host, host != null ? host.getHostAddress() : null, port);
    }

    public TransportAddress(InetSocketAddress address) {
        // InetSocketAddress.getHostName may perform a reverse lookup when the socket address was
        // created from an IP.
        this(address.getAddress(), address.getHostName(), address.getPort());
    }

    public TransportAddress(TransportAddress that) {
        this(that.inetAddress, that.host, that.port);
    }

    public TransportAddress() {
    }

    public String getHost() {
        return host;
    }

    public void setHost(String value) {
        this.host = value;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        this.port = value;
    }

    // Resolves the host name when no address is known
    public InetAddress inetAddress() throws UnknownHostException {
        // The lookup result is not stored, so each call without a stored address resolves again.
        return inetAddress != null ? inetAddress : InetAddress.getByName(host);
    }

    public TransportAddress ipAddress() throws UnknownHostException {
        // The new address carries the resolved InetAddress, with its IP text as host.
        return new TransportAddress(inetAddress(), port);
    }

    public InetSocketAddress asSocketAddress() {
        // With only a host string, InetSocketAddress tries to resolve it and yields an unresolved
        // address if that fails.
        return inetAddress != null ? new InetSocketAddress(inetAddress, port) : new InetSocketAddress(host, port);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TransportAddress that = (TransportAddress) o;
        if (port != that.port) {
            return false;
        }
        // Resolved addresses are compared only when both sides have one; otherwise the host
        // strings decide.
        if (inetAddress != null && that.inetAddress != null) {
            return inetAddress.equals(that.inetAddress);
        }
        return NetTools.sameHost(host, that.host);
    }

    public int hashCode() {
        // Host forms that equals treats as the same may differ as text, so only the port is hashed.
        return port;
    }

    public String toString() {
        return String.format("%s:%s", host, port);
    }

}
