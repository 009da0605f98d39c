/*
 * Serializes a response map; toString then returns the text built.
 */
package com.pelvonia.asteria.flowservice.rest.response.writer;

import com.pelvonia.asteria.flowservice.rest.response.ResponseMap;

public interface Writer {
	public void write(ResponseMap response);
	public String toString();
}
