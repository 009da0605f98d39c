package com.elrorio.inet.telnet;

import java.util.EventListener;

/**
 * Receives the events of a Telnet client: connection changes, received data and option negotiation.
 */
public interface TelnetListener extends EventListener {

    void connected(TelnetConnectedEvent event);

    void disconnected(TelnetDisconnectedEvent event);

    void dataReceived(TelnetDataReceivedEvent event);

    void willOption(WillOptionEvent event);

    void wontOption(WontOptionEvent event);

    void doOption(DoOptionEvent event);

    void dontOption(DontOptionEvent event);

    void doSubOption(DoSubOptionEvent event);
}
