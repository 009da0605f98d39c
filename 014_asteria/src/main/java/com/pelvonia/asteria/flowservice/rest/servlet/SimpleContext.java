/*
 * Holds the state of one REST request: the servlet context, request and response, the parsed
 * RequestInfo and the handler, plus what processing attaches, such as contents, a status, a
 * template choice, per-format formatters and named variables. Typed accessors read request and
 * init parameters with defaults, and getLocale narrows the request locale to English, Japanese or
 * Chinese. The object also serves as the Velocity Context, so variables put by code are visible to
 * templates, and names without a variable resolve to localized strings from a bundle loaded lazily
 * from the handler. setAuthEntry and setLogger must be called before the user, key or logging
 * methods.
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

public class SimpleContext implements ContentsContext, Context {

    protected ServletContext _context;
    protected HttpServletRequest _request;
    protected HttpServletResponse _response;
    protected Logger _logger = null;
    protected RequestInfo _requestInfo;
    protected RestHandler _handler;
    protected Object _contents = null;
    /**
     * Created on first putVar, so every reader treats null as having no variables.
     */
    protected HashMap<String,Object> _varMap = null;
    protected String _encoding;
    /**
     * Read by getUserName and getKey with no null check.
     */
    protected Map.Entry<String, Key> _authEntry = null;
    /**
     * Starts at 200 until processing sets another status.
     */
    protected int _returnStatus = HttpServletResponse.SC_OK;
    /**
     * Fetched once from the handler and cached for the life of this context.
     */
    protected ResourceBundle _resourceBundle = null;
    protected TemplateConfig _templateConfig = null;
    /**
     * Keyed by format type and created on the first setFormatter.
     */
    protected HashMap<Integer, ContentsFormatter> _formatters = null;

    public SimpleContext(RestHandler handler,RequestInfo info,ServletContext context,
                          HttpServletRequest req,HttpServletResponse res) {
        _handler = handler;
        _context = context;
        _request = req;
        _response = res;
        _requestInfo = info;
        // The encoding is fixed at construction from the request info.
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
        String value = getParameter(name);
        return value == null ? defaultValue : value;
    }

    @Override
    public int getIntParameter(String name) {
        return getIntParameter(name, 0);
    }

    @Override
    public int getIntParameter(String name, int defaultValue) {
        String val = _request.getParameter(name);
        // Empty or unparsable values give the default: "12" gives 12, while "abc" or "" gives
        // defaultValue, since every parse exception is swallowed.
        if ( StringUtil.isEmpty(val)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(val);
        } catch (Exception e) { return defaultValue; }
    }

    @Override
    public boolean getBooleanParameter(String name) {
        return getBooleanParameter(name, false);
    }

    @Override
    public boolean getBooleanParameter(String name, boolean defaultValue) {
        String val = _request.getParameter(name);
        if ( StringUtil.isEmpty(val)) { return defaultValue; }
        // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" give false
        // rather than the default.
        return Boolean.valueOf(val);
    }

    @Override
    public Locale getDefaultLocale() {
        return Locale.ENGLISH;
    }

    @Override
    public Locale getLocale() {

        // English and Japanese are matched by language alone, so en-US becomes plain English.
        // Chinese keeps zh_CN for no country or CN and builds, for example, zh_TW for other
        // countries; any other language, and a null locale, falls back to English.
        Locale locale = _request.getLocale();
        if (locale == null) {
            return getDefaultLocale();
        }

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
            }
            return new Locale(lang,country);
        }

        return getDefaultLocale();
    }

  //----- application
    @Override
    public ServletContext getServletContext() {
        return _context;
    }

    @Override
    public String getInitParameter(String key) {
        return getInitParameter(key,null);
    }

    @Override
    public String getInitParameter(String key, String defaultValue) {
        String value = _context.getInitParameter(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public int getInitIntParameter(String key) {
        return getInitIntParameter(key,0);
    }

    @Override
    public int getInitIntParameter(String key, int defaultValue) {
        // Same rule as the request version: an empty or unparsable init value yields defaultValue.
        String val = getInitParameter(key);
        if ( StringUtil.isEmpty(val)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(val);
        } catch (Exception e) { return defaultValue; }
    }

    @Override
    public boolean getInitBooleanParameter(String key) {
        return getInitBooleanParameter(key,false);
    }

    @Override
    public boolean getInitBooleanParameter(String key, boolean defaultValue) {
        String val = getInitParameter(key);
        if ( StringUtil.isEmpty(val)) {
            return defaultValue;
        }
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
        _templateConfig = new TemplateConfig(name);
    }

    @Override
    public void setTemplateConfig(TemplateConfig config) {
        _templateConfig = config;
    }

    @Override
    public int getTemplateType() {
        // A type of 0 means no template was chosen.
        return _templateConfig == null ? 0 : _templateConfig.getType(); //0: none template
    }

    @Override
    public String getTemplate() {
        return _templateConfig == null ? null : _templateConfig.getTemplate();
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
    public Object putVar(String name,Object value) {
        if (_varMap == null) {
            _varMap = new HashMap<String, Object>();
        }
        return _varMap.put(name, value);
    }

    @Override
    public Object getVar(String name) {
        return _varMap == null ? null : _varMap.get(name);
    }

    @Override
    public Set<String> getVarNames() {
        if (_varMap == null) {
            // With no variables an empty immutable set is returned; otherwise it is the map's live
            // key set, which reflects later changes.
            Map<String,String> empty = Collections.emptyMap();
            return empty.keySet();
        }
        return _varMap.keySet();
    }

    protected void setAuthEntry(Map.Entry<String, Key> entry) {
        _authEntry = entry;
    }

    @Override
    public String getUserName() {
        // The name and key come from the Key stored as the auth entry's value.
        return _authEntry.getValue().getUserName();
    }

    @Override
    public String getKey() {
        return _authEntry.getValue().toString();
    }

    protected void setLogger(Logger logger) {
        _logger = logger;
    }

    @Override
    public void error(Throwable cause) {
        // Logs the cause's message together with the throwable so the stack is recorded.
        _logger.error(cause.getMessage(),cause);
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

    //----- Velocity Context interfaces.
    public boolean containsKey(Object key) {
        // Keys are converted with toString to match the String keys of the variable map.
        return _varMap == null ? false : _varMap.containsKey(key.toString());
    }

    /**
     * A name with no variable falls back to the localized text for that name. This lets templates
     * refer to resource strings directly. A name the bundle does not hold resolves to null.
     */
    public Object get(String key) {
        Object value = getVar(key);
        if (value != null) {
            return value;
        }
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
        // Lists variables only; resource strings reachable through get are not included.
        return _varMap == null ? new Object[0] : _varMap.keySet().toArray();
    }

    public Object remove(Object key) {
        return _varMap == null ? null : _varMap.remove(key.toString());
    }

    @Override
    public String getString(String key) {
        if (_resourceBundle == null) {
            // The bundle is fetched for the locale in effect on first use. When the handler has no
            // bundle, the key itself is returned as its text; an unknown key in a bundle throws
            // MissingResourceException, which get turns into null.
            _resourceBundle = _handler.getResourceBundle(getLocale());
        }
        return _resourceBundle == null ? key : _resourceBundle.getString(key);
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
        StringBuilder sb = new StringBuilder();
        sb.append("RequestInfo{").append(_requestInfo) // non-nls-1
        .append("} vars{").append(_varMap) // non-nls-1
        .append("} encoding {").append(_encoding) // non-nls-1
        .append("} status {").append(_returnStatus).append('}');// non-nls-1
        return sb.toString();
    }

    //----- ContentsFormatter interfaces.
    @Override
    public void setFormatter(ContentsFormatter formatter) {
        if (_formatters == null) {
            _formatters = new HashMap<Integer, ContentsFormatter>();
        }
        // One formatter per format type, so a later one for the same type replaces the earlier.
        _formatters.put(formatter.getFormatType(), formatter);
    }

    @Override
    public ContentsFormatter getFormatter(int formatType) {
        // Returns null when no formatter has been registered for the type.
        return _formatters == null ? null : _formatters.get(Integer.valueOf(formatType) );
    }
}
