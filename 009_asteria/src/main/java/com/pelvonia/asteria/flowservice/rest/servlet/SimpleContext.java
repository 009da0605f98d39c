/*
 * Holds the state of one REST call: the parsed RequestInfo, the servlet request, response and
 * context, and whatever the model produces. It reads request and servlet init parameters with
 * typed defaults. It keeps the model's contents, template choice, status, formatters and a lazily
 * created variable map. The Velocity Context methods expose that map, so a name with no variable
 * falls back to a localized string from the handler's resource bundle. The handler injects the
 * logger and, after successful authentication, the auth entry once construction is done; the
 * logging, user and key methods rely on those having been set.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.util.StringUtil;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.context.Context;

/**
 * ContentsContext implementation.
 */
public class SimpleContext implements ContentsContext, Context {

    protected ServletContext _context;

    protected HttpServletRequest _request;
    protected HttpServletResponse _response;

    protected Logger _logger = null;
    protected RequestInfo _requestInfo;
    protected RestHandler _handler;

    /**
     * Result object the model stores for the receiver to render; null until setContents is called.
     */
    protected Object _contents = null;
    /**
     * Created on the first putVar; while null, every reader treats the variable set as empty.
     */
    protected HashMap<String, Object> _varMap = null;
    protected String _encoding;
    /**
     * Set only by the handler after a successful key lookup; stays null for calls that skip
     * authentication.
     */
    protected Map.Entry<String, Key> _authEntry = null;

    /**
     * Defaults to 200 until the model calls setStatus.
     */
    protected int _returnStatus = HttpServletResponse.SC_OK;
    /**
     * Loaded on the first getString for the request's locale and reused for the rest of this
     * context.
     */
    protected ResourceBundle _resourceBundle = null;
    protected TemplateConfig _templateConfig = null;
    /**
     * One formatter per format type; a later formatter with the same type replaces the earlier
     * one.
     */
    protected HashMap<Integer, ContentsFormatter> _formatters = null;

    public SimpleContext(RestHandler handler, RequestInfo info, ServletContext context, HttpServletRequest request, HttpServletResponse response) {
        _handler = handler;
        _context = context;

        _request = request;
        _response = response;
        _requestInfo = info;
        // Captured once, so later changes inside RequestInfo are not seen by getEncoding.
        _encoding = info.getEncoding();
    }

    @Override
    public int getFormatType() {
        return _requestInfo.format();
    }

    @Override
    public String getMethodName() {
        return _request.getMethod();
    }

    @Override
    public String getInvokeMethodName() {
        return _requestInfo.getInvokeMethodName();
    }

    @Override
    public RequestInfo getRequestInfo() {
        return _requestInfo;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return _request.getParameterNames();
    }

    @Override
    public String getParameter(String name) {
        return _request.getParameter(name);
    }

    @Override
    public String[] getParameters(String name) {
        return _request.getParameterValues(name);
    }

    @Override
    public String getParameter(String name, String defaultValue) {
        // Only an absent parameter gets the default; a parameter sent empty comes back as the
        // empty string.
        String value = getParameter(name);
        return (value == null ? defaultValue : value);
    }

    @Override
    public int getIntParameter(String name) {
        return getIntParameter(name, 0);
    }

    @Override
    public int getIntParameter(String name, int defaultValue) {
        // A missing or empty value gives the default, and so does unparsable text such as "12a" or
        // an out-of-range "3000000000", through the caught exception.
        String val = _request.getParameter(name);
        if (StringUtil.isEmpty(val))
            return defaultValue;

        try {
            return Integer.parseInt(val);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public boolean getBooleanParameter(String name) {
        return getBooleanParameter(name, false);
    }

    @Override
    public boolean getBooleanParameter(String name, boolean defaultValue) {
        String val = _request.getParameter(name);
        if (StringUtil.isEmpty(val))
            return defaultValue;

        // Boolean.valueOf is true only for "true" in any case, so non-empty text such as "yes"
        // gives false rather than the default.
        return Boolean.valueOf(val);
    }

    @Override
    public Locale getDefaultLocale() {
        return Locale.ENGLISH;
    }

    @Override
    public Locale getLocale() {
        // Narrows the request locale to a few supported ones: "en_US" gives ENGLISH with the
        // country dropped, "ja" gives JAPANESE, "zh" or "zh_CN" gives CHINA, "zh_TW" gives a new
        // zh_TW locale, and anything else, such as "fr", falls back to English.
        Locale locale = _request.getLocale();
        if (locale == null)
            return getDefaultLocale();

        String lang = locale.getLanguage();
        String country = locale.getCountry();
        if (Locale.ENGLISH.getLanguage().equals(lang)) {
            return Locale.ENGLISH;
        } else if (Locale.JAPANESE.getLanguage().equals(lang)) {
            return Locale.JAPANESE;
        } else if (Locale.CHINESE.getLanguage().equals(lang)) {
            if (StringUtil.isEmpty(country)) {
                return Locale.CHINA;
            } else if (Locale.CHINA.getCountry().equals(country)) {
                return Locale.CHINA;
            } else {
                return new Locale(lang, country);
            }
        } else {
            return getDefaultLocale();
        }
    }

    @Override
    public ServletContext getServletContext() {
        return _context;
    }

    @Override
    public String getInitParameter(String key) {
        return getInitParameter(key, null);
    }

    @Override
    public String getInitParameter(String key, String defaultValue) {
        // Null means the init parameter is not defined, so only then is the default used.
        String s = _context.getInitParameter(key);
        return (s == null ? defaultValue : s);
    }

    @Override
    public int getInitIntParameter(String key) {
        return getInitIntParameter(key, 0);
    }

    @Override
    public int getInitIntParameter(String key, int defaultValue) {
        // Parsed the same way as getIntParameter: empty or unparsable text yields the default.
        String val = getInitParameter(key);
        if (StringUtil.isEmpty(val))
            return defaultValue;

        try {
            return Integer.parseInt(val);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    public boolean getInitBooleanParameter(String key) {
        return getInitBooleanParameter(key, false);
    }

    @Override
    public boolean getInitBooleanParameter(String key, boolean defaultValue) {
        String val = getInitParameter(key);
        if (StringUtil.isEmpty(val))
            return defaultValue;

        return Boolean.valueOf(val);
    }

    @Override
    public HttpServletRequest getRequest() {
        return _request;
    }

    @Override
    public HttpServletResponse getResponse() {
        return _response;
    }

    @Override
    public void setContents(Object contents) {
        _contents = contents;
    }

    @Override
    public Object getContents() {
        return _contents;
    }

    @Override
    public RestHandler getRestHandler() {
        return _handler;
    }

    @Override
    public void setTemplate(String name) {
        // Replaces any earlier TemplateConfig, including one set through setTemplateConfig.
        _templateConfig = new TemplateConfig(name);
    }

    @Override
    public void setTemplateConfig(TemplateConfig config) {
        _templateConfig = config;
    }

    @Override
    public int getTemplateType() {
        // Type 0 stands for no template having been chosen.
        return (_templateConfig == null ? 0 : _templateConfig.getType());
    }

    @Override
    public String getTemplate() {
        return (_templateConfig == null ? null : _templateConfig.getTemplate());
    }

    @Override
    public TemplateConfig getTemplateConfig() {
        return _templateConfig;
    }

    @Override
    public String getEncoding() {
        return _encoding;
    }

    @Override
    public Object putVar(String name, Object value) {
        if (_varMap == null)
            _varMap = new HashMap<String, Object>();

        // Returns the value previously stored under the name, or null.
        return _varMap.put(name, value);
    }

    @Override
    public Object getVar(String name) {
        return (_varMap == null ? null : _varMap.get(name));
    }

    @Override
    public Set<String> getVarNames() {
        if (_varMap == null) {
            // Returns an empty key set without creating the map.
            Map<String, String> set = Collections.emptyMap();
            return set.keySet();
        }

        return _varMap.keySet();
    }

    protected void setAuthEntry(Map.Entry<String, Key> ent) {
        _authEntry = ent;
    }

    @Override
    public String getUserName() {
        // Depends on the auth entry set during authentication; the entry's Key supplies the user
        // name.
        return _authEntry.getValue().getUserName();
    }

    @Override
    public String getKey() {
        return _authEntry.getValue().toString();
    }

    protected void setLogger(Logger l) {
        _logger = l;
    }

    @Override
    public void error(Throwable t) {
        // The throwable's own message becomes the log text, with the throwable attached.
        _logger.error(t.getMessage(), t);
    }

    @Override
    public void info(String message) {
        _logger.info(message);
    }

    @Override
    public void warn(String message) {
        _logger.warn(message);
    }

    @Override
    public void debug(String message) {
        _logger.debug(message);
    }

    @Override
    public Logger getLogger() {
        return _logger;
    }

    public boolean containsKey(Object key) {
        // Keys are matched by their string form, the same form putVar stores names under.
        return (_varMap == null ? false : _varMap.containsKey(key.toString()));
    }

    /**
     * A name with no var, or one stored as null, resolves through the localized strings; a name
     * the bundle does not hold resolves to null.
     */
    public Object get(String key) {
        Object v = getVar(key);
        if (v != null)
            return v;

        // With no bundle available getString returns the key itself, so get("title") yields
        // "title"; with a bundle, a missing key throws and ends as null below.
        try {
            return getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    public Object put(String key, Object value) {
        return putVar(key, value);
    }

    public Object[] getKeys() {
        // Returns a fresh array of names, so callers cannot change the map through it.
        return (_varMap == null ? new Object[0] : _varMap.keySet().toArray());
    }

    public Object remove(Object key) {
        return (_varMap == null ? null : _varMap.remove(key.toString()));
    }

    @Override
    public String getString(String key) {
        // When the handler finds no bundle the field stays null, so each later call asks the
        // handler again.
        if (_resourceBundle == null) {
            Locale locale = getLocale();
            _resourceBundle = _handler.getResourceBundle(locale);
        }

        return (_resourceBundle == null ? key : _resourceBundle.getString(key));
    }

    @Override
    public int getStatus() {
        return _returnStatus;
    }

    @Override
    public void setStatus(int status) {
        _returnStatus = status;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("RequestInfo{").append(_requestInfo).append("}");
        s.append(" vars{").append(_varMap).append("}");
        s.append(" encoding {").append(_encoding).append("}");
        s.append(" status {").append(_returnStatus).append("}");

        return s.toString();
    }

    @Override
    public void setFormatter(ContentsFormatter formatter) {
        if (_formatters == null)
            _formatters = new HashMap<Integer, ContentsFormatter>();

        // Keyed by the type the formatter reports, which is what getFormatter looks up.
        _formatters.put(formatter.getFormatType(), formatter);
    }

    @Override
    public ContentsFormatter getFormatter(int formatType) {
        return (_formatters == null ? null : _formatters.get(formatType));
    }
}
