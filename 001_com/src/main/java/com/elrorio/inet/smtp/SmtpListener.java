package com.elrorio.inet.smtp;

import java.util.EventListener;

/**
 * Receives the events of a SMTP client.
 */
public interface SmtpListener extends EventListener {

    void commandSent(SmtpCommandEvent event);

    void responseReceived(SmtpResponseEvent event);

    void connected(SmtpConnectedEvent event);

    void disconnected(SmtpDisconnectedEvent event);
}
