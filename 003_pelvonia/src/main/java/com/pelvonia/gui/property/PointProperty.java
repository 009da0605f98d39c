/*
 * Stores a java.awt.Point and maps it to and from text of the form "x,y". Output of
 * getValueAsString such as "10,20" parses back through setValueAsString to the same point.
 */
package com.pelvonia.gui.property;

import java.awt.Point;

import javax.swing.undo.UndoableEdit;

public class PointProperty extends AbstractProperty
{
    public static final String PROPERTY_TYPE = "point";

	public String getType()
	{
		return PROPERTY_TYPE;
	}

	public PointProperty(PropertyHolder owner, String name)
	{
	    super(owner, name);
	}
	public PointProperty(String name)
	{
	    super(name);
	}

	public UndoableEdit setValue(Object value, boolean canUndo) throws PropertyException
	{
		try
		{
			return doSetValue((Point)value, canUndo);
		}
		catch(ClassCastException e)
		{
			throw new PropertyException(e);
		}
	}

	public UndoableEdit setValueAsString(String value, boolean canUndo) throws PropertyException
	{
		Point p = null;
		if ( value != null )
		{
			try
			{
				// Splits at the first comma. Text without one, including an empty string, is
				// rejected, and "1,2,3" fails because "2,3" is not an integer.
				int idx = value.indexOf(',');
				if ( idx == -1 )
				{
					throw new PropertyException(value);
				}
				// Integer.parseInt does not trim, so "10, 20" raises NumberFormatException, which
				// is rethrown as a PropertyException.
				int x = Integer.parseInt(value.substring(0, idx));
				int y = Integer.parseInt(value.substring(idx+1));
				p = new Point(x, y);
			}
			catch(NumberFormatException e)
			{
				throw new PropertyException(e);
			}
		}

		return setValue(p, canUndo);
	}

	public Point getPoint()
	{
		return (Point)getValue();
	}


	public String getValueAsString()
	{
		Point p = (Point)getValue();
		if ( p == null )  return null;

		StringBuffer buf = new StringBuffer();
		buf.append(p.x).append(",").append(p.y);

		return buf.toString();
	}
}
