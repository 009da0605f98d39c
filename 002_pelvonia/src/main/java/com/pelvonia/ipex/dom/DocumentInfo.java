package com.pelvonia.ipex.dom;

/**
  *	DocumentInfo holds whether the document is standalone.
  */

public class DocumentInfo
{
	// Service Methods

	/** Standalone handling */
	public boolean isStandalone() { return _bStandalone; }
	/**
	 * A document is not standalone until this sets it.
	 */
	public void setStandalone(boolean bStandalone) { _bStandalone = bStandalone; }

	// Members
	private boolean _bStandalone = false;

}
