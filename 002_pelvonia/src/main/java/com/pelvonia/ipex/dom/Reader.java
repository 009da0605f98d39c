package com.pelvonia.ipex.dom;

import com.pelvonia.ipex.stream.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reader class translates the input xml stream to DOM document tree.
 * To create a Reader object, you should have a InputStream object.
 */
public abstract class Reader {
	public static final short NORMALIZE = 1;
	/**
	 * NORMALIZE_XPATH and NORMALIZE_WHITESPACE both contain the NORMALIZE bit 1, so a bit test for
	 * NORMALIZE also matches them.
	 */
	public static final short NORMALIZE_XPATH = 3;
	public static final short NORMALIZE_WHITESPACE = 5;
	public static final short UNNORMALIZE = 8;

	public static final short LOAD_EXTERNAL_SUBSET_PE = 0x100;
	public static final short LOAD_EXTERNAL_GE = 0x200;
	public static final short LOAD_EXTERNAL = LOAD_EXTERNAL_SUBSET_PE | LOAD_EXTERNAL_GE;
	/**
	 * VALIDATE contains both load bits, so setting it makes either load test true.
	 */
	public static final short VALIDATE = LOAD_EXTERNAL | 0x1100;	// External entity load are also involved

	private InputStream _stream;

	protected Reader(InputStream stream) {
		_stream = stream;
	}

	public boolean setStream(InputStream stream) {
		_stream = stream;
		return true;
	}

	public Document read() {
		DOMImplementationImpl implementation = new DOMImplementationImpl();
		Document document = implementation.createDocument();
		// On failure the partly built document is dropped and null is returned. getException may
		// report the cause from the stream.
		if(!read(document, null)) {
			return null;
		}
		return document;
	}

	public boolean read(Document document) {
		return read(document, null);
	}

	public abstract boolean read(Document document, Node nodeParent);

	public Exception getException() {
		return _stream != null ? _stream.getException() : null;
	}

	protected InputStream stream() {
		return _stream;
	}
}
