package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 A class that represents a Telnet DO SUB option event.  This class will
 be passed to a TelnetListener's doSubOption() method when an DO SUB option
 event fires.
*/

public class DoSubOptionEvent extends EventObject {

    /**
     * Set once in the constructor with no null check. Its subnegotiation data was already read in
     * by commandRead before this event was built.
     */
    private TelnetOption option = null;

    /**
    Creates a new DoSubOptionEvent object, sets up its source,
    and sets the option for this event.
    @param source The object that initiated this event.
    @param option The option associated with this event.
    @see #getOption
    */

    public DoSubOptionEvent(Object source, TelnetOption option) {

        // EventObject refuses a null source with IllegalArgumentException.
        super(source);

        this.option = option;

    }

    /**
    Gets the option associated with this DO SUB option event.  Objects
    registered via Telnet.add*() will be able to directly query
    DO SUB option events that fire.
    @return TelnetOption The option associated with this event
    @see Telnet
    */

    public TelnetOption getOption() {

        return option;

    }

}
