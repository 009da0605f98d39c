/*
 * Tells listeners that a session reached the named host; accept routes the event to the connected
 * callback.
 */
package com.elrorio.inet.ftp;

public class FtpConnectedEvent extends FtpEvent {

    private final String hostname;

    public FtpConnectedEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Does nothing for a null listener.
     */
    public void accept(FtpListener listener) {
        if (listener != null) {
            listener.connected(this);
        }
    }

    public String toString() {
        return "FtpConnectedEvent {" + "hostname=" + hostname + "}";
    }
}
