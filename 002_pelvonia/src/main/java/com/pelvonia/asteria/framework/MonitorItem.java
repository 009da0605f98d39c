/*
 * Serializable snapshot of framework state. The package-private constructor captures the JVM's
 * total and free heap memory in bytes, and setProcessInfo then adds MonitorProcessInfo entries
 * keyed by process ID. Readers look up single entries with getProcessInfo or take all IDs with
 * getProcessList. toString reports only the two memory figures.
 */
package com.pelvonia.asteria.framework;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/****
 * <PRE>
 *
 * The information for a framework state
 *
 * </PRE>
 *****************************************************************************/

public class MonitorItem implements Serializable
{
    private static final long serialVersionUID = -4702537711314052090L;

    MonitorItem()
    {
        // Both values are read from Runtime once and never change, so an item shows memory as it
        // was when the item was built.
        _totalmemory = Runtime.getRuntime().totalMemory();
        _freememory  = Runtime.getRuntime().freeMemory();
    }

    /*****************************************************************************
     * TotalMemory(byte)
     *****************************************************************************/
    public long getTotalMemory() { return _totalmemory; }

    /*****************************************************************************
     * FreeMemory(byte)
     *****************************************************************************/
    public long getFreeMemory() { return _freememory; }

    /*****************************************************************************
     * set process data
     *****************************************************************************/
    void setProcessInfo( String id, MonitorProcessInfo pinfo )
    {
        // Puts and gets lock on the map itself; putting an ID that is already present replaces its
        // info.
        synchronized( _processmap )
        {
            _processmap.put( id, pinfo );
        }
    }

    /*****************************************************************************
     * get process data
     *****************************************************************************/
    public MonitorProcessInfo getProcessInfo( String id )
    {
        synchronized( _processmap )
        {
            // An ID that was never set returns null.
            return _processmap.get( id );
        }
    }

    /*****************************************************************************
     * get registered process list
     *****************************************************************************/
    public String[] getProcessList()
    {
        Set<String> keyset = _processmap.keySet();

        // Copies the keys into a new array in HashMap iteration order, which is unspecified; an
        // empty map yields a zero-length array.
        String[] result = new String[keyset.size()];

        int i = 0;
        for( Iterator<String> it = keyset.iterator(); it.hasNext(); i++ )
            result[i] = it.next();

        return result;
    }

    public String toString()
    {
        return new StringBuilder().append( "TotalMemory: " ).
                                   append( _totalmemory ).
                                   append( '\n' ).
                                   append( "FreeMemory: " ).
                                   append( _freememory ).
                                   append( '\n' ).
                                   toString();
    }

    private long _totalmemory;
    private long _freememory;

    /**
     * Starts with capacity 1 and grows as processes are added.
     */
    private Map<String, MonitorProcessInfo> _processmap = new HashMap<String, MonitorProcessInfo>(1);

}
