/*
 * String-typed ValueProperty that is mapable and not required unless a constructor says otherwise,
 * with an optional default stored at construction.
 */
package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.value.Value;

public class StringProperty extends ValueProperty
{
    public StringProperty(String name)
    {
        this(name, false, true, null);
    }
    
    public StringProperty(String name, boolean required)
    {
        this(name, required, true, null);
    }
    
    public StringProperty(String name, boolean required, boolean mapable)
    {
        this(name, required, mapable, null);
    }

    public StringProperty(String name, boolean required, boolean mapable, String default_)
    {
        super(name, Value.TYPE_STRING, required, mapable);
        if ( null != default_ )
            this._value.setValue(default_);
    }
    
    public String strValue()
    {
        return (getValue().strValue());
    }

    public void setValue(String value)
    {
    	// A literal value replaces any macro; otherwise a later getValue with a bound context
    	// would overwrite this value with the macro's result.
    	this._macro = null;
        _value.setValue(value);
    }

}
