/*
 * Signals a lost connection to the named host; accept hands it to connectionLost, a separate
 * callback from disconnected.
 */
package com.elrorio.inet.ftp;

public class FtpConnectionLostEvent extends FtpEvent {

    private final String hostname;

    public FtpConnectionLostEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * A null listener gets nothing.
     */
    public void accept(FtpListener listener) {
        if (listener != null) {
            listener.connectionLost(this);
        }
    }

    public String toString() {
        return "FtpConnectionLostEvent {" + "hostname=" + hostname + "}";
    }
}
