/*
 * Holds a loaded map through a SoftReference, together with its encoding, file type and
 * last-modified time. The collector may clear the reference under memory pressure, and getMap then
 * returns null.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.table;

import java.lang.ref.SoftReference;
import java.util.Map;

class MapWrapper {

	private SoftReference  _reference;
	private String _encoding;
	private int    _filetype;
	private long _lastmodified;

	public MapWrapper(Map map,
					  String encoding,
					  int filetype,
					  long lastmodified) {

		_lastmodified = 0;
		// The wrapper keeps no strong reference to the map.
		_reference    = new SoftReference(map);
		_encoding     = encoding;
		_filetype     = filetype;
		_lastmodified = lastmodified;
	}

	public Map getMap() {
		return (Map)_reference.get();
	}


	public String getEncoding() {
		return _encoding;
	}

	public int getFiletype() {
		return _filetype;
	}

	public long getLastModified() {
		return _lastmodified;
	}
}
