package com.elrorio.inet.bsd;

import java.util.EventListener;

/**
 * Receives the events of a BSD remote command client (rexec, rsh, rlogin).
 */
public interface BsdListener extends EventListener {

    void connected(BsdConnectedEvent event);

    void disconnected(BsdDisconnectedEvent event);

    void bytesReceived(BsdBytesReceivedEvent event);

    void bytesTransmitted(BsdBytesTransmittedEvent event);
}
