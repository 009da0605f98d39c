/*
 * Holds a named watch condition in record-filter syntax and evaluates it against an execution
 * context. setCondition checks the syntax at once against placeholder variables and drops any
 * cached filter. evaluate then builds the real filter lazily from the context's named variables
 * and reuses it while the same context is passed. Any evaluation failure yields false rather than
 * an exception.
 */
package com.pelvonia.asteria.flowengine2.execute.debugger;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.condition.ConditionException;
import com.pelvonia.asteria.flowlibrary2.condition.record.RecordFilter;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataBinary;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.ConditionFilterResult;
import com.pelvonia.asteria.util.value.ImmutableValue;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;
import com.pelvonia.asteria.value.Value;

public class Watch extends BreakInfo
{
	private String _condition = null;
	/**
	 * Last result, kept for callers through getPreviousResult and setPreviousResult; evaluate
	 * neither reads nor writes it.
	 */
	private boolean _bPrevious = false;

	/**
	 * These three fields are a transient cache, so after deserialization they are null and the
	 * next evaluate rebuilds them.
	 */
	private transient com.pelvonia.asteria.flowlibrary2.stream.Record _record = null;
	private transient RecordFilter _filter = null;
	private transient ExecuteContext _context = null;

	static final long serialVersionUID = -4098743335557064598L;

	public Watch(String name)
	{
		this("watch", name);
	}

	protected Watch(String prefix, String name)
	{
		// The name is the prefix and the name joined by a dot, e.g. Watch("x") gets "watch.x".
		super(prefix + "." + name);
	}

	public String getCondition()
	{
		return _condition;
	}

	public void setCondition(String filter) throws ConditionException
	{
		_condition = filter;
		// Clearing the cached filter and context makes the next evaluate rebuild the filter for
		// the new condition.
		_filter = null;
		_context = null;
		try
		{
	        // 자료조건 문법 체크
			new RecordFilter(filter, new DummyVariables());
		}
		catch (ConditionFilterException e)
		{
			throw new ConditionException(2202, e);
		}
	}

	public boolean evaluate(ExecuteContext context)
	{
		if (_condition == null || _condition.length() == 0)
		{
			return false;
		}

		// 미리 초기화를 한다.
		if (_filter == null || _context != context)
		{
			try
			{
				init(context);
			}
			catch (ConditionFilterException e)
			{
				return false;
			}
		}		

		try
		{
			ConditionFilterResult ret = _filter.evaluate(_record);
			return ret.getResult();
		}
		catch (ConditionFilterException e)
		{
			return false;
		}
	}

	public boolean getPreviousResult()
	{
		return _bPrevious;
	}

	public void setPreviousResult(boolean b)
	{
		_bPrevious = b;
	}

	private void init(ExecuteContext context) throws ConditionFilterException 
	{
		// Only the record survives a change of context; it is created once from an empty binary
		// stream.
		if (_record == null)
		{
			try
			{
				_record = new StreamDataBinary().getRecord();
			}
			catch (StreamException e)
			{
				// 생성되지 않는다.
			}
		}

		_filter = new RecordFilter(_condition, context.getNamedVariables());
		_context = context;
	}

	/**
	 * Stands in for real variables during the syntax check: any name in the project, flow, session
	 * or system category resolves to an empty-string value, and other categories resolve to null.
	 */
	private static class DummyVariables implements NamedImmutableValueList
	{
		private Value DUMMY = new Value("");

		@Override
		public ImmutableValue getImmutableValue(String category, String name)
		{
			if ("project".equals(category) || "flow".equals(category) || "session".equals(category) || "system".equals(category))
			{
				return DUMMY;
			}
			return null;
		}

		@Override
		public ImmutableValue getImmutableValue(String category, int index)
		{
			if ("project".equals(category) || "flow".equals(category) || "session".equals(category) || "system".equals(category))
			{
				return DUMMY;
			}
			return null;
		}
	}
}
