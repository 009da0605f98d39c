/*
 * Builds a failure envelope: status "failure" plus a data map holding the error code and message.
 */
package com.pelvonia.asteria.flowservice.rest.response;

public class FailureResponse extends ResponseBase {
	public FailureResponse(int code, String message) {
		super("failure");
		ResponseMap data = new ResponseMap();
		data.putNumber("code", code);
		data.putString("message", message);
		putData(data);
	}
}
