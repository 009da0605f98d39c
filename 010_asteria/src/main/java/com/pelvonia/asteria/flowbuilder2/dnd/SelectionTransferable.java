/*
 * Base for transferring a Selection taken from a BaseHolder, offered in the subclass's flavor or
 * as indented XML text. The native flavor returns the Selection object itself. The string flavor
 * builds a ClipboardSerializer, lets the subclass install object and link serializers through
 * setupSerializer, serializes this transferable and writes the document out as text.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByString;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.w3c.dom.Document;

public abstract class SelectionTransferable implements Transferable {
	/**
	 * Both flavors use Selection as the representation class and differ in MIME subtype, so
	 * component and function selections are told apart.
	 */
	public static final DataFlavor FLOW_FLAVOR = new DataFlavor(
		"application/x-asteria-component;" + 
		"class=" + Selection.class.getName(), "ASTERIA Components");

	public static final DataFlavor MAPPER_FLAVOR = new DataFlavor(
		"application/x-asteria-function;" + 
		"class=" + Selection.class.getName(), "ASTERIA Functions");
	
	private DataFlavor _flavor;
	private BaseHolder _owner;
	private Selection _selection;
	
	public SelectionTransferable(
		DataFlavor flavor, BaseHolder owner, Selection sel) {
		_flavor = flavor;
		_owner = owner;
		_selection = sel;
	}
	
	public DataFlavor getDataFlavor() {
		return _flavor;
	}

	public BaseHolder getOwner() {
		return _owner;
	}
	
	public Selection getSelection() {
		return _selection;
	}
	
	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] ret = new DataFlavor[2];
		ret[0] = _flavor;
		ret[1] = DataFlavor.stringFlavor;
		return ret;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return _flavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) 
	throws UnsupportedFlavorException, IOException {
		if (flavor.equals(_flavor)) {
			return getSelection();
		}
		else if (flavor.equals(DataFlavor.stringFlavor)) {
			return getAsString();
		}
		throw new UnsupportedFlavorException(flavor);
	}
	
	private String getAsString() throws IOException {
		ClipboardSerializer ser = new ClipboardSerializer();
		// This must run before serialize, since the serializers it installs are needed to write
		// the selected objects and links.
		setupSerializer(ser);
		Document doc = ser.serialize(this);
		
		// The XML writer writes into an in-memory stream whose collected text becomes the returned
		// string.
		OutputStreamByString os = new OutputStreamByString();
		XMLWriter writer = new XMLWriter(os);
		writer.setIndent(true);
		writer.write(doc);
		return os.getString();
	}
	
	/**
	 * The shown implementation builds its serializers on ser.getDocument(), the same document that
	 * serialize fills.
	 */
	protected abstract void setupSerializer(ClipboardSerializer ser);
}
