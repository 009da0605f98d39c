/*
 * Holds a date-time property value as a java.util.Date and converts it to and from text through
 * one DateFormat. The static block passes the "datetime" type key, with editor and renderer
 * classes, to the EditorCache singleton once, when the class loads. The format comes from setup's
 * "format" attribute or from setDateFormat; if neither supplied one, getDateFormat builds it from
 * getDefaultFormat on first use. setValueAsString, getValueAsString and the DateFormat adapter all
 * share that cached instance.
 */
package com.pelvonia.gui.property;

import com.pelvonia.gui.property.editor.DatetimePropertyEditor;
import com.pelvonia.gui.property.editor.DatetimePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.util.MetaData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

public class DatetimeProperty extends AbstractProperty implements MetaData
{
    public static final String PROPERTY_TYPE = "datetime";

	public String getType()
	{
		return PROPERTY_TYPE;
	}

	static {
		EditorCache.getInstance().registerEditor(PROPERTY_TYPE, DatetimePropertyEditor.class);
		EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, DatetimePropertyRenderer.class);
	}

    /**
     * These defaults are shared by every instance. Changing one affects only properties whose
     * format has not been built yet, because getDateFormat caches its result.
     */
    private static String DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static String DEFAULT_TIME_FORMAT = "HH:mm:ss";
    private static String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    public static String getDefaultDatetimeFormat()
    {
        return DEFAULT_DATETIME_FORMAT;
    }

    public static void setDefaultDatetimeFormat(String format)
    {
        DEFAULT_DATETIME_FORMAT = format;
    }

    public static String getDefaultDateFormat()
    {
        return DEFAULT_DATE_FORMAT;
    }

    public static void setDefaultDateFormat(String format)
    {
        DEFAULT_DATE_FORMAT = format;
    }

    public static String getDefaultTimeFormat()
    {
        return DEFAULT_TIME_FORMAT;
    }

    public static void setDefaultTimeFormat(String format)
    {
        DEFAULT_TIME_FORMAT = format;
    }

    private DateFormat _format = null;

    public DatetimeProperty(PropertyHolder owner, String name)
    {
        super(owner, name);
    }

    public DatetimeProperty(String name)
    {
        super(name);
    }

    public void setup(Element el)
    {
        // A DOM getAttribute returns an empty string when the attribute is absent, so the length
        // check leaves _format null and the default pattern applies later.
        String format = el.getAttribute("format");
        if ( format.length() > 0 )
        {
            _format = new SimpleDateFormat(format);
        }
    }

    public void setDateFormat(DateFormat format)
    {
        _format = format;
    }

    public DateFormat getDateFormat()
    {
        if ( _format == null )
        {
            // Built lazily, so the default pattern is read only here, and a subclass that
            // overrides getDefaultFormat gets its own pattern without calling setup.
            _format = new SimpleDateFormat(getDefaultFormat());
        }
        return _format;
    }

    protected String getDefaultFormat()
    {
        return DEFAULT_DATETIME_FORMAT;
    }

    public UndoableEdit setValue(Object value, boolean canUndo) throws PropertyException
    {
	    // A Calendar is reduced to its Date, so only a Date or null reaches doSetValue; any other
	    // type fails the cast below and is rethrown as a PropertyException.
	    if ( value instanceof Calendar )
	    {
	    	value = ((Calendar)value).getTime();
	    }

        try
        {
            return doSetValue((Date)value, canUndo);
        }
        catch (ClassCastException e)
        {
            throw new PropertyException(e);
        }
    }

    public UndoableEdit setValueAsString(String value, boolean canUndo) throws PropertyException
    {
        // Null and empty text both clear the value instead of reaching the parser, which would
        // reject an empty string with a ParseException.
        if ( value == null || value.length()== 0)
            return setValue(null, canUndo);

        try
        {
            Date d = getDateFormat().parse(value);
            return setValue(d, canUndo);
        }
        catch (ParseException e)
        {
            throw new PropertyException(e);
        }
    }

    public String getValueAsString()
    {
        Date d = (Date)getValue();
        if ( d == null )  return null;
        return getDateFormat().format(d);
    }

    public Object getAdapter(Class clazz)
    {
        if ( clazz.equals(DateFormat.class) )
        {
            return getDateFormat();
        }

        return super.getAdapter(clazz);
    }
}
