/*
 * Wraps a JSON reply parsed into a DataMap and keeps only its result section. Success depends on
 * the HTTP status being 200, while the status and data are read from result.
 */
package com.pelvonia.asteria.mc2.net;

import org.apache.http.HttpStatus;

import com.pelvonia.asteria.mc.webapi.DataMap;

public class ApiJsonResponse implements ApiResponse {
	private int _statusCode;
	private DataMap _result;

	public ApiJsonResponse( int statusCode, DataMap root ) {
		_statusCode = statusCode;
		_result = root.getDataMap( "result" );
	}
	
	@Override
	public boolean isSuccess() {
		return _statusCode == HttpStatus.SC_OK;
	}
	
	@Override
	public String getResultStatus() {
		return _result.getString( "status" );
	}

	@Override
	public DataMap getData() {
		return _result.getDataMap( "data" );
	}

	@Override
	public boolean isNecesaryLogout() {
		// Logout is needed only when the status is not 200 and data.code equals
		// ERROR_CODE_NOT_LOGIN.
		return !isSuccess() && getData().getNumber( "code" ).intValue() == ERROR_CODE_NOT_LOGIN;
	}

	@Override
	public byte[] getBinaryData() {
		return null;	// not supported
	}
}
