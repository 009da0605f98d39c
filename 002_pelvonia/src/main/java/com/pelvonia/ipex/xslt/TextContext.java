/*
 * Holds a child processing context, built on its parent, that records whether text written under
 * it should skip output escaping.
 */
package com.pelvonia.ipex.xslt;

class TextContext extends ProcessContext {
	private boolean _bDisableOutputEscaping;
	
	public TextContext(ProcessContext parentContext, boolean bDisableOutputEscaping) {
		super(parentContext);
		_bDisableOutputEscaping = bDisableOutputEscaping;
	}
	
	public boolean isDisableOutputEscaping() {
		return _bDisableOutputEscaping;
	}
}
