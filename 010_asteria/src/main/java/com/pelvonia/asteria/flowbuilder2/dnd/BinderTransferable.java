/*
 * Abstract wrapper that offers a binder node for drag and drop as the node itself, as
 * DocumentData, as a temporary XML file, or as XML text. Subclasses provide the DOM document
 * through getDocument. It is fetched once per request and shared by the last three flavors.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * A BinderTransferable class.
 * <p>BinderNodeをTransferableとします。
 */
public abstract class BinderTransferable extends ASTERIATransferable
{
	/*_ ----------------------------------------------------------
	 * Class Variables
	 *-----------------------------------------------------------*/
	private static final DataFlavor[] SUPPORT_FLAVORS =
	{
		BINDER_FLAVOR,
		DOCUMENT_DATA_FLAVOR,
		DataFlavor.javaFileListFlavor,
		DataFlavor.stringFlavor,
	};

	/*_ ----------------------------------------------------------
	 * Member Variables
	 *-----------------------------------------------------------*/
	/** BinderNode */
	private BinderNode _node;

	/*_ ----------------------------------------------------------
	 * Constructors
	 *-----------------------------------------------------------*/
	/** Constructs a new BinderTransferable object. */
	public BinderTransferable(RootContext root, BinderNode binder)
	{
		// SUPPORT_FLAVORS fixes the order offered to drop targets, with the binder node first.
		super(root, SUPPORT_FLAVORS);
		_node = binder;
	}

	/*_ ----------------------------------------------------------
	 * Getters/Setters
	 *-----------------------------------------------------------*/
	/** Binder Node を取得します。 */
	public BinderNode getBinderNode()
	{
		return _node;
	}

	/*_ ----------------------------------------------------------
	 * Public Methods
	 *-----------------------------------------------------------*/
	/** 転送データを取得します。 */
	public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException
	{
		// The document is fetched before the flavor is looked at, so a null document fails every
		// request with IOException, including a request for the node itself.
		org.w3c.dom.Document doc = getDocument();
		if (doc == null) {
			throw new IOException();
		}

		// Binder Node を転送しようとしているのかチェックします。
		if (flavor.equals(BINDER_FLAVOR)) {
			return _node;
		}

		// DocumentDataを転送しようとしているのかチェックします。
		if (flavor.equals(DOCUMENT_DATA_FLAVOR)) {
			return new DocumentData(this._root, _node.getFilePath(), doc);
		}

		// バインダファイルを転送しようとしているのかチェックします。
		if (flavor.equals(DataFlavor.javaFileListFlavor)) {
			// Named after the binder's file and placed in the shared temporary directory, so two
			// binders with the same file name write to the same path.
			File f = new File(
				FileTransferable.getTempDirectory(),
				_node.getFileName());
			OutputStreamByFile os = new OutputStreamByFile(f);
			try {
				XMLWriter writer = new XMLWriter(os);
				writer.setIndent(true);
				writer.write(doc);
			}
			finally {
				// Closing in finally releases the file even when writing throws.
				os.close();
			}
			// A one-element list, the form javaFileListFlavor expects.
			ArrayList ret = new ArrayList();
			ret.add(f);
			return ret;
		}

		// DOM を String に変換して転送しようとしているのかチェックします。
		if (flavor.equals(DataFlavor.stringFlavor)) {
			return DOMUtil.getAsString(doc, true);
		}

		// Reached for any flavor outside SUPPORT_FLAVORS, after the document has already been
		// produced.
		throw new UnsupportedFlavorException(flavor);
	}

	/*_ ----------------------------------------------------------
	 * Protected Methods
	 *-----------------------------------------------------------*/
	abstract protected Document getDocument()
		throws IOException;
}
