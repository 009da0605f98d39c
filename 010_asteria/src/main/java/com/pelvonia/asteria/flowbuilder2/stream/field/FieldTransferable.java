package com.pelvonia.asteria.flowbuilder2.stream.field;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Fields dragged out of a field definition, within this application. The data is the definition
 * and the fields themselves, not copies, so the drop side can move them.
 */
public class FieldTransferable implements Transferable
{
	public static final DataFlavor FLAVOR = new DataFlavor(Data.class, "Fields");

	private Data _data;

	public FieldTransferable(FieldDefinition fd, Field[] fields)
	{
		_data = new Data(fd, fields);
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { FLAVOR };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return FLAVOR.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return _data;
	}

	/**
	 * The source definition and the dragged fields, in selection order.
	 */
	public static class Data
	{
		private FieldDefinition _fd;
		private Field[] _fields;

		public Data(FieldDefinition fd, Field[] fields)
		{
			_fd = fd;
			_fields = fields;
		}

		public FieldDefinition getFieldDefinition() { return _fd; }
		public Field[] getFields() { return _fields; }
	}
}
