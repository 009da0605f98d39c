/*
 * Holds one request's service name, API URL, response format and encoding, and derives names from
 * the service name: a capitalized class name with a model suffix, and a doubled resource path. The
 * format is kept both as its name and as a numeric type from CommonUtils.getFormatType, and
 * setFormat keeps the two in step.
 */
package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.mc.webapi.util.CommonUtils;

public class RequestInfo {
    
    private String _serviceName;
    private String _apiUrl;
    private String _format;
    private int _formatType = 1;
    private String _encoding = "utf-8";
    
    public RequestInfo(String servicename, String apiurl) {
        this(servicename, apiurl, "json");
    }
    
    public RequestInfo(String servicename, String apiurl, String format) {
        _serviceName = servicename;
        _apiUrl = apiurl;
        _format = format;
        // The numeric format type is computed from the format name here and in setFormat.
        _formatType = CommonUtils.getFormatType(format);
    }
    
    public String getServiceName() {
        return _serviceName;
    }
    
    public String getClassPath() {
        StringBuilder clz = new StringBuilder();
        // Upper-cases only the first character and appends the suffix, so "user" gives
        // "UserModel"; an empty service name makes substring(0, 1) throw
        // StringIndexOutOfBoundsException.
        clz.append(_serviceName.substring(0, 1).toUpperCase()).append(_serviceName.substring(1)).append(getModelSuffix());
        return clz.toString();
    }
    
    protected String getModelSuffix() {
        return "Model";
    }
    
    public String getApiUrl() {
        return _apiUrl;
    }
    
    /**
     * Returns the numeric type, while getFormatType returns the format name string.
     */
    public int format() {
        return _formatType;
    }
    
    public void setFormat(String format) {
        _format = format;
        _formatType = CommonUtils.getFormatType(format);
    }
    
    public String getFormatType() {
        return _format;
    }
    
    public String getEncoding() {
        return _encoding;
    }
    
    public void setEncoding(String encoding) {
        _encoding = encoding;
    }
    
    public String getResourcePath() {
        // Joins the service name to itself with an underscore, so "user" gives "user_user".
        return new StringBuilder(_serviceName).append('_').append(_serviceName).toString();
    }
    
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(_serviceName).append(" ").append(_apiUrl).append(" ").append(_format).append(" ").append(_encoding);
        return buf.toString();
    }

}
