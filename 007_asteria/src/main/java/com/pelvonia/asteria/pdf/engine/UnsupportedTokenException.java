/*
 * Declares only a serial version, with no message or wrapped exception.
 */
package com.pelvonia.asteria.pdf.engine;

public class UnsupportedTokenException extends EngineException {

	private static final long serialVersionUID = 2020873571950952757L;

}
