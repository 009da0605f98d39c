package com.pelvonia.asteria.pdf.document;

/**
 * Thrown when the report XML cannot be turned into the document model.
 */
public class ParsingException extends Exception {

	public ParsingException(String message) {
		super(message);
	}
}
