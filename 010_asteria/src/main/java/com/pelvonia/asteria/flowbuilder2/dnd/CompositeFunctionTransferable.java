/*
 * Offers a composite function for drag and drop as the function object, as DocumentData, or as XML
 * text. The function itself is returned without serialization. For the other flavors it is
 * serialized into a fresh DOM document under a placeholder root, and a released function context
 * gives IOException instead.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunctionSerializer;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionContext;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A CompositeFunctionTransferable class.
 */
public class CompositeFunctionTransferable extends ASTERIATransferable
{
	/*_ ----------------------------------------------------------
	 * Class Variables
	 *-----------------------------------------------------------*/
	private static final DataFlavor[] SUPPORT_FLAVORS =
	{
		COMPOSITE_FUNCTION_FLAVOR,
		DOCUMENT_DATA_FLAVOR,
		DataFlavor.stringFlavor,
	};

	/*_ ----------------------------------------------------------
	 * Member Variables
	 *-----------------------------------------------------------*/
	/** FunctionContext */
	private FunctionContext _node;

	/*_ ----------------------------------------------------------
	 * Constructors
	 *-----------------------------------------------------------*/
	/** Constructs a new CompositeFunctionTransferable object. */
	public CompositeFunctionTransferable(RootContext root, FunctionContext func)
	{
		super(root, SUPPORT_FLAVORS);
		_node = func;
	}

	/*_ ----------------------------------------------------------
	 * Getters/Setters
	 *-----------------------------------------------------------*/
	/** Function Context を取得します。 */
	public FunctionContext getFunctionContext()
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
		// Answered before any serialization, so this flavor is served even after the context is
		// released.
		if (flavor.equals(COMPOSITE_FUNCTION_FLAVOR)) return _node.getFunction();

		// 転送する Element を取得します。
		org.w3c.dom.Element el = getElement();
		if (el == null) {
			throw new IOException();
		}

		// DocumentDataを転送しようとしているのかチェックします。
		if (flavor.equals(DOCUMENT_DATA_FLAVOR)) {
			// Passes the whole owner document, placeholder root included, with the file path of
			// the parent function library; the parent must be a FunctionLibNode for the cast to
			// succeed.
			return new DocumentData(this._root, ((FunctionLibNode)_node.getParent()).getFilePath(), el.getOwnerDocument());
		}

		// DOM を String に変換して転送しようとしているのかチェックします。
		if (flavor.equals(DataFlavor.stringFlavor)) {
			// Only the function element is rendered, not the placeholder root.
			return DOMUtil.getAsString(el, true);
		}

		throw new UnsupportedFlavorException(flavor);
	}

	/*_ ----------------------------------------------------------
	 * Private Methods
	 *-----------------------------------------------------------*/
	/** DnD で転送する Element を取得します。 */
	private Element getElement()
	{
		// A released context yields null, which the caller turns into IOException.
		if (_node.isReleased()) {
			return null;
		}

		// A new document on each call; the function element is attached under a "fe:Dummy" root so
		// the document has a document element and the function element has a parent.
		Document doc = DOMUtil.newInstance().createDocument();
		Element root = doc.createElementNS(
			"http://www.pelvonia.com/asteria/flowengine",
			"fe:Dummy");
		doc.appendChild(root);
		Element ret = new CompositeFunctionSerializer(doc).serialize(_node.getFunction());
		root.appendChild(ret);
		return ret;
	}
}
