package com.pelvonia.gui.property.inspector;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * TransferHandler that offers no source actions, so nothing can be dragged.
 */
public class NoneTransferHandler extends TransferHandler{
	/**
	 * Returning NONE means no drag can start from the component.
	 */
	public int getSourceActions(JComponent c){
		return NONE;
	}
}
