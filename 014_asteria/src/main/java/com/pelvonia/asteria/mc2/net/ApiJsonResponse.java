/*
 * Wraps a parsed JSON API reply and keeps only its "result" object; getData reads result.data
 * again on each call. Success means HTTP 200, and logout is required only when the call failed and
 * data.code equals ERROR_CODE_NOT_LOGIN.
 */
package com.pelvonia.asteria.mc2.net;

import com.pelvonia.asteria.mc.webapi.DataMap;

import javax.servlet.http.HttpServletResponse;

public class ApiJsonResponse implements ApiResponse {

	private int _statusCode;
	private DataMap _result;

	public ApiJsonResponse(int statusCode, DataMap root) {
		_statusCode = statusCode;
		_result = root.getDataMap("result");
	}
	
	@Override
	public boolean isSuccess() {
		return _statusCode == HttpServletResponse.SC_OK;
	}

	@Override
	public DataMap getData() {
		return _result.getDataMap("data");
	}

	@Override
	public boolean isNecesaryLogout() {
		return !isSuccess() && getData().getNumber("code").intValue() == ApiResponse.ERROR_CODE_NOT_LOGIN;
	}

	@Override
	public byte[] getBinaryData() {
		return null;
	}
	
}
