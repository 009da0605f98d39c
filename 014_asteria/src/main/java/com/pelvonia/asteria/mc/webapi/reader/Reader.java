/*
 * Contract for turning a request body string into a DataMap, with failures reported as
 * RestException.
 */
package com.pelvonia.asteria.mc.webapi.reader;

import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;

public interface Reader {
	public DataMap read(String data) throws RestException;
}
