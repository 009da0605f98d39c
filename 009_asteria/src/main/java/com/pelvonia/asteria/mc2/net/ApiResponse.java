/*
 * Common view of an API reply; implementations that do not override getResultStatus report
 * "success".
 */
package com.pelvonia.asteria.mc2.net;

import com.pelvonia.asteria.mc.webapi.DataMap;

public interface ApiResponse {
	static final int ERROR_CODE_NOT_LOGIN = 3001;
	
	boolean isSuccess();
	
	default String getResultStatus() {
		return "success";
	}
	
	DataMap getData();

	boolean isNecesaryLogout();
	
	byte[] getBinaryData();
}
