/*
 * Supplies a mapper input from one field of the current stream record. The field is found by its
 * stream index and field index, and setField fixes a typed null value from the field's type. A
 * record is attached and detached through setRecord while mapping runs. getValue reads the field
 * from that record, or returns the typed null when no record is attached. Component, state and
 * connector names identify the source for equality and display, and term clears the record.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.value.ImmutableValue;
import com.pelvonia.asteria.value.Value;

/**
 * 컴포넌트에서 필드를 입력으로 사용하기 위한 클래스
 */
class InputField extends InputItem implements FieldMapping 
{
	private com.pelvonia.asteria.flowlibrary2.stream.Record _record = null;
	private int _streamIndex = 0;
	/**
	 * -1 means no field index has been assigned, and compareTo then falls back to the base
	 * ordering.
	 */
	private int _fieldIndex = -1;
	private String _componentName = null;
	private String _state = null;
	private String _conName = null;
	/**
	 * The typed null returned while no record is attached. It stays null until setField is called.
	 */
	private Value _nullValue = null;
	private Field _field = null;
	
	public InputField(String name)
	{
		super(1, name);
	}	
	
	public InputField(int type, String name)
	{
		super(type, name);
	}
	
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		
		if (o instanceof InputField)
		{
			final InputField mi = (InputField)o;
			if (!compare(_componentName, mi._componentName))
				return false;
			
			if (!compare(_state, mi._state))
				return false;
			
			if (!compare(_conName, mi._conName))
				return false;
			
			return (mi.getType() == getType() &&
				mi.getName().equals(getName()));
		}
		else
			return false;
	}
	
	/**
	 * Once a field index is set, two InputFields are ordered by stream index, then by field index.
	 * For example, indexes (0,2) against (0,5) give -1, and (1,0) against (0,9) give 1.
	 */
	public int compareTo(MappingItem o)
	{
		if (_fieldIndex != -1)
		{
			if (o instanceof InputField)
			{
				if (o == this)
					return 0;
				
				final InputField mi = (InputField)o;
				if (mi._streamIndex != _streamIndex)
					return (mi._streamIndex < _streamIndex) ? 1 : -1;
				else
					return (mi._fieldIndex < _fieldIndex) ? 1 : -1;
			}
			else
				return super.compareTo(o);
		}
		else
			return super.compareTo(o);
	}	
	
	public void setFieldIndex(int idx)
	{
		_fieldIndex = idx;
	}
	
	public int getFieldIndex()
	{
		return _fieldIndex;
	}
	
	public void setStreamIndex(int idx)
	{
		_streamIndex = idx;
	}

	public int getStreamIndex()
	{
		return _streamIndex;
	}

	/**
	 * field must not be null. Its type is converted with FieldType.toValueType to pick the
	 * matching immutable null value.
	 */
	public void setField(Field field)
	{
		_field = field;
		_nullValue = ImmutableValue.getNullValue(FieldType.toValueType(field.getType()));
	}
	
	public Field getField()
	{
		return _field;
	}
	
	public void setComponentName(String name)
	{
		_componentName = name;
	}
	
	public String getComponentName()
	{
		return _componentName;
	}	
	
	public void setStateName(String state)
	{
		_state = state;
	}
	
	public String getStateName()
	{
		return _state;
	}

	public void setConnectorName(String conName)
	{
		_conName = conName;
	}
	
	public String getConnectorName()
	{
		return _conName;
	}
	
	public String getCanonicalName()
	{
		return getCanonicalName(_componentName, _state, _conName);
	}	
	
	public void init(MapperComponent mapper, ExecuteContext context)
	{
	}
	
	public void term(MapperComponent mapper, ExecuteContext context)
	{
		_record = null;
	}
	
	public void beginMapping()
	{
	}
	
	/**
	 * When bSet is true, the record is attached. When it is false, the record is detached only if
	 * it is the very object currently attached, so detaching an older record cannot drop a newer
	 * one.
	 */
	protected void setRecord(com.pelvonia.asteria.flowlibrary2.stream.Record record, boolean bSet)
	{
		if (bSet)
			_record = record;
		else if (_record == record)
			_record = null;
	}
	
	public void endMapping()
	{
	}
	
	/**
	 * A null value from the record is reported as error 2077 together with this item's text, and a
	 * StreamException is wrapped. Every MapperException leaving here is tagged with this item
	 * before it is rethrown.
	 */
	public Value getValue() throws MapperException
	{
		if (_record == null)
		{
			return _nullValue;
		}
		else
		{
			try
			{
				try
				{
					Value v = _record.getValue(_fieldIndex); // 이 부분에서 필드 엑세스 시 StreamException 발생
					if (v == null)
						throw new MapperException(2077, toString());
					else
						return v;
				}
				catch (StreamException e)
				{
					throw new MapperException(e);
				}
			}
			catch (MapperException e)
			{
				e.setCurrentItem(this);
				throw e;
			}
		}
	}
	
	/**
	 * For component C, state s, connector k and name f, this gives C.s(k)/f followed by the type
	 * text in parentheses. The state and connector parts appear only when set.
	 */
	public String toString()
	{
		final StringBuilder buf = new StringBuilder();
		buf.append(getComponentName());
		if (_state != null)
			buf.append(".").append(_state);
		
		if (_conName != null)
			buf.append("(").append(_conName).append(")");
			
		buf.append('/').append(getName()).append('(').append(typeToString(getType())).append(')');
		
		return buf.toString();
	}
}
