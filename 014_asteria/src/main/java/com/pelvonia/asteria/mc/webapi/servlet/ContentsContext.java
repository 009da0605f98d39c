package com.pelvonia.asteria.mc.webapi.servlet;

import com.pelvonia.asteria.log.Logger;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a context interface that controller can access in a REST service.
 * Controller receives information about client requests, manipulating responses to a client,
 * Context that can use various environment functions such as log recording
 *
 */
public interface ContentsContext {
    /**
     * Return the format type set for the client request.
     * @return Format Type Data Format
     */
    public int getFormatType();

    /**
     * Return the method name of the service being requested.
     * @return Method name
     */
    public String getMethodName();

    /**
     * Return the API URL set for the client request.
     * @return API URL
     */
    public String getApiUrl();

    /**
     * Returns a list of all parameters passed from the client.
     * @return Enumeration of parameters
     */
    public Enumeration<String> getParameterNames();

    /**
     * Returns the value of the request parameter.
     * @param name The name of the desired service parameter
     * @return Value corresponding parameter name
     */
    public String getParameter(String name);

    /**
     * Returns a String object list of parameters received as client service requests.
     * @param name Service Parameter Name
     * @return Value list of parameter name. Null return if no parameter name does not exist
     */
    public String[] getParameters(String name);

    /**
     * Returns the parameter value corresponding to the parameter name delivered
     * as a client service request as a string.
     * If there is no parameter value delivered by the client, return the value set with the defaultValue.
     * @param name Request parameter name
     * @param defaultValue The value to be used when not delivered by the client
     * @return Returns the value corresponding to the parameter delivered from the client
     */
    public String getParameter(String name, String defaultValue);

    /**
     * Returns the parameter value corresponding to the parameter name delivered as an integer
     * to the client service request.
     * @param name Request parameter name
     * @return Returns the value corresponding to the parameter delivered from the client
     */
    public int getParameterAsInt(String name);

    /**
     * Returns the parameter value corresponding to the parameter name delivered as an integer
     * to the client service request.
     * If there is no parameter value delivered by the client, return the value set with the defaultValue.
     * @param name Request parameter name
     * @param defaultValue The value to be used when not delivered by the client
     * @return Returns the value corresponding to the parameter delivered from the client.
     */
    public int getParameterAsInt(String name, int defaultValue);

    /**
     * Returns boolean values for parameter values delivered as client service requests.
     * @param name Parameter name
     * @return Value corresponding to parameter name
     */
    public boolean getParameterAsBoolean(String name);

    /**
     * Returns boolean values for parameter values delivered as client service requests.
     * If there is no parameter value delivered by the client, return the value set with the defaultValue.
     * @param name Parameter name
     * @param defaultValue  The value to be used when not delivered by the client
     * @return Value corresponding to parameter name
     */
    public boolean getParameterAsBoolean(String name, boolean defaultValue);

    /**
     * Return the locale information supplied by the client.
     * If the client has not transmitted local information, it returns the specified default local information in the server environment.
     * @return Local instance created by setting locale information on the client side
     * @see java.util.Locale
     */
    public Locale getLocale();

    /**
     * Returns Locale information for the default.
     * @return Local instance created by setting default local information on this system
     */
    Locale getDefaultLocale();

    /**
     * Returns the ServletContext of the REST service.
     * @return ServletContext object
     */
    public ServletContext getServletContext();

    /**
     * Returns the value corresponding to the initial configuration parameter name.
     * @param name Parameter name set in the initial configuration file
     * @return Value corresponding to parameter name
     */
    public String getInitParameter(String name);

    /**
     * Returns the value corresponding to the initial configuration parameter name.
     * If there is no value corresponding to the name, the value set to defaultValue is returned.
     * @param name Parameter name set in the initial configuration file
     * @param defaultValue Parameter value returned when there is no value corresponding to the parameter name
     * @return Value corresponding to a parameter name or default value if no value matches the name
     * @see ContentsContext#getInitParameter(java.lang.String)
     * @see ServletContext#getInitParameter(java.lang.String)
     */
    public String getInitParameter(String name, String defaultValue);

    /**
     * Returns the integer value corresponding to a parameter value set in the context.
     * @param name Parameter name set in the initial configuration file
     * @return Integer value corresponding to parameter name
     */
    public int getInitParameterAsInt(String name);

    /**
     * Returns the integer value corresponding to the parameter name set in the context.
     * If there is no value corresponding to the name,
     * return the Integer value set to defaultValue.
     * @param name Parameter name set in the initial configuration file
     * @param defaultValue Value returned when no value for the name exists
     * @return Value corresponding to a parameter name or default value if no value for the name exists
     */
    public int getInitParameterAsInt(String name, int defaultValue);

    /**
     * Return a specific value corresponding to the parameter name set in the context.
     * @param name Parameter name set in the initial configuration file
     * @return Logical value corresponding to parameter name
     */
    public boolean getInitParameterAsBoolean(String name);

    /**
     * Return a logical value corresponding to the parameter corresponding to a parameter name set in the context.
     * If there is no value corresponding to the name, the set Boolean value is returned.
     * @param name Parameter name set in the initial configuration file
     * @param defaultValue Parameter value returned when the value corresponding to the parameter name is not set
     * @return Logical value corresponding to parameter name
     */
    public boolean getInitParameterAsBoolean(String name, boolean defaultValue);

    /**
     * Return the HttpServletRequest object in which the client's request information is stored.
     * @return Instance of request object
     * @see javax.servlet.http.HttpServletRequest
     */
    public HttpServletRequest getRequest();

    /**
     * Returns the HttpServletResponse object for the current request context.
     * @return HttpServletResponse instance
     * @see javax.servlet.http.HttpServletResponse
     */
    public HttpServletResponse getResponse();

    /**
     * Set the object to be sent to the client as the processing result of the current request.
     * @param contents Object to be sent to client
     */
    public void setResponseContents(Object contents);

    /**
     * Return the object set for the client response.
     * @return Object set to respond to the client
     */
    public Object getResponseContents();

    /**
     * Return the RestHandler object to manipulate the current request context.
     * @return RestHandler object to control the current method request
     * @see com.pelvonia.asteria.mc.webapi.servlet.RestHandler
     */
    public RestHandler getRestHandler();

    /**
     * Set the template file name associated with the method.
     * If specified, the template specified after the service method is completed will be used.
     * @see TemplateConfig
     * @param template Template file name
     */
    public void setTemplate(String template);

    /**
     * Sets Template Configuration information associated with method.
     * If specified, the corresponding configuration information rather than the default Template Configuration will be used.
     * @param templateConfig Template configuration file information
     */
    public  void setTemplateConfig(TemplateConfig templateConfig);

    /**
     * Return the template type.
     * @return Template type
     */
    public int getTemplateType();

    /**
     * Returns the template file name.
     * Returns null if no template file name is assigned.
     * @return Template file name
     */
    public String getTemplate();

    /**
     * Return the Template Configuration object associated with the method.
     * If there is no Template Configuration, return null.
     * @return  Template Configuration file information
     */
    public TemplateConfig getTemplateConfig();

    /**
     * Set the value with the specified name to create a template.
     * These values need to be used in advance to create parameters to be used in templates.
     * @param name Variable name
     * @param value Variable value
     * @return Returns the value previously set in the specified variable name.
     * @see org.apache.velocity.app.VelocityEngine#evaluate(
     *  org.apache.velocity.context.Context, java.io.Writer, java.lang.String, java.lang.String)
     */
    public Object putVar(String name, Object value);

    /**
     * Return the value corresponding to the specified variable name.
     * @param name Variable name
     * @return The value corresponding to the variable name
     */
    public Object getVar(String name);

    /**
     * Return the names of all values stored in the context.
     * @return All variable name sets stored in context
     */
    public Set<String> getVarNames();

    /**
     * Returns the character encoding used for processing.
     * @return Character encoding of processing
     */
    public String getEncoding();

    /**
     * Return information about the API service requested by the user.
     * @return Service service information
     */
    public RequestInfo getRequestInfo();

    /**
     * Records the error passed for error logging.
     * @param message Error to record
     */
    public void error(Throwable message);

    /**
     * Log messages that need to be recorded during information recording. Log messages are recorded using the log settings configured in the server environment.
     * @param message Information message String to record
     */
    public void info(String message);

    /**
     * Log messages that require attention during recording. Using the settings configured in the server environment,
     * The log file is recorded as a warning.
     * @param message Warning message String to record
     */
    public void warn(String message);

    /**
     * A log message that should be recorded for debugging. Using the log settings configured in the server environment, you can record the debug level on the log file.
     * @param message Debug message String to record
     */
    public void debug(String message);

    /**
     * Return the Logger object.
     * @return Logger object
     */
    public Logger getLogger();

    /**
     * Returns the status code set in connection with response to the request.
     * @return HTTP Status Code
     */
    public int getStatus();

    /**
     * Set the status code to be set for response to the request.
     * @param status HTTP status code to set
     */
    public void setStatus(int status);

    /**
     * Set the client's session ID to respond to the request.
     * This is set by the RestHandler which calls the Controller, not the Controller which processes the API requested by the client.
     * @param sessionId Session ID for user
     */
    public void setSessionId(String sessionId);

    /**
     * Returns the client's session ID passed in response to a request.
     * If not logged in to the client, returns null.
     *
     * @return Session ID for user
     */
    public String getSessionId();

    /**
     * Specifies the formatter that formats the data contents of the response.
     * Each formatter obtains a unique format type value in the formatter, and is formatted using a formatter for the data format value that was requested during the service request.
     * @param formatter Formatter object
     */
    public void setFormatter(ContentsFormatter formatter);

    /**
     * Returns the formatter for the corresponding format type set in the formatter.
     * If no formatter is set in the context or a formatter is set in the formatter,
     * but one does not exist in the context. null may be returned.
     * @param formatType Formatter Format Type
     * @return Formatter for the corresponding format type
     */
    public ContentsFormatter getFormatter(int formatType);
}
