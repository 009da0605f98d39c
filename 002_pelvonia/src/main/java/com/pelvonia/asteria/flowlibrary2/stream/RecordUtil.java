/*
 * Wraps a Record so that field, cursor and close calls pass straight through to it, while each
 * value read returns a newly constructed Value. A null record is returned as it is, without a
 * wrapper.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.value.Value;

import java.util.Iterator;

public class RecordUtil
{
	/**
	 * 기존 Record의 Field 정보를 그대로 두고 새로운 Value로 갖는 Record 생성
	 */
	public static Record getRecordWithNewValue(Record record){
		if(record != null){
			return new RecordWithNewValue(record);
		}
		return record;
	}
	
	/**
	 * Every method delegates to _record; only the two getValue methods change the result.
	 */
	private static class RecordWithNewValue implements Record{

		private Record _record = null;
		
		public RecordWithNewValue(Record record){
			_record = record;
		}
		
		@Override
		public Field getField(String name)
		{
			return _record.getField(name);
		}

		@Override
		public Field getField(int idx)
		{
			return _record.getField(idx);
		}

		@Override
		public int getFieldCount()
		{
			return _record.getFieldCount();
		}

		@Override
		public Iterator<String> keys()
		{
			return _record.keys();
		}

		@Override
		public boolean first() throws StreamException
		{
			return _record.first();
		}

		@Override
		public boolean next() throws StreamException
		{
			return _record.next();
		}

		@Override
		public boolean absolute(int row) throws StreamException
		{
			return _record.absolute(row);
		}

		@Override
		public Record nextRecord() throws StreamException
		{
			return _record.nextRecord();
		}

		@Override
		public int getRowIndex() throws StreamException
		{
			return _record.getRowIndex();
		}

		@Override
		public Value getValue(String name) throws StreamException
		{
			// Builds a new Value from the delegate's result, so the caller gets an object distinct
			// from one the delegate may reuse across rows, such as the cached Column value in
			// RecordResultSet.
			return new Value(_record.getValue(name));
		}

		@Override
		public Value getValue(int idx) throws StreamException
		{
			// Positional access gets the same wrapping.
			return new Value(_record.getValue(idx));
		}

		@Override
		public void closeResources()
		{
			_record.closeResources();
		}
		
	}
}
