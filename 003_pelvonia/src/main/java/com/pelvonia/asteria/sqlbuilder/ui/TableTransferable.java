/*
 * Wraps one Table so Swing drag-and-drop or clipboard transfer can carry it under a single custom
 * data flavor. That flavor's MIME type names the Table class and is resolved with this class's
 * loader, and every flavor check here compares against it.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.model.Table;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * 테이블에 대한 데이터 전송을 담당한다.
 */
public class TableTransferable implements Transferable {

	/**
	 * 전송 형식.
	 */
	public static final DataFlavor FLAVOR;
	static {
		try {
			/* 테이블 객체를 전송한다. */
			FLAVOR = new DataFlavor("application/x-asteria-sqlbuilder; class="
					+ Table.class.getName(), "SQLBuilder Table", 
					TableTransferable.class.getClassLoader());
		}catch(ClassNotFoundException e) {
			// Throwing from the static initializer makes class loading fail, so FLAVOR is never
			// left unset.
			throw new IllegalStateException();
		}
	}

	/* 전송할 테이블 */
	private Table _table;
	
	/**
	 * 생성자.
	 */
	public TableTransferable(Table table) {
		_table = table;
	}

	/**
	 * @see Transferable#getTransferDataFlavors()
	 */
	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] ret = new DataFlavor[1];
		ret[0] = FLAVOR;
		return ret;
	}

	/**
	 * @see Transferable#isDataFlavorSupported(DataFlavor)
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return FLAVOR.equals(flavor);
	}

	/**
	 * @see Transferable#getTransferData(DataFlavor)
	 */
	public Object getTransferData(DataFlavor flavor) 
		throws UnsupportedFlavorException, IOException {

		if(FLAVOR.equals(flavor)) {
			// The held reference itself is handed out, so the receiver works on the same Table
			// object.
			return _table;
		}else {
			throw new UnsupportedFlavorException(flavor);
		}

	}

}
