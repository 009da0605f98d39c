/*
 * Exposes the variables of the current stream as a Mapable, together with two extra names,
 * RecordNo and RecordCount. setStream swaps the stream and drops the cached key set. setRecordNo
 * picks the 1-based record, which container streams use as an index when reading a variable. A
 * variable defined by the stream itself shadows the extra name of the same spelling. With no
 * stream set, lookups return null and the key set is empty.
 */
package com.pelvonia.asteria.flowlibrary2.condition;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Stream Variables
 *
 */
public class StreamVariablesProvider implements Mapable
{
    public static final String PREFIX_STREAM = "stream";
    public static final String RECORD_NO = "RecordNo";
    public static final String RECORD_COUNT = "RecordCount";

    private StreamDataObject _stream;
    /**
     * These same Value instances are returned on every call, so a caller holding one sees later
     * updates.
     */
    private Value _recordNo = new Value (0);
    private Value _recordCount = new Value (0);

    private Set<String> _keySet = null;

    public Value getValue (String name)
    {
        if (_stream == null)
            return null;

        Value v = getStreamVariable (name);
        if (v != null)
            return v;

        // Reached only when the stream defines no variable of this name.
        if ("RecordNo".equals (name))
            return _recordNo;
        else if ("RecordCount".equals (name)) {
            // The count is read again from the stream on each request; a StreamException is
            // reported as 0 rather than thrown.
            try {
                _recordCount.setValue (_stream.getRecordCount ());
            } catch (StreamException e) {
                _recordCount.setValue (0);
            }
            return _recordCount;
        }
        return null;
    }

    public Value get (String name)
    {
        return getValue (name);
    }

    private Value getStreamVariable (String name)
    {
        if (_stream instanceof StreamDataContainer) {
            // RecordNo is 1-based and the container index is 0-based, so RecordNo 3 reads index 2;
            // 0 or a negative value clamps to index 0.
            int idx = _recordNo.intValue () - 1;
            if (idx < 0)
                idx = 0;
            return ((StreamDataContainer) _stream).getStreamVariable (name, idx);
        }
        return _stream.getStreamVariable (name);
    }

    public void setStream (StreamDataObject stream)
    {
        if (_stream != stream) {
            _stream = stream;
            // key set is already build for _stream, so reset.
            _keySet = null;
        }
    }

    public void setRecordNo (int n)
    {
        _recordNo.setValue (n);
    }

    public int size ()
    {
        if (_keySet != null)
            return _keySet.size ();

        if (_stream == null)
            return 0;

        // Without the cached set, one is added for each extra name the stream does not define,
        // e.g. 4 stream variables give 6.
        int ret = _stream.getStreamVariableCount ();

        if (_stream.getStreamVariable ("RecordNo") == null)
            ret ++;
        if (_stream.getStreamVariable ("RecordCount") == null)
            ret ++;

        return ret;
    }

    public Set<String> keySet ()
    {
        if (_keySet != null)
            return _keySet;

        if (_stream == null)
            return Collections.emptySet ();

        // Built once per stream and reused until setStream is given a different stream.
        _keySet = new HashSet<String> ();

        Iterator<String> it = _stream.getStreamVariableNames ();
        while (it.hasNext ()) {
            String name = it.next ();
            _keySet.add (name);
        }

        _keySet.add ("RecordNo");
        _keySet.add ("RecordCount");

        return _keySet;
    }
}
