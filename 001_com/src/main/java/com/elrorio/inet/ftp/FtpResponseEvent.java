/*
 * Carries one server reply text to listeners, stored as given; accept passes it to
 * responseReceived.
 */
package com.elrorio.inet.ftp;

public class FtpResponseEvent extends FtpEvent {

    private final String response;

    public FtpResponseEvent(Object source, String response) {
        super(source);
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    /**
     * With a null listener nothing is called.
     */
    public void accept(FtpListener listener) {
        if (listener != null) {
            listener.responseReceived(this);
        }
    }

    public String toString() {
        return "FtpResponseEvent {" + "response=" + response + "}";
    }
}
