/*
 * Holds one error message, either given as text or looked up from the shared engine message
 * resource by a numeric code with up to three arguments; the shorter code constructors pass null
 * for each argument they omit.
 */
package com.pelvonia.asteria.flowengine2.webservice;

import com.pelvonia.asteria.flowengine2.resource.EngineInfo;

public class
WSDLErrorInfo {
	private static final EngineInfo ENGINE_INFO = EngineInfo.getInstance();
	
	private String _msg;
	
	public
	WSDLErrorInfo(String msg) {
		_msg = msg;
	}
	
	public
	WSDLErrorInfo(int code) {
		this(code, null, null, null);
	}
	
	public
	WSDLErrorInfo(int code, Object arg1) {
		this(code, arg1, null, null);
	}
	
	public
	WSDLErrorInfo(int code, Object arg1, Object arg2) {
		this(code, arg1, arg2, null);
	}
	
	public
	WSDLErrorInfo(int code, Object arg1, Object arg2, Object arg3) {
		_msg = ENGINE_INFO.getMessage(code, arg1, arg2, arg3);
	}
	
	public
	String getMessage() {
		return _msg;
	}
}
