/*
 * Restricts a property to three string choices, defaulting to EndOfRequest, and also accepts
 * "true" or "false" by mapping them to ExceptionComponent or EndOfParent before the parent class
 * stores the value.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;

public class ExceptionReturnProperty extends EnumProperty
{
    public ExceptionReturnProperty(String name)
    {
        super(name, false, false, STR_END_OF_REQUEST);
        addEnumeration(STR_END_OF_REQUEST);
        addEnumeration(STR_END_OF_PARENT);
        addEnumeration(STR_EXCEPTION_COMPONENT);
    }
    @Override
    public void setString(String value)
        throws PropertyException
    {
        // Matching is case-insensitive, so "TRUE" becomes ExceptionComponent; any other string
        // goes to the parent unchanged. A null value throws NullPointerException here.
        String lv = value.toLowerCase();
        if (lv.equals("true")) {
            value = STR_EXCEPTION_COMPONENT;
        } else if (lv.equals("false")) {
            value = STR_END_OF_PARENT;
        }
        super.setString(value);
    }
    public boolean isExceptionReturn()
    {
        // Compares the stored string exactly, so only the canonical constant matches.
        return STR_EXCEPTION_COMPONENT.equals(_value.strValue());
    }
    public boolean isEndOfRequest()
    {
        return STR_END_OF_REQUEST.equals(_value.strValue());
    }
    public static final String STR_END_OF_REQUEST = "EndOfRequest";
    public static final String STR_END_OF_PARENT = "EndOfParent";
    public static final String STR_EXCEPTION_COMPONENT = "ExceptionComponent";
}
