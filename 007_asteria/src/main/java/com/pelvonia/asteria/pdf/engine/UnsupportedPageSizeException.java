/*
 * Adds no members, so getMessage returns null unless a subclass changes it.
 */
package com.pelvonia.asteria.pdf.engine;

public class UnsupportedPageSizeException extends EngineException {

	private static final long serialVersionUID = -5069458600116608165L;

}
