/*
 * Record stream that reads directly from a live JDBC ResultSet instead of copying rows. A private
 * strategy rewinds the shared RecordResultSet on each getRecord call. It computes the row count
 * once by jumping to the last row and back, and caches it in _recCount. For serialization,
 * writeReplace substitutes a StreamDataRecordByList built from all rows.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyRecord;

import java.io.ObjectStreamException;
import java.io.WriteAbortedException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StreamDataResultSet
	extends
		StreamDataRecord
{
    private ResultSet _rs = null;
	protected RecordResultSet _record = null;
	/**
	 * -1 marks the count as not yet computed.
	 */
	private int _recCount = -1;
	public StreamDataResultSet( ResultSet rs, FieldDefinition fd ) throws StreamException {
		this( rs, fd, false );
	}
	public StreamDataResultSet(final ResultSet rs, final FieldDefinition fd, final boolean supportNvarchar)
		throws StreamException
	{
		setFieldDefinition( fd );
		_rs = rs;
		_record = new RecordResultSet( fd, rs, supportNvarchar );
		// Computing the count here fixes it at construction, taking the cursor from where the
		// caller left it and restoring it.
		getRecordCount();
	}

	public int getRecordCount()
		throws StreamException
	{
		return ((StreamDataStrategyRecordResultSet)getStrategy()).getRecordCount(
												_streamContent, getStreamDataProperties() );
	}
	public Record getRecord()
		throws StreamException
	{
		return ((StreamDataStrategyRecordResultSet)getStrategy()).getRecord(
												_streamContent, getStreamDataProperties() );
	}
	
	private Object writeReplace() throws ObjectStreamException
	{
		try 
		{
			return new StreamDataRecordByList( this );
		} catch (StreamException e) {
			throw new WriteAbortedException( e.getMessage(), e );
		}
	}
	
	protected IStreamDataStrategy getDefaultStrategy()
	{
		return new StreamDataStrategyRecordResultSet();
	}
	private class StreamDataStrategyRecordResultSet
		extends
			StreamStrategyRecord
	{
		private static final long serialVersionUID = 513688913829752214L;
		public Record getRecord(
				StreamContent streamContent, StreamProperties streamProperties )
						throws StreamException
		{
			// Each call rewinds to the first row. So every returned Record starts from the top,
			// and all callers share the one cursor.
			_record.first();
			return _record;
		}
		
		public int getRecordCount(
				StreamContent streamContent, StreamProperties streamProperties )
						throws StreamException
		{
			try
			{
				if( _recCount == -1 )
				{
					// The count needs a scrollable ResultSet, because last and absolute move the
					// cursor. absolute(cur) puts the cursor back: before the first row getRow
					// gives 0, and absolute(0) returns there.
					int cur = _rs.getRow();
					_rs.last();
					_recCount = _rs.getRow();
					_rs.absolute( cur );
				}
				return _recCount;
			}
			catch( SQLException e )
			{
				throw new StreamException( e );
			}
		}
	}
}
