package com.elrorio.inet.telnet;

/**
 * A {@link TelnetListener} whose methods do nothing, so a subclass overrides only the events it wants.
 */
public class TelnetAdapter implements TelnetListener {

    public void connected(TelnetConnectedEvent event) {
    }

    public void disconnected(TelnetDisconnectedEvent event) {
    }

    public void dataReceived(TelnetDataReceivedEvent event) {
    }

    public void willOption(WillOptionEvent event) {
    }

    public void wontOption(WontOptionEvent event) {
    }

    public void doOption(DoOptionEvent event) {
    }

    public void dontOption(DontOptionEvent event) {
    }

    public void doSubOption(DoSubOptionEvent event) {
    }
}
