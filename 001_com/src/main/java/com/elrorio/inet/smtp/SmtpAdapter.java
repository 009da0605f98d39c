package com.elrorio.inet.smtp;

/**
 * A {@link SmtpListener} whose methods do nothing, so a subclass overrides only the events it
 * wants.
 */
public class SmtpAdapter implements SmtpListener {

    public void commandSent(SmtpCommandEvent event) {
    }

    public void responseReceived(SmtpResponseEvent event) {
    }

    public void connected(SmtpConnectedEvent event) {
    }

    public void disconnected(SmtpDisconnectedEvent event) {
    }
}
