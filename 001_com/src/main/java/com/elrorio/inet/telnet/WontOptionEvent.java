package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 * The event that is fired when the Telnet server responses with WONT.
 * Can either be in answer to a DONT request that the client initiated
 * or the server may start it of his own accord.
 */
public class WontOptionEvent
    extends EventObject {

    /**
     * The option is stored exactly as passed and may be null. This class only carries it to
     * listeners.
     */
    private TelnetOption option = null;

    /**
     * Constructs a new WontOptionEvent.
     *
     * @param source The source the event came from.
     * @param option The Telnet option associated with the event.
     */
    public WontOptionEvent(Object source, TelnetOption option) {
        super(source);
        this.option = option;
    }

    /**
     * Get the Telnet option associated with this event.
     *
     * @return The Telnet option associated with this event.
     */
    public TelnetOption getOption() {
        return option;
    }
}
