/*
 * Wraps an aspect node, whose content is an Xsf, for drag and drop. Requests for the node itself
 * or for a file reference are answered directly. For the remaining flavors the Xsf is turned into
 * a DOM document, which is then handed over as DocumentData, written to a temporary file, or
 * rendered as a string.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.aspect.AspectNode;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jdom2.JDOMException;
import org.jdom2.output.DOMOutputter;
import org.w3c.dom.Document;

/**
 * A AspectTransferable class.
 */
public class AspectTransferable extends ASTERIATransferable
{
	/*_ ----------------------------------------------------------
	 * Class Variables
	 *-----------------------------------------------------------*/
	private static final DataFlavor[] SUPPORT_FLAVORS =
	{
		ASPECT_FLAVOR,
		FileTransferable.FILE_FLAVOR,
		DOCUMENT_DATA_FLAVOR,
		DataFlavor.javaFileListFlavor,
		DataFlavor.stringFlavor,
	};

	/*_ ----------------------------------------------------------
	 * Member Variables
	 *-----------------------------------------------------------*/
	private AspectNode node;

	/*_ ----------------------------------------------------------
	 * Constructors
	 *-----------------------------------------------------------*/
	/** Constructs a new AspectTransferable object. */
	public AspectTransferable(RootContext root, AspectNode node)
	{
		// The order of SUPPORT_FLAVORS is the preference offered to drop targets, with the node
		// itself first.
		super(root, SUPPORT_FLAVORS);
		this.node = node;
	}

	/*_ ----------------------------------------------------------
	 * Getters/Setters
	 *-----------------------------------------------------------*/
	/** Aspect Node を取得します。 */
	public AspectNode getAspectNode()
	{
		return node;
	}

	/*_ ----------------------------------------------------------
	 * Public Methods
	 *-----------------------------------------------------------*/

	/** 転送データを取得します。 */
	public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException
	{
		// Aspect Node を転送しようとしているのかチェックします。
		if (flavor.equals(ASPECT_FLAVOR)) {
			return this.node;
		}

		// ファイル参照を転送しようとしているのかチェックします。
		if (flavor.equals(FileTransferable.FILE_FLAVOR)) {
			// The reference names the node's single file and is rooted in the node's root context,
			// which must be a HomeNode for the cast to succeed.
			FileInfo[] files = new FileInfo[] {
					this.node.getFileInfo()
			};
			return new FileTransferable.Data(
				(HomeNode)this.node.getRootContext(), files);
		}

		// Built only after the two direct flavors are ruled out; any other flavor, even an
		// unsupported one, loads and converts the Xsf before the final exception.
		Document doc = getXsfDocument();

		// DocumentDataを転送しようとしているのかチェックします。
		if (flavor.equals(DOCUMENT_DATA_FLAVOR)) {
			return new DocumentData(this._root, this.node.getFilePath(), doc);
		}

		// 定義ファイルを転送しようとしているのかチェックします。
		if (flavor.equals(DataFlavor.javaFileListFlavor)) {
			// The file is named after the node and placed in the shared temporary directory, so
			// two nodes with the same file name use the same path.
			File f = new File(
				FileTransferable.getTempDirectory(),
				node.getFileName());
			OutputStreamByFile os = new OutputStreamByFile(f);
			try {
				XMLWriter writer = new XMLWriter(os);
				writer.setIndent(true);
				writer.write(doc);
			}
			finally {
				// Closing in finally releases the file even when writing fails; the exception
				// still reaches the caller.
				os.close();
			}
			// A list holding the one written file, the form javaFileListFlavor expects.
			ArrayList ret = new ArrayList();
			ret.add(f);
			return ret;
		}

		// DOM を String に変換して転送しようとしているのかチェックします。
		if (flavor.equals(DataFlavor.stringFlavor)) {
			return DOMUtil.getAsString(doc, true);
		}

		throw new UnsupportedFlavorException(flavor);
	}

	/** Xsf の Document を取得します。 */
	private org.w3c.dom.Document getXsfDocument()
		throws IOException
	{
		// Xsfを取得
		Xsf xsf = null;
		// An opened node supplies the Xsf it already holds in memory; a closed one loads it.
		if (this.node.isOpened()) {
			xsf = this.node.getXsf();
		} else {
			xsf = this.node.loadXsf();
		}

		// Documentを作成する
		try {
			DOMOutputter out = new DOMOutputter();
			// The Xsf becomes the root of a new JDOM document, which is converted to W3C DOM; a
			// conversion failure is rethrown as IOException so callers see only that type.
			return out.output(new org.jdom2.Document(xsf));
		}
		catch (JDOMException e) {
			throw new IOException(e);
		}
	}
}
