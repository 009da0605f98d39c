package com.elrorio.inet.telnet;

import java.util.EventObject;

/**
 A class that represents a Telnet Data Received event.  This class will
 be passed to a TelnetListener's dataReceived() method when an Data Received
 event fires.

 <p>
 In this class, the data is set in the constructor and can only be returned.
 There are no setData*() methods.
*/

public class TelnetDataReceivedEvent extends EventObject {

    /**
     * Instances are cached by TelnetDataReceivedFactory and reused for a later delivery of equal
     * text from the same Telnet object, so getSource returns the object that received this text.
     */
    private String data;

    /**
    Creates a new DataReceivedEvent object, sets up its source,
    and sets the data for this event.
    @param source The object that initiated this event.
    @param data The data associated with this event.
    @see #getData
    */

    public TelnetDataReceivedEvent(Object source, String data) {

        super(source);

        if (data != null) {

            this.data = data;

        }

    }

    /**
    Gets the data associated with this Data Received event.
    Objects registered via Telnet.add*() will be able to
    directly invoke methods of TelnetDataReceivedEvent when
    a Data Received event fires.
    @return String The data associated with this event
    @see Telnet
    */

    public String getData() {

        return data;

    }

}
