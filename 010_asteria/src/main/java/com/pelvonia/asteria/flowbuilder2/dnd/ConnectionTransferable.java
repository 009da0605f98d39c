/*
 * Carries a single connection wrapper through drag and drop under one custom flavor. Listing the
 * flavors also sets that flavor's display name to the connection's object name. The support test
 * goes through that listing, so it updates the name as well.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.connection.ConnectionWrapper;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * A ConnectionTransferable class.
 */
public class ConnectionTransferable implements Transferable
{
	/*_ ----------------------------------------------------------
	 * Class Constants
	 *-----------------------------------------------------------*/
	public static final DataFlavor CONNECTION_FLAVOR;

	static {
		try {
			// The representation class named in the MIME string is this class itself, loaded
			// through its own class loader.
			CONNECTION_FLAVOR = new DataFlavor(
					"application/x-asteria-file; class=" + ConnectionTransferable.class.getName(),
						"ASTERIA Connection",
						ConnectionTransferable.class.getClassLoader());
		}
		catch (ClassNotFoundException e) {
			// A missing class stops static initialization, so this class cannot be used at all.
			throw new IllegalStateException();
		}
	}

	/*_ ----------------------------------------------------------
	 * Class Variables
	 *-----------------------------------------------------------*/
	private static final DataFlavor[] SUPPORT_FLAVORS =
	{
		CONNECTION_FLAVOR
	};

	/*_ ----------------------------------------------------------
	 * Member Variables
	 *-----------------------------------------------------------*/
	private ConnectionWrapper _con;

	/*_ ----------------------------------------------------------
	 * Constructors
	 *-----------------------------------------------------------*/
	/** constructs a new ConnectionTransferable object. */
	public ConnectionTransferable(ConnectionWrapper con)
	{
		_con = con;
	}

	/*_ ----------------------------------------------------------
	 * Getters
	 *-----------------------------------------------------------*/
	public ConnectionWrapper getConnection() {
		return _con;
	}

	/*_ ----------------------------------------------------------
	 * Public Methods
	 *-----------------------------------------------------------*/
	/** Transferable#getTransferDataFlavors() */
	public DataFlavor[] getTransferDataFlavors()
	{
		// CONNECTION_FLAVOR is static and shared, so this rename affects every instance; the name
		// shown is that of the connection whose flavors were listed last.
		CONNECTION_FLAVOR.setHumanPresentableName(_con.getObjectName());
		return SUPPORT_FLAVORS;
	}

	/** Transferable#isDataFlavorSupported(DataFlavor) */
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		// Goes through getTransferDataFlavors, so a support check also renames the shared flavor.
		DataFlavor[] flavors = getTransferDataFlavors();
		for (int i = 0; i < flavors.length; ++i) {
			if (flavors[i].equals(flavor)) return true;
		}
		return false;
	}

	/** Transferable#getTransferData(DataFlavor) */
	public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException
	{
		// The wrapper is handed over as is; DataFlavor.equals ignores the display name, so the
		// rename does not affect this comparison.
		if (flavor.equals(CONNECTION_FLAVOR)) 	return _con;
		throw new UnsupportedFlavorException(flavor);
	}
}
