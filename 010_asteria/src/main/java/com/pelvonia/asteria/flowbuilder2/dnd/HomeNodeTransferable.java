/*
 * Transfers a HomeNode within the application under one custom flavor, handing over the same node
 * reference rather than a serialized form.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.file.HomeNode;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class HomeNodeTransferable implements Transferable {
	public static final DataFlavor HOMENODE_FLAVOR;
	
	static {
		try {
			// The class parameter names HomeNode as the representation class, which DataFlavor
			// loads. If loading fails, the ClassNotFoundException becomes an IllegalStateException
			// and class initialization fails.
			HOMENODE_FLAVOR = new DataFlavor("application/x-asteria-homenode; " + 
				"class=" + HomeNode.class.getName());
		}
		catch(ClassNotFoundException e) {
			throw new IllegalStateException();
		}
	}
	
	private HomeNode _hn;
	
	public HomeNodeTransferable(HomeNode hn) {
		_hn = hn;
	}
	
	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] ret = new DataFlavor[1];
		ret[0] = HOMENODE_FLAVOR;
		return ret;
	}
	
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Any other flavor, including null, gives false.
		return HOMENODE_FLAVOR.equals(flavor);
	}
	
	public Object getTransferData(DataFlavor flavor) 
	throws UnsupportedFlavorException, IOException {
		if (HOMENODE_FLAVOR.equals(flavor)) {
			return _hn;
		}
		throw new UnsupportedFlavorException(flavor);
	}
}
