/*
 * Presents rows through the Record interface by forwarding its value and cursor calls to an
 * IRecordStrategy, which holds the actual data. One constructor wraps a plain list of Value arrays
 * in a transient list content and uses the default strategy. The other takes the content,
 * properties and strategy from the caller. Each constructor configures the strategy at once but
 * leaves initialize() until the first value or cursor call.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IRecordStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.RecordStrategyDefault;
import com.pelvonia.asteria.value.Value;

import java.util.List;

public class RecordByList extends AbstractRecord implements Record
{
	private IRecordStrategy _recordStrategy;
	/**
	 * Becomes true only after initialize() returns normally, so a failed initialize is attempted
	 * again on the next call.
	 */
	private boolean			_initialized = false;

	public RecordByList(List<Value[]> list, FieldDefinition fd)
	{
		super(fd);
		_recordStrategy = new RecordStrategyDefault();

		StreamProperties props = new StreamProperties();
		props.setFieldDef(fd);
		StreamContentTransientList<Value[]> content = new StreamContentTransientList<Value[]>();
		content.setList(list);

		_recordStrategy.configure(content, props);
	}

	public RecordByList(StreamContent streamContent, StreamProperties streamProperties,
			IRecordStrategy strategy)
	{
		super(streamProperties.getFieldDef());
		_recordStrategy = strategy;
		_recordStrategy.configure(streamContent, streamProperties);
	}

	@Override
	public Value getValue(int idx) throws StreamException
	{
		checkInitialized();
		return _recordStrategy.getValue(idx);
	}

	@Override
	public boolean first() throws StreamException
	{
		checkInitialized();
		return _recordStrategy.first();
	}

	@Override
	public boolean next() throws StreamException
	{
		checkInitialized();
		return _recordStrategy.next();
	}

	@Override
	public boolean absolute(int row) throws StreamException
	{
		checkInitialized();
		return _recordStrategy.absolute(row);
	}

	@Override
	public int getRowIndex() throws StreamException
	{
		checkInitialized();
		return _recordStrategy.getRowIndex();
	}

	@Override
	public void closeResources()
	{
		// Forwarded without checkInitialized, so closing a record that was never read does not
		// trigger initialization.
		_recordStrategy.closeResources();
	}
	
	private void checkInitialized() throws StreamException
	{
		if (!_initialized) {
			_recordStrategy.initialize();
			_initialized = true;
		}
	}
}
