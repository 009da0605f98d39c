package com.elrorio.inet.telnet;

import java.util.Hashtable;

/**
 * Provides an optimised and thread safe method of storing telnet strings into a map so reducing the workload of
 * the GC.
 */
public class TelnetDataReceivedFactory {
    private static Hashtable factory = new Hashtable();

    private TelnetDataReceivedFactory() {}

    /**
     * Caches one event for each distinct text, for as long as the class is loaded; text from
     * another source replaces it. Hashtable throws NullPointerException for null data.
     */
    public static TelnetDataReceivedEvent getDataReceivedEvent(Object source, String data){
        Object[] entry = (Object[])factory.get(data);
        if(entry == null || entry[0] != source){
            entry = new Object[]{source, new TelnetDataReceivedEvent(source, data)};
            factory.put(data,entry);
        }
        return (TelnetDataReceivedEvent)entry[1];
    }
}
