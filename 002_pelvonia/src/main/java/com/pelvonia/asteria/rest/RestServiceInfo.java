/*
 * Records which service class and method name handle a REST call, the ordered parameters that
 * method takes, and the roles that may call it. getParameterClasses turns the parameter list into
 * the Class array needed to look the method up by reflection.
 */
package com.pelvonia.asteria.rest;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RestServiceInfo
{
    private String _methodName;

    private Class<? extends RestServiceInterface> _serviceClass;
    private List<RestParameter> _parameters;
    /**
     * Duplicate roles collapse, since this is a set.
     */
    private Set<String> _apiRoles = new HashSet<>();

    public RestServiceInfo(Class<? extends RestServiceInterface> serviceClass, String methodName)
    {
        // Starts with an empty mutable list, which callers can fill through getParameters.
        this(serviceClass, methodName, new ArrayList<>());
    }

    public RestServiceInfo(Class<? extends RestServiceInterface> serviceClass, String methodName,
                           List<RestParameter> parameters)
    {
        _serviceClass = serviceClass;
        _methodName = methodName;
        _parameters = parameters;
    }

    public Class<? extends RestServiceInterface> getRestServiceClass()
    {
        return _serviceClass;
    }

    public String getMethodName()
    {
        return _methodName;
    }

    public List<RestParameter> getParameters()
    {
        // Returns the live list, so changes made by callers show up in later calls to
        // getParameterClasses.
        return _parameters;
    }

    public Class<?>[] getParameterClasses()
    {
        List<Class<?>> paramClasses = new ArrayList<>();
        for (RestParameter param : _parameters)
        {
            // Headers are always passed as String. Other parameters use their declared type
            // reduced to a raw class, so a List<String> parameter contributes List.class.
            if (param.isHeader())
                paramClasses.add(String.class);
            else
                paramClasses.add(getClassForType(param.getParamClass()));
        }

        return paramClasses.toArray(new Class[paramClasses.size()]);
    }

    public void addApiRoles(String[] roles)
    {
        for (String role : roles)
            addApiRole(role);
    }

    public void addApiRole(String role)
    {
        _apiRoles.add(role);
    }

    public Set<String> getApiRoles()
    {
        return _apiRoles;
    }

    private Class<?> getClassForType(Type type)
    {
        if (type instanceof ParameterizedType)
        {
            // Recurses on the raw type until a plain Class remains.
            return getClassForType(((ParameterizedType) type).getRawType());
        }
        return (Class) type;
    }
}
