/*
 * Record stream that presents the ResultSet row the cursor is currently on as a one-record stream.
 * RecordResultSetForLoop turns first, next and absolute into calls that never move the ResultSet.
 * Its strategy always returns that one record with a count of 1. init resets the stored string and
 * byte content and clears the record's column data.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyRecord;

import java.io.ObjectStreamException;
import java.io.WriteAbortedException;
import java.sql.ResultSet;

public class StreamDataResultSetForLoop
	extends
		StreamDataRecord
{
    private ResultSet _rs = null;
	private RecordResultSetForLoop _record = null;
	public StreamDataResultSetForLoop( ResultSet rs, FieldDefinition fd )
		throws StreamException
	{
		this( rs, fd, false );
	}
	public StreamDataResultSetForLoop(final ResultSet rs, final FieldDefinition fd, final boolean supportNvarchar)
		throws StreamException
	{
		setFieldDefinition( fd );
		_rs = rs;
		// The record is built after _rs is assigned because its constructor reads _rs and the
		// field definition from the enclosing instance.
		_record = new RecordResultSetForLoop(supportNvarchar);
	}
	public void init()
	{
		((StreamContentDefault) _streamContent).setStrValue( null );
		((StreamContentDefault) _streamContent).setByteValue( null );
		_record.clearColumns();
	}

	public Record getRecord()
		throws StreamException
	{
		return getStrategy().getRecord( _streamContent, getStreamDataProperties() );
	}
	
	public int getRecordCount()
	{
		return ((StreamDataStrategyRecordLoop)getStrategy()).getRecordCount(
								_streamContent, getStreamDataProperties() );
	}
	private class RecordResultSetForLoop
		extends
			RecordResultSet {

        public RecordResultSetForLoop(final boolean supportNvarchar)
			throws StreamException
		{
            super(StreamDataResultSetForLoop.this.getFieldDefinition(), StreamDataResultSetForLoop.this._rs, supportNvarchar);
		}
		/**
		 * first reports success without moving, and next always reports no further row. A reader
		 * therefore sees exactly one record, the row the cursor is on.
		 */
		public boolean first() throws StreamException{ return true; }
		public boolean next() throws StreamException{ return false; }
		/**
		 * Only row 0 is accepted, which matches getRowIndex always reporting 0.
		 */
		public boolean absolute(int row) throws StreamException{
			if( row == 0 )
			{
				return true;
			}
			return false;
		}
		public int getRowIndex() throws StreamException{ return 0; }
	}
	
	/**
	 * Serialization substitutes a StreamDataRecordByList copied from this stream's records. A copy
	 * failure becomes WriteAbortedException.
	 */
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
		return new StreamDataStrategyRecordLoop();
	}
	private class StreamDataStrategyRecordLoop
		extends
			StreamStrategyRecord
	{
		private static final long serialVersionUID = 542410719159414180L;
		public Record getRecord(
				StreamContent streamContent, StreamProperties streamProperties )
		{
			return _record;
		}
		/**
		 * Always 1, without consulting the ResultSet.
		 */
		public int getRecordCount(
				StreamContent streamContent, StreamProperties streamProperties )
		{
			return 1;
		}
	}
}
