/*
 * Wraps a caller's data map in a "success" status envelope.
 */
package com.pelvonia.asteria.flowservice.rest.response;

public class SuccessResponse extends ResponseBase {
	public SuccessResponse(ResponseMap data) {
		super("success", data);
	}
}
