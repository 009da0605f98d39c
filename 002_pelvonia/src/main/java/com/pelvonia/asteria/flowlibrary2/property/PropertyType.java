/*
 * Named property kinds kept as shared constants, with toString giving the name. equals is not
 * overridden, so a separately built PropertyType with the same name is not equal to one of these
 * constants.
 */
package com.pelvonia.asteria.flowlibrary2.property;

public class PropertyType
{
    private String _name;
    
    public PropertyType(String name)
    {
        _name = name;
    }
    
    public final String toString()
    {
        return _name;
    }

    public static final PropertyType VALUE          = new PropertyType("Value");
    public static final PropertyType CATEGORY       = new PropertyType("Category");
    public static final PropertyType SUBFLOW        = new PropertyType("SubFlow");
    public static final PropertyType EXCEPTION      = new PropertyType("Exception");
    public static final PropertyType CONNECTION     = new PropertyType("Connection");
    public static final PropertyType CLASSLOADER    = new PropertyType("ClassLoader");
    
}
