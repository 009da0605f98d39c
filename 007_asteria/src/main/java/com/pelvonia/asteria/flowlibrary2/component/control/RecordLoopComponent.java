/*
 * Emits the records of an input stream one at a time, each as its own output stream holding a
 * single record. execute builds a field-value list from the first record and sends it out.
 * executeLoop then reuses that list, builder and record cursor, overwriting the values with each
 * following record. Both methods signal that the last record has gone out: execute returns true
 * and executeLoop returns 0. term closes whatever record is still pending.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.FieldValueImpl;
import com.pelvonia.asteria.flowlibrary2.mapper.StreamBuilder;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategy;

import java.util.ArrayList;
import java.util.List;

public class RecordLoopComponent extends SimpleComponent
{
	public static final String COMPONENT_NAME = "RecordLoop";

	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	@Override
	public String getLicenseStr()
	{
		return "plan-coreplus";
	}

	/**
	 * These three fields are set by execute and reused by every executeLoop call, so executeLoop
	 * relies on an earlier execute having left _record non-null.
	 */
	private StreamBuilder _builder;
	private Record _record;
	private List<FieldValueImpl> _fieldList;

	public RecordLoopComponent()
	{
		getInputConnector().setAcceptType(120);
		getOutputConnector().setAcceptType(120);
	}

	@Override
	public boolean loopPossibility()
	{
		return true;
	}

	@Override
	public void term(ExecuteContext context)
	{
		_builder = null;
		// The record still pending when the loop stops has its resources closed before all per-run
		// state is dropped.
		if (_record != null)
			_record.closeResources();

		_record = null;
		_fieldList = null;
	}

	@Override
	public boolean execute(ExecuteContext context)
			throws FlowException
	{
		StreamDataObject stream = getInputConnector().getStream();
		Record record = stream.getRecord();
		// A stream with no records is passed through unchanged, and the run ends at once.
		if (record == null)
		{
			passStream();
			return true;
		}

		// A type-specific strategy is looked up only when the context uses file-based streams;
		// otherwise the factory receives null.
		IStreamStrategy strategy = null;
		if (stream != null && context.useFileBasedStreams())
			strategy = StreamStrategy.getStrategyForType(stream.getType());
		_builder = StreamBuilder.create(StreamFactory.getInstance(stream, strategy));
		int len = record.getFieldCount();
		_fieldList = new ArrayList<>(len);
		// Each field gets one FieldValueImpl holding the field, its index and its current value;
		// executeLoop later replaces only the values.
		for (int i = 0; i < len; ++i)
		{
			FieldValueImpl fv = new FieldValueImpl();
			fv.setField(record.getField(i));
			fv.setFieldIndex(i);
			fv.setFinalValue(record.getValue(i));
			_fieldList.add(fv);
		}
		_builder.addRecordList(_fieldList);
		StreamDataObject os = _builder.getStream();
		os.assignProperties(stream);
		setOutputStream(os);
		// For a three-record input, this returns false and emits record 1. The next executeLoop
		// emits record 2 and returns 1, and the one after emits record 3 and returns 0.
		_record = record.nextRecord();
		return (_record == null);
	}

	@Override
	public int executeLoop(ExecuteContext context)
			throws FlowException
	{
		StreamDataObject stream = getInputConnector().getStream();
		// Clearing first makes each output carry only the current record, not the ones before it.
		_builder.clear();
		for (int i = 0; i < _fieldList.size(); ++i)
		{
			FieldValueImpl fv = _fieldList.get(i);
			fv.setFinalValue(_record.getValue(i));
		}
		_builder.addRecordList(_fieldList);
		StreamDataObject os = _builder.getStream();
		os.assignProperties(stream);
		setOutputStream(os);
		_record = _record.nextRecord();
		return (_record == null) ? (0) : (1);
	}
}
