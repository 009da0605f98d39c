/*
 * A per-request view handed to content models. It covers request parameters with typed defaults,
 * servlet init parameters, the request and response, locale, and the output template and its
 * config. It also holds named variables, user and key, logging, the HTTP status, formatters by
 * format type, and the contents object to be rendered.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.log.Logger;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ContentsContext {
	public int getFormatType();
	public String getMethodName();
	public String getInvokeMethodName();
 	public Enumeration<String> getParameterNames();
 	public String getParameter(String name);
 	public String[] getParameters(String name);
 	public String getParameter(String name, String defaultValue);
 	public int getIntParameter(String name);
 	public int getIntParameter(String name, int defaultValue);
 	public boolean getBooleanParameter(String name);
 	public boolean getBooleanParameter(String name, boolean defaultValue);
 	public Locale getLocale();
 	public Locale getDefaultLocale();
 	public ServletContext getServletContext();
 	public String getInitParameter(String name);
 	public String getInitParameter(String name, String defaultValue);
 	public int getInitIntParameter(String name);
 	public int getInitIntParameter(String name, int defaultValue);
 	public boolean getInitBooleanParameter(String name);
 	public boolean getInitBooleanParameter(String name, boolean defaultValue);
 	public HttpServletRequest getRequest();
 	public HttpServletResponse getResponse();
 	public void setContents(Object contents);
 	public Object getContents();
 	public RestHandler getRestHandler();

 	public void setTemplate(String template);

 	public void setTemplateConfig(TemplateConfig config);

 	public int getTemplateType();
 	public String getTemplate();
 	public TemplateConfig getTemplateConfig();

 	/**
 	 * This is the variable store that ContextWrapper exposes to Velocity templates; getString is
 	 * the fallback for names that have no variable.
 	 */
 	public Object putVar(String key, Object obj);
 	public Object getVar(String key);
 	public Set<String> getVarNames();

 	/**
 	 * The default encoding for BaseFlowServiceModel.encode(byte[]).
 	 */
 	public String getEncoding();
 	public RequestInfo getRequestInfo();

 	/**
 	 * BaseFlowServiceModel.createSession looks up the session's user by this name.
 	 */
 	public String getUserName();
 	public String getKey();

 	public void error(Throwable t);
 	public void info(String message);
 	public void warn(String message);
 	public void debug(String message);

 	public Logger getLogger();

 	public String getString(String key);

 	public int getStatus();
 	/**
 	 * BaseFlowServiceModel's error helpers set this from the error type before the error body is
 	 * built.
 	 */
 	public void setStatus(int status);

 	public void setFormatter(ContentsFormatter f);
 	public ContentsFormatter getFormatter(int formatType);
}
