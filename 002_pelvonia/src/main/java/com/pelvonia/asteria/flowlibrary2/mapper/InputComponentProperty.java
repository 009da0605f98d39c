/*
 * Supplies a mapper input by reading a named property of an input component. The component and
 * property names are set first. init looks the component up through the mapper and keeps the
 * property as either a ValueProperty or a CategoryProperty. getValue then reads from whichever one
 * was kept, using the value name in the category case. term drops both references, so getValue
 * only works between init and term. State and connector names are not stored.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.value.Value;

/**
 * 컴포넌트에서 프로퍼티를 입력으로 사용하기 위한 클래스
 */
class InputComponentProperty extends InputItem implements ComponentPropertyMapping
{
	private String _componentName;
	private String _propName;
	/**
	 * Chooses one of the named values inside a CategoryProperty. It stays null unless setValueName
	 * is called, and a ValueProperty ignores it.
	 */
	private String _valueName = null;
	
	private ValueProperty _vp = null;
	private CategoryProperty _cp = null;
	
	public InputComponentProperty(String name)
	{
		super(3, name);
	}
	
	public void setComponentName(String name)
	{
		_componentName = name;
	}
	
	public String getComponentName()
	{
		return _componentName;
	}	
	
	public void setPropertyName(String name)
	{
		_propName = name;
	}
	
	public String getPropertyName()
	{
		return _propName;
	}
	
	public void setValueName(String name)
	{
		_valueName = name;
	}
	
	public String getValueName()
	{
		return _valueName;
	}
	
	public void setStateName(String state){}
	
	public String getStateName()
	{
		return null;
	}	
	
	public void setConnectorName(String conName)
	{
	}
	
	public String getConnectorName()
	{
		return null;
	}	
	
	/**
	 * Resolves the property once per run, through the mapper's input component of that name. Any
	 * property that is not a ValueProperty is cast to CategoryProperty, and the other field stays
	 * null.
	 */
	public void init(MapperComponent mapper, ExecuteContext context)
	{
		Component c = mapper.getInputComponent(_componentName);
		final Property prop = c.getProperty(_propName);
		if (prop instanceof ValueProperty)
		{
			_vp = (ValueProperty)prop;
		}
		else
		{
			_cp = (CategoryProperty)prop;
		}
	}
	
	public void term(MapperComponent mapper, ExecuteContext context)
	{
		_vp = null;
		_cp = null;
	}
	
	public Value getValue()
	{
		// A ValueProperty wins whenever one was resolved. Otherwise the category property is asked
		// for the value stored under _valueName.
		if (_vp != null)
		{
			return _vp.getValue();
		}
		else
		{
			return _cp.getValue(_valueName);
		}
	}	
	
	// MappingItem 구현
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		
		if (o instanceof InputComponentProperty)
		{
			InputComponentProperty mi = (InputComponentProperty)o;
			if (_componentName != null)
			{
				if (!_componentName.equals(mi._componentName))
					return false;
			}
			
			return (mi.getType() == getType() &&
				mi.getName().equals(getName()));
		}
		else
			return false;
	}	
	
	public int compareTo(MappingItem o)
	{
		final int ret = super.compareTo(o);
		if (ret != 0)
			return ret;
		
		if (o instanceof InputComponentProperty)
		{
			final InputComponentProperty mi = (InputComponentProperty)o;
			// Without a component name, the base result is returned, and it is zero at this point.
			if (_componentName != null)
				return _componentName.compareTo(mi._componentName);
		}
		
		return ret;
	}
	
	/**
	 * For component C, property p and value name v, this gives C/p/v followed by the type text in
	 * parentheses. The /v part appears only when a value name is set.
	 */
	public String toString()
	{
		final StringBuilder buf = new StringBuilder();
		buf.append(getComponentName()).append('/').append(getPropertyName());
		if (_valueName != null)
			buf.append('/').append(getValueName());
		
		buf.append('(').append(typeToString(getType())).append(')');
		
		return buf.toString();
	}
}
