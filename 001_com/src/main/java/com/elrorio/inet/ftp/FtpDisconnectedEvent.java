/*
 * Tells listeners that the session with the named host ended; accept routes it to disconnected,
 * not to connectionLost.
 */
package com.elrorio.inet.ftp;

public class FtpDisconnectedEvent extends FtpEvent {

    private final String hostname;

    public FtpDisconnectedEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Skips the call when the listener is null.
     */
    public void accept(FtpListener listener) {
        if (listener != null) {
            listener.disconnected(this);
        }
    }

    public String toString() {
        return "FtpDisconnectedEvent {" + "hostname=" + hostname + "}";
    }
}
