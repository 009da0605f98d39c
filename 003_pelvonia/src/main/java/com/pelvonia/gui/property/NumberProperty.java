/*
 * Base for numeric properties that adds settings for number entry: whether negatives are allowed
 * and an optional NumberFormat, which is null by default. getAdapter returns this object as the
 * NumberInfoProvider, and subclasses report through isInteger and isBigDecimal what kind of number
 * they store.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.property.provider.NumberInfoProvider;

import java.text.NumberFormat;

/**
 * Number Property base class
 */
public abstract class NumberProperty
		extends		AbstractProperty
		implements	NumberInfoProvider
{
	public NumberProperty(PropertyHolder owner, String name)
	{
		super(owner, name);
	}

	public NumberProperty(String name)
	{
		super(name);
	}

	private boolean _bAllowNegative = true;
	public Object getAdapter(Class clazz)
    {
        if ( clazz == NumberInfoProvider.class )
        {
            return this;
        }

        return super.getAdapter(clazz);
    }

	public boolean isAllowNegative()
	{
		return _bAllowNegative;
	}

	public void setAllowNegative(boolean b)
	{
		_bAllowNegative = b;
	}

	private NumberFormat _format = null;
	public NumberFormat getFormat()
	{
		return _format;
	}

	public void setFormat(NumberFormat format)
	{
		_format = format;
	}

	public abstract boolean isInteger();

	public abstract boolean isBigDecimal();
}
