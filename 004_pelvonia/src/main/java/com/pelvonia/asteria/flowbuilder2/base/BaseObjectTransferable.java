package com.pelvonia.asteria.flowbuilder2.base;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Drag and drop wrapper for palette meta data. The transfer data is the BaseObjectMetaData
 * itself, for every flavor the subclass offers.
 */
public abstract class BaseObjectTransferable implements Transferable {

	private BaseObjectMetaData _meta;

	protected BaseObjectTransferable(BaseObjectMetaData meta) {
		_meta = meta;
	}

	public BaseObjectMetaData getMetaData() {
		return _meta;
	}

	public abstract DataFlavor[] getTransferDataFlavors();

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		DataFlavor[] flavors = getTransferDataFlavors();
		for (int i = 0; i < flavors.length; i++) {
			if (flavors[i].equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return _meta;
	}
}
