/*
 * Base for the drag-and-drop and clipboard payloads of this package. It defines the shared
 * DataFlavor constants, one custom MIME type per kind of object, and keeps the root context along
 * with the fixed flavor array a subclass passes in. Subclasses supply getTransferData for the
 * flavors they listed. The flavor listing and the support test here work purely from that array.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

/**
 * A ASTERIATransferable class.
 */
public abstract class ASTERIATransferable implements Transferable
{
	/*_ ----------------------------------------------------------
	 * Class Fields (static variables)
	 *-----------------------------------------------------------*/
	public static final DataFlavor BINDER_FLAVOR;
	/**
	 * Each flavor names its representation class in the MIME "class" parameter; loading goes
	 * through this class's loader so those application classes can be found.
	 */
	public static final DataFlavor FLOW_FLAVOR;
	public static final DataFlavor COMPOSITE_FUNCTION_FLAVOR;
	public static final DataFlavor EXVAR_FLAVOR;
	public static final DataFlavor DOCUMENT_DATA_FLAVOR;
	public static final DataFlavor ASPECT_FLAVOR;

	static {
		ClassLoader cl = ASTERIATransferable.class.getClassLoader();
		try {
			BINDER_FLAVOR = new DataFlavor(
				"application/x-asteria-binder; class=" + BinderNode.class.getName(),
				"ASTERIA Binder", cl);
			FLOW_FLAVOR = new DataFlavor(
				"application/x-asteria-flow; class=" + Flow.class.getName(),
				"ASTERIA Flow", cl);
			COMPOSITE_FUNCTION_FLAVOR = new DataFlavor(
				"application/x-asteria-function; class=" + CompositeFunction.class.getName(),
				"ASTERIA Function", cl);
			EXVAR_FLAVOR = new DataFlavor(
				"application/x-asteria-exvar; class=" + ExternalVariables.class.getName(),
				"ASTERIA ExternalVariables", cl);
			ASPECT_FLAVOR = new DataFlavor(
				"application/x-asteria-definition; class=" + Xsf.class.getName(),
				"ASTERIA DefinitionSet", cl);
			DOCUMENT_DATA_FLAVOR = new DataFlavor(
				"application/x-asteria-document-data; class=" + DocumentData.class.getName(),
				"ASTERIA DocumentData", cl);
		}
		catch (ClassNotFoundException e) {
			// A missing class aborts static initialization, so this class cannot be initialized
			// rather than running with null flavors.
			throw new IllegalStateException();
		}
	}

	/*_ ----------------------------------------------------------
	 * Member Fields (instance variables)
	 *-----------------------------------------------------------*/
	/** root context. */
	protected RootContext _root;

	/** フレーバーの配列 */
	private DataFlavor[] _supportFlavors;

	/*_ ----------------------------------------------------------
	 * Constructors
	 *-----------------------------------------------------------*/
	/** Constructs a new ASTERIATransferable object. */
	public ASTERIATransferable(RootContext root, DataFlavor[] supportFlavors)
	{
		// The flavor array is held as passed, not copied, and getTransferDataFlavors hands out
		// that same array.
		_root = root;
		_supportFlavors = supportFlavors;
	}

	/*_ ----------------------------------------------------------
	 * Getters/Setters
	 *-----------------------------------------------------------*/
	/** RootContext を取得します。 */
	public RootContext getRootContext()
	{
		return _root;
	}

	/*_ ----------------------------------------------------------
	 * Public Methods
	 *-----------------------------------------------------------*/

	/** このTransferableがサポートするDataFlavorの配列を返します。 */
	public DataFlavor[] getTransferDataFlavors()
	{
		return _supportFlavors;
	}

	/** 指定されたFlavorがサポートされている場合にtrueを返します。 */
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		// DataFlavor.equals compares MIME type and representation class, so a flavor built
		// separately from the same MIME string also matches.
		for (int i = 0; i < _supportFlavors.length; ++i) {
			if (_supportFlavors[i].equals(flavor)) return true;
		}
		return false;
	}
}
