/*
 * Envelope base: a response map whose first entry is "status", followed by the nested map under
 * "data".
 */
package com.pelvonia.asteria.flowservice.rest.response;

class ResponseBase extends ResponseMap {
	ResponseBase(String status) {
		putString("status", status);
	}

	ResponseBase(String status, ResponseMap data) {
		putString("status", status);
		putData(data);
	}
	
	
	
	void putData(ResponseMap data) {
		putResponseMap("data", data);
	}
}
