/*
 * Shows the current ResultSet row as one reusable record, for loops that take a single row at a
 * time. The custom strategy always returns the same nested record and reports a count of 1. The
 * record itself behaves as if it holds only row 0: first succeeds, next fails, and absolute
 * succeeds only for 0. init clears the content's string and byte values and calls clearColumns on
 * the record.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyRecord;
import com.pelvonia.asteria.value.Value;

import java.sql.ResultSet;

/**
 * <pre>
 * Row를 한개씩 가져오는 for Loop을 돌며 읽어들인 Data를 가지고 record를 만들 때 사용되는 class
 * 
 * Field와 1:1 대응되는 Column을 가진 하나의 Record를 이용해서 계속 사용됨
 * 
 * </pre>
 *
 */
public class RecordSQLStreamDataResultSetForLoop extends StreamDataResultSetForLoop
{
	/**
	 * Created once in the constructor and returned by every getRecord call.
	 */
	private RecordSQLRecordResultSetForLoop _record = null;
	
	public RecordSQLStreamDataResultSetForLoop(ResultSet rs, FieldDefinition fd, boolean stripTrailingZeros) throws StreamException
	{
		super(rs, fd, false);
		// The record reads from the same ResultSet passed to the superclass.
		_record = new RecordSQLRecordResultSetForLoop(fd, rs, stripTrailingZeros);
	}
	
	public void init()
	{
		((StreamContentDefault)this._streamContent).setStrValue(null);
		((StreamContentDefault)this._streamContent).setByteValue(null);
		_record.clearColumns();
	}
	
	
	protected IStreamDataStrategy getDefaultStrategy() 
	{
		return new StreamDataStrategyRecordSqlLoop();		
	}
	
	
	public Record getRecord() throws StreamException
	{
		return getStrategy().getRecord(_streamContent, getStreamDataProperties());
	}
	
	public int getRecordCount()
	{
		return( (StreamDataStrategyRecordSqlLoop) getStrategy() ).getRecordCount(_streamContent, getStreamDataProperties());
	}

	

	/**
	 * <pre>
	 * 현재 Row 하나만을 나타내는 Record
	 * </pre>
	 *
	 */
	public static class RecordSQLRecordResultSetForLoop extends RecordResultSet {
		private boolean _stripTrailingZeros;
		
		/**
		 * Private, so only the enclosing class can build this record.
		 */
		private RecordSQLRecordResultSetForLoop(FieldDefinition fd, ResultSet rs, boolean stripTrailingZeros) throws StreamException
		{
			super(fd, rs, false);
			_stripTrailingZeros = stripTrailingZeros;
		}
		
		@Override
		public boolean first() throws StreamException 
		{
			// Reports success without moving the ResultSet cursor.
			return true;
		}
		
		@Override
		public boolean next() throws StreamException 
		{
			return false; // 한번만 사용되어야 하므로 next Row 가 없는 것으로 처리한다.
		}
		
		@Override
		public boolean absolute(int row) throws StreamException 
		{
			// Row 0 is the only position this record accepts.
			return row == 0;
		}
		@Override
		public int getRowIndex() throws StreamException 
		{
			return 0;
		}


		@Override
		public Value getValue(int idx) throws StreamException 
		{
			Value v = super.getValue(idx);
			if (_stripTrailingZeros)
			{
				// Uses the same in-place decimal trimming as the list-based record.
				return RecordSQLStreamDataRecordByList.RecordSQLRecordResultSet.trimDecimalValue(v);				
			}
			else
			{
				return v;
			}
		}
	
	}
	
	/**
	 * A non-static inner class, so it can reach the enclosing object's _record.
	 */
	private class StreamDataStrategyRecordSqlLoop extends StreamStrategyRecord
	{
		private static final long serialVersionUID = -1185033186836905511L;

		@Override
		public Record getRecord(StreamContent streamContent, StreamProperties streamProperties) throws StreamException 
		{
			// Ignores both arguments and returns the shared record.
			return RecordSQLStreamDataResultSetForLoop.this._record;
		}

		@Override
		public int getRecordCount(StreamContent streamContent, StreamProperties streamProperties) 
		{
			return 1; 
		}
		
	}
}
