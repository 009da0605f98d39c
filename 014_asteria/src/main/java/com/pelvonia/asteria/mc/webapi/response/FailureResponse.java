/*
 * Builds a "failure" status response whose data holds either the given code and message or a
 * caller-supplied map.
 */
package com.pelvonia.asteria.mc.webapi.response;

import com.pelvonia.asteria.mc.webapi.DataMap;

public class FailureResponse extends ResponseBase {

	public FailureResponse(int code, String message) {
		super("failure");
		DataMap data = new DataMap();
		data.putNumber("code", code);
		data.putString("message", message);
		putData(data);
	}
	
	public FailureResponse(DataMap data) {
		super("failure", data);
	}
}
