/*
 * Subclass of EngineException that callers can catch separately from the base type.
 */
package com.pelvonia.asteria.pdf.engine;

public class UnsupportedPenSizeException extends EngineException {

	private static final long serialVersionUID = -854394812576081755L;

}
