/*
 * Thrown by PDFRenderingEngine when begin, render and end calls come out of order.
 */
package com.pelvonia.asteria.pdf.engine;

public class EngineSequenceException extends EngineException {

	private static final long serialVersionUID = -1657061988696720864L;

	public EngineSequenceException() {
		super();
	}
}
