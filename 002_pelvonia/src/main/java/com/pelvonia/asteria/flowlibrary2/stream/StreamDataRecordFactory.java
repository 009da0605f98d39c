/*
 * Builds list-backed record streams one page at a time from a JDBC ResultSet and remembers whether
 * the last page stopped because it was full. A caller calls createStream, then checks hasNext to
 * decide whether to request another page from the same ResultSet.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.value.Value;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StreamDataRecordFactory {
	
	/**
	 * Each createStream call sets this flag. It becomes true only when the count limit was reached
	 * and false when rows ran out. Before any call it reads true.
	 */
	private boolean _hasNextRecord = true;

	public StreamDataRecordFactory() {
	}
	
	public StreamDataRecord createStream( ResultSet rs, FieldDefinition fd, int start, int cnt ) throws StreamException {
		return createStream( rs, fd, start, cnt, false );
    }

    public StreamDataRecord createStream( ResultSet rs, FieldDefinition fd, int start, int cnt,
            final boolean supportNvarchar ) throws StreamException {
		List<Value[]> list = new ArrayList<Value[]>();
		// Rows before start (1-based) are skipped with rs.next. If the set ends first, an empty
		// stream is returned and hasNext turns false.
		if( start > 1 )
		{
			try {
				for( int current = 1; current < start; current++ )
				{
					if( !rs.next() )
					{
						_hasNextRecord = false;
						return new StreamDataRecordByList( list, fd );
					}
				}
			} catch (SQLException e) {
				throw new StreamException( e );
			}
		}
		Record rec = new RecordResultSet( fd, rs, supportNvarchar );
		int len = fd.getFieldCount();
		for( ; rec != null; rec = rec.nextRecord() )
		{
			Value[] values = new Value[ len ];
			for( int i = 0; i < len; i++ )
			{
				values[ i ] = new Value( rec.getValue( i ) );
			}
			list.add( values );
			if( cnt != 0 )
			{
				// A full page sets hasNext to true without looking ahead. With 10 rows and cnt 10,
				// hasNext returns true and the next page comes back empty.
				if( list.size() >= cnt )
				{
					_hasNextRecord = true;
					return new StreamDataRecordByList( list, fd );
				}
			}
		}
		_hasNextRecord = false;
		return new StreamDataRecordByList( list, fd );
	}
	
	public boolean hasNext() {
		return _hasNextRecord;
	}
}
