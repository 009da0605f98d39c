/*
 * An XML Reader whose read always throws UnsupportedOperationException, so no XML body is ever
 * parsed.
 */
package com.pelvonia.asteria.mc.webapi.reader;

import com.pelvonia.asteria.mc.webapi.DataMap;

public class XmlReader implements Reader {

	@Override
	public DataMap read(String data) {
		throw new UnsupportedOperationException();
	}

}
