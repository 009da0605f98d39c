/*
 * Reads the rows of a JDBC ResultSet into Value arrays, one array per row, sized by the field
 * definition's field count. The static readResultSet hands each row to a stream factory and
 * returns whatever the factory creates. The constructor instead keeps every row in an in-memory
 * list held by the stream content. Both walk the rows through the nested record by calling
 * nextRecord until it returns null, and that record can strip trailing zeros from decimal values
 * as they are read.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyRecord;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * <pre>
 * 한번에 모든 Row를 메모리로 load하여 사용하는  RecordSQLStreamData 객체
 * </pre>
 *
 */
public class RecordSQLStreamDataRecordByList extends StreamDataRecord
{

	private static final long serialVersionUID = -4075938444255738074L;

	/**
	 * Calls initialize on the factory before any row is added and terminate in the finally block,
	 * so terminate runs whether create succeeds or a conversion fails.
	 */
	public static StreamDataObject readResultSet(ResultSet rs, FieldDefinition fd, boolean stripTrailingZeros, StreamFactory factory) throws StreamException
	{
		try 
		{
			StreamProperties properties = new StreamProperties();
			properties.setFieldDef(fd);
			factory.initialize();
			Record record = new RecordSQLRecordResultSet(fd, rs, stripTrailingZeros);
			int len = fd.getFieldCount();
			while(record != null)
			{
				Value[] values = new Value[len];
				for(int i = 0; i < len; i++)
				{
					// Each cell is copied into a fresh Value, so the array does not share the
					// Value that the record returned.
					values[i] = new Value(record.getValue(i));
					// 32: CSV
					if (values[i].isNull() && factory.getType() == 32) {
						// Keeps the column's type but replaces a null cell with an empty string.
						values[i].setValue(values[i].getType(), "");
					}
				}
				// 32: CSV, 64: 고정길이
				if (factory.getType() == 32)
					((StreamFactoryCSV) factory).add(values);
				else if (factory.getType() == 64)
					((StreamFactoryFixedString) factory).add(values);
				else
					((StreamFactoryRecord) factory).add(values);
				
				// The loop ends when nextRecord returns null. An empty ResultSet therefore still
				// reaches create.
				record = record.nextRecord();
			}
			
			return factory.create();
		} catch (ValueConvertException e) {
			// A failed value conversion is rethrown as a StreamException that carries the type and
			// value that could not be converted.
			throw new StreamException(2075, e.getType(), e.getValue());
		} finally {
			 factory.terminate();		
		}
	}

	/**
	 * The cast below assumes _streamContent is a StreamContentValueList, which is what
	 * getDefaultStreamContent returns. The list is replaced before any row is added.
	 */
	public RecordSQLStreamDataRecordByList(ResultSet rs, FieldDefinition fd, boolean stripTrailingZeros) throws StreamException
	{
		setFieldDefinition(fd);		
		((StreamContentValueList)_streamContent).setList(new ArrayList());		
		Record record = new RecordSQLRecordResultSet(fd, rs, stripTrailingZeros);
		
		int len = fd.getFieldCount();
		while(record != null)
		{
			Value[] values = new Value[len];
			for(int i = 0; i < len; i++)
			{
				values[i] = new Value(record.getValue(i));
			}
			((StreamContentValueList)_streamContent).getList().add(values);
			record = record.nextRecord();
		}
	}
	
	protected StreamContent getDefaultStreamContent() 
	{
		return new StreamContentValueList();
	}

	protected IStreamDataStrategy getDefaultStrategy() 
	{
		return new StreamStrategyRecord();
	}
	
	/**
	 * Turns the strategy's checked StreamException into an IllegalStateException with no message,
	 * so callers do not have to declare it.
	 */
	public Record getRecord()
	{
		try {
			return ((StreamStrategyRecord)getStrategy()).getRecord(_streamContent, getStreamDataProperties());
		} catch (StreamException e) {
			throw new IllegalStateException();
		}
	}
	
	public int getRecordCount() throws StreamException
	{
		return ((StreamStrategyRecord)getStrategy()).getRecordCount(_streamContent, getStreamDataProperties());
	}


	/**
	 * <pre>
	 * DB에서 읽어 들인 컬럼과 FieldDefinition이 매핑되어 있고 
	 * 같은 record를 next를 이용해서만 탐색 가능한 Record
	 * </pre>
	 *
	 */
	public static class RecordSQLRecordResultSet extends RecordResultSet {
		private boolean _stripTrailingZeros;
		
		public RecordSQLRecordResultSet(FieldDefinition fd, ResultSet rs, boolean stripTrailingZeros) throws StreamException
		{
			super(fd, rs, false);
			_stripTrailingZeros = stripTrailingZeros;
		}
		
		@Override
		public Value getValue(int idx) throws StreamException 
		{
			Value v = super.getValue(idx);
			if (_stripTrailingZeros)
			{
				return trimDecimalValue(v);				
			}
			else
			{
				return v;
			}
		}
		
		/**
		 * Changes the given Value in place and returns that same object. Null, SQL-null and
		 * non-decimal values pass through unchanged. For example, 1.500 becomes 1.5, and 100
		 * becomes 1E+2 because BigDecimal.stripTrailingZeros also drops integer zeros.
		 */
		public static Value trimDecimalValue(Value v)
		{
			if (v != null && !v.isNull() && v.getType().equals(Value.TYPE_DECIMAL))
			{
				v.setValue(v.decimalValue().stripTrailingZeros());
			}
			return v;
		}
	}
}
