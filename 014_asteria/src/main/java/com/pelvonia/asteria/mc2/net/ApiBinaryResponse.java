/*
 * Wraps a binary API reply, which ApiResponseHandler creates for zip bodies. Success means HTTP
 * status 200 exactly. It carries no DataMap and never signals that logout is needed, so only
 * getBinaryData holds content.
 */
package com.pelvonia.asteria.mc2.net;

import com.pelvonia.asteria.mc.webapi.DataMap;

import javax.servlet.http.HttpServletResponse;

public class ApiBinaryResponse implements ApiResponse {
	
	private int _statusCode;
	private byte[] _binaryData;

	public ApiBinaryResponse(int statusCode, byte[] binaryData) {
		_statusCode = statusCode;
		_binaryData = binaryData;
	}
	
	@Override
	public boolean isSuccess() {
		return _statusCode == HttpServletResponse.SC_OK;
	}

	@Override
	public byte[] getBinaryData() {
		return _binaryData;
	}
	
	@Override
	public DataMap getData() {
		return null;
	}

	@Override
	public boolean isNecesaryLogout() {
		return false;
	}

}
