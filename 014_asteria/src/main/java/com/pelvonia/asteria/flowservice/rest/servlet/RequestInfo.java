/*
 * Names the model class, the method to invoke, the output format and the encoding for one request.
 * The format defaults to xml and the encoding to utf-8.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import com.pelvonia.asteria.flowservice.rest.Const;

public class RequestInfo {
	private String _classPath;
	private String _invokeMethodName;
	private String _format;
	private int _formatType = 1;
	private String _encoding = "utf-8";

	public RequestInfo(String clz, String method) {
		this(clz, method, "xml");
	}
	
	public RequestInfo(String clz, String method, String format) {
		_classPath = clz;
		_invokeMethodName = method;
		_format = format;
		_formatType = Const.getFormatType(format);
	}
	
	public String classPath() {
		return _classPath;
	}

	/**
	 * Capitalizes the first letter and appends the suffix, so flow gives FlowModel. The stored
	 * path must not be empty, because substring(0, 1) throws otherwise.
	 */
	public String getClassPath() {
		StringBuilder clz = new StringBuilder();
		clz.append(_classPath.substring(0, 1).toUpperCase()).append(_classPath.substring(1)).append(getModelSuffix());
		return clz.toString();
	}
	
	protected String getModelSuffix() {
		return "Model";
	}

	public String getInvokeMethodName() {
		return _invokeMethodName;
	}
	
	public int format() {
		return _formatType;
	}
	
	public void setFormat(String format) {
		_format = format;
	}

	/**
	 * Returns the format string, not the int returned by format().
	 */
	public String getFormatType() {
		return _format;
	}

	public String getEncoding() {
		return _encoding;
	}
	
	public void setEncoding(String encoding) {
		_encoding = encoding;
	}

	/**
	 * Joins the path and the method with an underscore, as in flow_run.
	 */
	public String getResourcePath() {
		return new StringBuilder(_classPath).append('_').append(_invokeMethodName).toString();
	}

	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(_classPath).append(" ")
		.append(_invokeMethodName).append(" ")
		.append(_format).append(" ")
		.append(_encoding);
		return buf.toString();
	}
}
