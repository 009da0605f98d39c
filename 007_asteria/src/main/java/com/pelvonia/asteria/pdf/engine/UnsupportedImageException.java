/*
 * Subclass of EngineException with only the implicit no-argument constructor.
 */
package com.pelvonia.asteria.pdf.engine;

public class UnsupportedImageException extends EngineException {

	private static final long serialVersionUID = 8937795634703202584L;

}
