/*
 * Response with status "success" wrapping the caller's data map.
 */
package com.pelvonia.asteria.mc.webapi.response;

import com.pelvonia.asteria.mc.webapi.DataMap;

public class SuccessResponse extends ResponseBase {

	public SuccessResponse(DataMap data) {
		super("success", data);
	}
}
