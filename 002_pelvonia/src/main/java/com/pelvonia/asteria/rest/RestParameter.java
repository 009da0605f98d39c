/*
 * Describes one input of a REST service method by name, Java type and whether it is required, and
 * marks it as either a request parameter or a request header. Because the base constructor is
 * private, the nested Header and Parameter classes are its only subclasses, and each one fixes the
 * kind.
 */
package com.pelvonia.asteria.rest;

import java.lang.reflect.Type;

public abstract class RestParameter
{
    private enum ParamType
    {
        PARAMETER,
        HEADER
    }

    private ParamType _paramType;
    private String _name;
    private Type _paramClass;
    private boolean _required;

    private RestParameter(ParamType paramType, String name, Type paramClass, boolean required)
    {
        _paramType = paramType;
        _name = name;
        _paramClass = paramClass;
        _required = required;
    }

    public String getName()
    {
        return _name;
    }

    public Type getParamClass()
    {
        return _paramClass;
    }

    public boolean isRequired()
    {
        return _required;
    }

    public boolean isHeader()
    {
        return _paramType == ParamType.HEADER;
    }

    public static class Header extends RestParameter
    {
        protected Header(String name, boolean required)
        {
            // Headers carry no Java type, so getParamClass returns null for them; RestServiceInfo
            // maps them to String instead.
            super(ParamType.HEADER, name, null, required);
        }
    }

    public static class Parameter extends RestParameter
    {
        protected Parameter(String name, Type paramClass, boolean required)
        {
            super(ParamType.PARAMETER, name, paramClass, required);
        }
    }
}
