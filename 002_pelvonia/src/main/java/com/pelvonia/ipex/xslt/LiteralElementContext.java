/*
 * Element context for a literal result element. It is created from a parent process context and
 * records whether forward-compatible mode applied to that element.
 */
package com.pelvonia.ipex.xslt;

class LiteralElementContext extends ElementContext {
	public LiteralElementContext(ProcessContext parentContext, boolean bForwardCompatibleMode) {
		super(parentContext);
		_bForwardCompatibleMode = bForwardCompatibleMode; }
	//////////////////////////////////////////////////////////////////////////////
	public boolean isForwardCompatibleMode() { return(_bForwardCompatibleMode); }
	//////////////////////////////////////////////////////////////////////////////
	private boolean _bForwardCompatibleMode; }
