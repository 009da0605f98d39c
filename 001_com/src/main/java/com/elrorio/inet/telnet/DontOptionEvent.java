package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 A class that represents a Telnet DONT option event.  This class will
 be passed to a TelnetListener's dontOption() method when an DONT option
 event fires.
*/

public class DontOptionEvent extends EventObject {

    /**
     * Set once in the constructor with no null check. This is the same TelnetOption instance that
     * the reader built, not a copy.
     */
    private TelnetOption option = null;

    /**
    Creates a new DontOptionEvent object, sets up its source,
    and sets the option for this event.
    @param source The object that initiated this event.
    @param option The option associated with this event.
    @see #getOption
    */

    public DontOptionEvent(Object source, TelnetOption option) {

        // EventObject refuses a null source with IllegalArgumentException.
        super(source);

        this.option = option;

    }

    /**
    Gets the option associated with this DONT option event.  Objects
    registered via Telnet.add*() will be able to directly query
    DONT option events that fire.
    @return TelnetOption The option associated with this event
    @see Telnet
    */

    public TelnetOption getOption() {

        return option;

    }

}
