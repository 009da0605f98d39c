/*
 * Stores a whole-number property as a Long, although its type key is "int", and registers the
 * shared number editor and renderer when the class loads. setValue(Object, boolean) turns any
 * Number into a Long before doSetValue; the long overloads box into it, and setValueAsString
 * parses with Long.valueOf. longValue and intValue read the value back, with null read as 0.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.editor.NumberPropertyEditor;
import com.pelvonia.gui.property.editor.NumberPropertyRenderer;

import javax.swing.undo.UndoableEdit;

public class IntegerProperty extends NumberProperty
{
    public static final String PROPERTY_TYPE = "int";

	public String getType()
	{
		return PROPERTY_TYPE;
	}

	static {
        EditorCache.getInstance().registerEditor(PROPERTY_TYPE, NumberPropertyEditor.class);
        EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, NumberPropertyRenderer.class);
    }

    public IntegerProperty(PropertyHolder owner, String name)
    {
        super(owner, name);
    }

    public IntegerProperty(String name)
    {
        super(name);
    }

    public UndoableEdit setValue(Object value, boolean canUndo) throws PropertyException
    {
        Long l = null;
        if ( value == null )
        {
        }
        else if ( value instanceof Long )
        {
            l = (Long)value;
        }
	    else if ( value instanceof Number )
	    {
		    // Non-Long numbers go through longValue, which truncates toward zero, so a Double 2.9
		    // is stored as 2 and -2.9 as -2.
		    l = new Long(((Number)value).longValue());
	    }
	    else
	    {
		    throw new PropertyException("Invalid value: " + value);
	    }

        return doSetValue(l, canUndo);
    }

    public UndoableEdit setValueAsString(String value, boolean canUndo) throws PropertyException
    {
        try
        {
            // Long.valueOf rejects decimals and empty text: "1.5" raises NumberFormatException,
            // which is rethrown as a PropertyException.
            return setValue(value == null ? (Object)null : Long.valueOf(value), canUndo);
        }
        catch(NumberFormatException e)
        {
            throw new PropertyException(e);
        }
    }

	public boolean isInteger()
    {
        return true;
    }

    public boolean isBigDecimal()
    {
        return false;
    }

	public int intValue()
	{
		// The cast keeps only the low 32 bits, so a stored 4294967297 comes back as 1.
		return (int)longValue();
	}

    public long longValue()
    {
        Long l = (Long)getValue();
        return (l == null) ? 0 : l.longValue();
    }

	public UndoableEdit setValue(long value) throws PropertyException
	{
		return setValue(value, true);
	}

	public UndoableEdit setValue(long value, boolean canUndo) throws PropertyException
	{
		return setValue(new Long(value), canUndo);
	}

}
