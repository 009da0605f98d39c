/*
 * Adds a MIME type and a MIME part to the default content. Both are transient, so after
 * deserialization they are null.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.imime.Part;

public class StreamContentDefaultMIME extends StreamContentDefault {

	private static final long serialVersionUID = 8562502251113897469L;

	private transient StreamDataMIME.Type _mimeType;
	private transient Part _part = null;

	public StreamContentDefaultMIME() {
	}

	public StreamDataMIME.Type getMimeType() {
		return _mimeType;
	}

	public void setMimeType(StreamDataMIME.Type mimeType) {
		this._mimeType = mimeType;
	}

	public Part getPart() {
		return _part;
	}

	public void setPart(Part part) {
		_part = part;
	}
}
