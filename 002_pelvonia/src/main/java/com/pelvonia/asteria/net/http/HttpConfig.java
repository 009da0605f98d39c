/*
 * Supplies a servlet's configuration: init parameters held in a Parameter object, and the
 * HttpContext that serves as its ServletContext.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.framework.Parameter;
import com.pelvonia.asteria.net.util.ArrayEnumerator;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class HttpConfig implements ServletConfig {

    private String _name;

    private HttpContext _context;

    private Parameter _parameters;

    HttpConfig(HttpContext context) {
        _parameters = new Parameter();
        _context = context;
    }

    void setInitParameter(String name, String value) {
        _parameters.setString(name, value);
    }

    /**
     * Stores the value through addString, while setInitParameter uses setString. getInitParameters
     * returns the string array that Parameter holds for the name.
     */
    void addInitParameter(String name, String value) {
        _parameters.addString(name, value);
    }

    public String[] getInitParameters(String name) {
        return _parameters.getsString(name);
    }

    @Override
    public String getInitParameter(String name) {
        return _parameters.getString(name);
    }

    @Override
    public Enumeration<?> getInitParameterNames() {
        // Enumerates the names that Parameter lists, wrapped as an Enumeration for the servlet
        // API.
        return new ArrayEnumerator(_parameters.list());
    }

    @Override
    public ServletContext getServletContext() {
        return _context;
    }

    @Override
    public String getServletName() {
        return _name;
    }

}
