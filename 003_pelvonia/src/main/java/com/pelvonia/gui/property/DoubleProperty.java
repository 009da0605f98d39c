/*
 * Stores a floating-point property as a Double and registers the shared number editor and renderer
 * under the "double" type key when the class loads. Every setter ends in setValue(Object,
 * boolean), which turns any Number into a Double before doSetValue. setValueAsString parses with
 * Double.valueOf, and doubleValue reads the stored value back, with null read as 0.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.editor.NumberPropertyEditor;
import com.pelvonia.gui.property.editor.NumberPropertyRenderer;

import javax.swing.undo.UndoableEdit;

public class DoubleProperty extends NumberProperty
{
    public static final String PROPERTY_TYPE = "double";

	public String getType()
	{
		return PROPERTY_TYPE;
	}

	static {
        EditorCache.getInstance().registerEditor(PROPERTY_TYPE, NumberPropertyEditor.class);
        EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, NumberPropertyRenderer.class);
    }

    public DoubleProperty(PropertyHolder owner, String name)
    {
        super(owner, name);
    }

    public DoubleProperty(String name)
    {
        super(name);
    }

    public UndoableEdit setValue(Object value, boolean canUndo) throws PropertyException
    {
        Double d = null;
        if ( value == null )
        {
        }
        else if ( value instanceof Double )
        {
            d = (Double)value;
        }
	    else if ( value instanceof Number )
	    {
			// Other Number types are converted through doubleValue, so an Integer 3 is stored as
			// 3.0; a very large Long can lose its low digits here.
			d = new Double(((Number)value).doubleValue());
	    }
	    else
	    {
		    throw new PropertyException("Invalid value: " + value);
	    }

        return doSetValue(d, canUndo);
    }

    public UndoableEdit setValueAsString(String value, boolean canUndo) throws PropertyException
    {
        try
        {
            // Double.valueOf accepts forms such as "1e3" or "NaN". Text it rejects, including an
            // empty string, raises NumberFormatException, which is rethrown as a
            // PropertyException.
            return setValue(value == null ? (Object)null : Double.valueOf(value), canUndo);
        }
        catch(NumberFormatException e)
        {
            throw new PropertyException(e);
        }
    }

    public boolean isInteger()
    {
        return false;
    }

    public boolean isBigDecimal()
    {
        return false;
    }

	public double doubleValue()
	{
		Double d = (Double)getValue();
		return (d == null) ? 0 : d.doubleValue();
	}


	public UndoableEdit setValue(double value) throws PropertyException
	{
		return setValue(value, true);
	}

	public UndoableEdit setValue(double value, boolean canUndo) throws PropertyException
	{
		return setValue(new Double(value), canUndo);
	}


}
