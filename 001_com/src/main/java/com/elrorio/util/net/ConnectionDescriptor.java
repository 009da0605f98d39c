/*
 * Holds the endpoints and timeout for one connection: an optional local address, a required remote
 * address and a non-negative timeout in milliseconds. The other constructors lead, directly or
 * through another, to the three-argument millisecond one, so its null and range checks cover them
 * all; the setters repeat the same checks. Equality and hashing look only at the remote address,
 * so two descriptors that differ in local address or timeout count as equal.
 */
package com.elrorio.util.net;

import com.elrorio.util.Parameters;
import com.elrorio.util.Time;

public class ConnectionDescriptor {

    private TransportAddress localAddress;

    private TransportAddress remoteAddress;

    /**
     * Milliseconds; zero passes the checks, while negative values are rejected.
     */
    private long timeout;

    public ConnectionDescriptor(TransportAddress localAddress, TransportAddress remoteAddress, long timeoutMillis) {
        this.localAddress = localAddress;
        Parameters.assertNotNull(remoteAddress);
        this.remoteAddress = remoteAddress;
        Parameters.assertGreaterOrEqual(timeoutMillis, 0L, "Bad timeout value.");
        this.timeout = timeoutMillis;
    }

    public ConnectionDescriptor(TransportAddress localAddress, TransportAddress remoteAddress, Time timeout) {
        this(localAddress, remoteAddress, timeout.toMillis());
    }

    public ConnectionDescriptor(TransportAddress remoteAddress, long timeoutMillis) {
        this(null, remoteAddress, timeoutMillis);
    }

    public ConnectionDescriptor(TransportAddress remoteAddress, Time timeout) {
        this(remoteAddress, timeout.toMillis());
    }

    /**
     * Copies both addresses through the TransportAddress copy constructor, so later setHost or
     * setPort calls on the copy's addresses leave the source's addresses unchanged; a null local
     * address stays null.
     */
    public ConnectionDescriptor(ConnectionDescriptor that) {
        this(that.localAddress != null ? new TransportAddress(that.localAddress) : null,
            new TransportAddress(that.remoteAddress), that.timeout);
    }

    /**
     * Runs no checks: remoteAddress stays null and timeout stays zero until the setters fill them.
     */
    public ConnectionDescriptor() {
    }

    public TransportAddress getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(TransportAddress value) {
        localAddress = value;
    }

    public TransportAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(TransportAddress value) {
        Parameters.assertNotNull(value);
        this.remoteAddress = value;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long value) {
        Parameters.assertGreaterOrEqual(value, 0L, "Bad timeout value.");
        this.timeout = value;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConnectionDescriptor that = (ConnectionDescriptor) o;

        // Local address and timeout are left out, in step with hashCode.
        return remoteAddress.equals(that.remoteAddress);

    }

    public int hashCode() {
        return remoteAddress.hashCode();
    }

    public String toString() {
        return "ConnectionDescriptor {" + "localAddress=" + localAddress + ", remoteAddress=" + remoteAddress +
            ", timeout=" + timeout + "}";
    }

}
