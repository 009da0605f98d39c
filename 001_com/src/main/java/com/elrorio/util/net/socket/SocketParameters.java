/*
 * Holds a fixed set of optional socket options and applies them to a TCP Socket or a UDP
 * DatagramSocket. A null option skips its setter, so the socket keeps whatever value it already
 * had. reuseAddress is a primitive, and only true has an effect.
 */
package com.elrorio.util.net.socket;

import com.elrorio.util.Time;

import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;

public class SocketParameters {
    public final boolean reuseAddress;
    public final Integer receiveBufferSize;
    public final Integer sendBufferSize;
    public final Integer trafficClass;
    public final Boolean tcpNoDelay;
    public final Boolean keepAlive;
    public final Time lingerTime;
    public final Time soTimeout;

    /**
     * Enables address reuse and leaves every other option untouched.
     */
    public static SocketParameters defaultParameters() {
        return new SocketParameters(true, null, null, null, null, null, null, null);
    }

    public SocketParameters(
        boolean reuseAddress, Integer receiveBufferSize, Integer sendBufferSize, Integer trafficClass,
        Boolean tcpNoDelay, Boolean keepAlive, Time lingerTime, Time soTimeout) {
        this.reuseAddress = reuseAddress;
        this.receiveBufferSize = receiveBufferSize;
        this.sendBufferSize = sendBufferSize;
        this.trafficClass = trafficClass;
        this.tcpNoDelay = tcpNoDelay;
        this.keepAlive = keepAlive;
        this.lingerTime = lingerTime;
        this.soTimeout = soTimeout;
    }

    /**
     * Returns the same socket so the call can be chained.
     */
    public Socket applyTo(Socket socket) throws SocketException {
        // A false value does not call setReuseAddress(false), so a socket that already has reuse
        // enabled keeps it.
        if(reuseAddress) {
            socket.setReuseAddress(true);
        }
        if(receiveBufferSize != null) {
            socket.setReceiveBufferSize(receiveBufferSize);
        }
        if(sendBufferSize != null) {
            socket.setSendBufferSize(sendBufferSize);
        }
        if(trafficClass != null) {
            socket.setTrafficClass(trafficClass);
        }
        if(tcpNoDelay != null) {
            socket.setTcpNoDelay(tcpNoDelay);
        }
        if(keepAlive != null) {
            socket.setKeepAlive(keepAlive);
        }
        // Linger is always switched on when a time is given. The time is converted with toSeconds
        // and cast to int because setSoLinger takes seconds, while soTimeout below takes
        // milliseconds.
        if(lingerTime != null) {
            socket.setSoLinger(true, (int)lingerTime.toSeconds());
        }
        // Runs last, so it overrides any timeout the caller set on the socket before calling
        // applyTo.
        if(soTimeout != null) {
            socket.setSoTimeout((int)soTimeout.toMillis());
        }
        return socket;
    }

    /**
     * No delay, keep-alive and linger are skipped because DatagramSocket has no such settings.
     */
    public DatagramSocket applyTo(DatagramSocket socket) throws SocketException {
        if(reuseAddress) {
            socket.setReuseAddress(true);
        }
        if(receiveBufferSize != null) {
            socket.setReceiveBufferSize(receiveBufferSize);
        }
        if(sendBufferSize != null) {
            socket.setSendBufferSize(sendBufferSize);
        }
        if(trafficClass != null) {
            socket.setTrafficClass(trafficClass);
        }
        if(soTimeout != null) {
            socket.setSoTimeout((int)soTimeout.toMillis());
        }
        return socket;
    }

    public String toString() {
        final StringBuilder b = new StringBuilder("SocketParameters {");
        b.append("reuseAddress=").append(reuseAddress);
        b.append(", receiveBufferSize=").append(receiveBufferSize);
        b.append(", sendBufferSize=").append(sendBufferSize);
        b.append(", trafficClass=").append(trafficClass);
        b.append(", tcpNoDelay=").append(tcpNoDelay);
        b.append(", keepAlive=").append(keepAlive);
        b.append(", lingerTime=").append(lingerTime);
        b.append(", soTimeout=").append(soTimeout);
        b.append('}');
        return b.toString();
    }

}
