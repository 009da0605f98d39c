package com.pelvonia.asteria.flowservice.rest.servlet;

public class ApiRequestInfo extends RequestInfo {
	/**
	 * @param clz
	 * @param method
	 */
	public ApiRequestInfo(String clz, String method) {
		super(clz, method);
	}

	/**
	 * @param clz
	 * @param method
	 * @param format
	 */
	public ApiRequestInfo(String clz, String method, String format) {
		super(clz, method, format);
	}

	/**
	 * API requests use the "Controller" suffix where RequestInfo asks for one.
	 */
	protected String getModelSuffix() {
		return "Controller";
	}
}
