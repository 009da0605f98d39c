/*
 * Map holding a "status" string and, under "data", a nested map that subclasses supply.
 */
package com.pelvonia.asteria.mc.webapi.response;

import com.pelvonia.asteria.mc.webapi.DataMap;

class ResponseBase extends DataMap {

	ResponseBase(String status) {
		putString("status", status);
	}

	ResponseBase(String status, DataMap data) {
		putString("status", status);
		putData(data);
	}
	
	void putData(DataMap data) {
		putDataMap("data", data);
	}
}
