package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyHTML;

/**
 * HTML-specific Stream Task objects.
 */
public class StreamDataHTML extends StreamDataText {
	/** Serial Version UID */
	static final long	serialVersionUID = 600369981398885243L;

	/**
	 * Creates the HTML-specific Stream Task object.
	 */
	public StreamDataHTML() {
		// All constructors pass type code 4. This one starts from an empty string rather than an
		// empty byte array.
		super(4, "");
	}

	/**
	 * Creates the HTML-specific Stream Task object from the string.
	 *
	 * @param str String
	 */
	public StreamDataHTML(String str) {
		super(4, str);
	}

	/**
	 * Creates the HTML-specific Stream Task object from the byte array.
	 *
	 * @param b byte array
	 */
	public StreamDataHTML(byte[] b) {
		super(4, b);
	}
	/**
	 * Creates the HTML-specific Stream Task object from the byte array.
	 *
	 * @param b byte array
	 * @param enc encoding
	 */
	public StreamDataHTML(byte[] b, String enc) throws StreamException {
		// The only constructor that declares StreamException; the encoding goes to the superclass
		// with the bytes.
		super(4, b, enc);
	}
	protected IStreamDataStrategy getDefaultStrategy() {
			return new StreamStrategyHTML();
	}
}
