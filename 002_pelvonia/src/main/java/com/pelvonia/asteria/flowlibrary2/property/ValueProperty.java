/*
 * Base for properties that hold one typed Value, optionally driven by a macro. Once init supplies
 * an execution context, the first getValue formats the macro into the value and keeps that result
 * until resetMacro. Without a context, the stored value is returned as is. clone and assign copy
 * the value and macro between properties.
 */
package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.property.macro.PropertyMacro;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

public abstract class ValueProperty implements Property, Cloneable
{
	private String _name;
	private Value.Type _valueType;
	private boolean _required;
	private boolean _mapable;

	private ExecuteContext _context = null;
    private boolean _bUseMacro = true;
    /**
     * True once the macro has been formatted into _value; setMacro does not clear it, so a macro
     * set after a fire takes effect only after resetMacro.
     */
    private boolean _bSetMacro = false;

	protected Value _value = null;
	protected PropertyMacro _macro = null;

    protected ValueProperty(String name, Value.Type valueType)
    {
        this(name, valueType, false, true);
    }
    
    protected ValueProperty(String name, Value.Type valueType, boolean required)
    {
        this(name, valueType, required, true);
    }
    
	protected ValueProperty(String name, Value.Type valueType, boolean required, boolean mapable)
	{
		this._name = name;
		this._valueType = valueType;
		this._required = required;
		this._mapable = mapable;
		
		this._value = new Value(valueType);
	}
    
    public boolean canUseMacro() {
        return this._bUseMacro;
    }
    
    public void setUseMacro(boolean bUseMacro) {
        this._bUseMacro = bUseMacro;
    }
    
	public String getName()
	{
		return this._name;
	}

	public PropertyType getType()
	{
		return PropertyType.VALUE;
	}
	
	public void setRequired(boolean required)
	{
		this._required = required;
	}
	
	public boolean isRequired()
	{
		return this._required;
	}

	public boolean isMapable()
	{
		return this._mapable;
	}
	
	public Value.Type getValueType()
	{
		return this._valueType;
	}
	
	protected void setValueType(Value.Type valueType)
	{
		if(this._valueType != valueType)
		{
			// Read before _value is replaced, since it is the only form of the old content that
			// survives the type change; if it can't be converted, the fresh Value of the new type
			// is kept.
			String oldValue = _value.strValue();
			this._valueType = valueType;
			this._value = new Value(valueType);
			try {
				this._value.setValue(valueType, oldValue);
			}
			catch(ValueConvertException exception) {
				;
			}
		}
	}
	
	public void setString(String value)
		throws PropertyException
	{
		try {
			this._value.setValue(this._valueType, value);
		}
		catch(ValueConvertException exception) {
			throw new PropertyException(exception);
		}
	}
	
    public void setMacro(PropertyMacro macro)
    {
        this._macro = macro;
    }
    
    public PropertyMacro getMacro()
    {
        return _macro;
    }
    
    public void clearMacro()
    {
        _macro = null;
    }
	
	public boolean isNull()
	{
		// macro가 있고 context가 없는 경우는 null이 아닌 것으로 본다.
		if(this._macro != null && this._context == null)
			return false;
		
		return this.getValue().isNull();
	}
	
	public String toString()
	{
		return getValue().toString();
	}
	
	private void fireMacro()
	{
		// On conversion failure a warning carries the component name, macro text and formatted
		// string, and the value becomes null. The flag is set even then, so the macro is not
		// retried until resetMacro.
		if(this._macro != null && this._context != null && this._bSetMacro == false) {
			String str = this._macro.format(this._context);
			
			try {
				this._value.setValue(this._valueType, str);
			}
			catch(ValueConvertException exception) {
				this._context.warn(1004, this._context.getCurrentComponent().getName(),
								   this._macro.getString(), str);
				this._value.setNull();
			}
			
			this._bSetMacro = true;
		}
	}
	
    public void resetMacro()
    {
        // macro를 다시 수행하도록 처리한다.
        this._bSetMacro = false;
    }
    
	public Value getValue()
	{
		fireMacro();
		
		return this._value;
	}
	
	public Object clone()
	{
		try {
			ValueProperty ret = (ValueProperty)super.clone();
			// super.clone shares _value, _macro and _context with the original; only _value is
			// replaced with a new Value built from it.
			ret._value = new Value(this._value);
			return ret;
		}
		catch(CloneNotSupportedException exception) {
			throw new IllegalStateException();
		}
	}

	public void assign(Property prop)
	{
		if(prop.getName().equals(this.getName()) == false)
			throw new IllegalStateException();
		
		// Reads the other property's _value directly, so its macro is not fired. The macro
		// reference is shared, and the value is written into this property's existing Value, while
		// context and flags are not copied.
		ValueProperty vp = (ValueProperty)prop;
		
		// macro
		this._macro = vp._macro;
		
		// value
		this._value.setValue(vp._value);
	}

	public void init(ExecuteContext context)
	{
		this._context = context;
	}
}
