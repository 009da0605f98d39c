/*
 * Presents a composite function as a leaf in the flow tree and as the editing context of that
 * function, linking its tree display, drag and drop, in-place renaming and compile status. The
 * constructor registers this object as a listener on the undo manager and on the function's name
 * property. release() unregisters both and then drops the function reference, so it must be the
 * last call made on the object. A name change repaints the node, and every added, undone or redone
 * edit resets the compile status to 0. Drops and drag-over are handed to the parent function
 * library node.
 */
package com.pelvonia.asteria.flowbuilder2.funclib;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dnd.BinderChildDragHandler;
import com.pelvonia.asteria.flowbuilder2.dnd.CompositeFunctionTransferable;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingContext;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.gui.property.inspector.PropertyEditableProvider;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoManagerEvent;
import com.pelvonia.gui.undo.UndoManagerListener;
import com.pelvonia.swing.tree.Dropable;
import com.pelvonia.swing.tree.NodeIconProvider;
import com.pelvonia.swing.tree.TreeEditable;

import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEdit;

public class FunctionContext
	extends MappingContext
	implements
		FlowTreeNode,
		NodeIconProvider,
		PropertyEditableProvider,
		Dropable,
		TreeEditable,
		DragGestureListener,
		UndoManagerListener,
		PropertyChangeListener
{
	public static final Icon FUNCTION_ICON = IconConstants.FUNCTION16;
	private CompositeFunction _function;
	/**
	 * Starts at 0 and is set back to 0 by doUndoEvent after each added, undone or redone edit; any
	 * other value comes only from setCompileStatus.
	 */
	private int _compileStatus = 0;

	public FunctionContext(CompositeFunction func)
	{
		super(func.getOwnerLib().getContext(), func);
		_function = func;
		// The undo manager may be absent, so the listener is registered only when there is one;
		// release checks for it again before unregistering.
		UndoManager um = getUndoManager();
		if (um != null)
		{
			um.addUndoManagerListener(this);
		}
		func.getNameProperty().addPropertyChangeListener(this);
	}

	@Override
	public FlowTreeNode getRelatedNode() { return this; }

	@Override
	public void release()
	{
		// The undo listener is removed before super.release() and the name listener after it, and
		// only then is _function cleared. Methods that read _function, such as toString, getParent
		// and getTitleString, throw NullPointerException after release.
		if (getUndoManager() != null)
		{
			getUndoManager().removeUndoManagerListener(this);
		}
		super.release();
		_function.getNameProperty().removePropertyChangeListener(this);
		_function = null;
	}

	public int getCompileStatus() { return _compileStatus; }
	public void setCompileStatus(int status) { _compileStatus = status; }

	public CompositeFunction getFunction() { return _function; }

	@Override
	public Context getParentContext() { return _function.getOwnerLib().getContext(); }
	
	@Override
	public PropertyEditable getPropertyEditable() { return getFunction(); }

	@Override
	public boolean isReadOnly()
	{
		// Once released, the parent context is not consulted, because getParentContext
		// dereferences _function, which release has set to null.
		if (isReleased()) return super.isReadOnly();
		// Read-only when either the owning library's context or this context is read-only.
		// FunctionLibNode.open makes the library context read-only when the file lock is not
		// obtained, and that then applies to every function in the library.
		return (getParentContext().isReadOnly() || super.isReadOnly());
	}

	@Override
	public boolean isEditable()
	{
		return (!isReadOnly());
	}

	@Override
	public String getTitleString()
	{
		// Builds "<inherited title> - <library name>", so a function in library "util" shows as,
		// for example, "calc - util".
		StringBuffer buf = new StringBuffer();
		buf
			.append(super.getTitleString())
			.append(" - ")
			.append(_function.getOwnerLib().getName())
			;
		return buf.toString();
	}

	@Override
	public FlowTreeNode getParent()
	{
		// The parent is the related node of the library context; drag and drop code casts it to
		// FunctionLibNode, so that node must be a FunctionLibNode.
		return _function.getOwnerLib().getContext().getRelatedNode();
	}

	@Override
	public Object getChild(int idx)
	{
		return null;
	}

	@Override
	public int getChildCount() { return 0; }
	
	@Override
	public int indexOf(Object obj) { return -1; }
	
	@Override
	public boolean isLeaf() { return true; }

	@Override
	public String toString()
	{
		return _function.getName();
	}

	@Override
	public Icon getLeafIcon() { return FUNCTION_ICON; }
	/**
	 * Only the leaf icon is supplied; open and closed icons stay null because the node never has
	 * children.
	 */
	@Override
	public Icon getOpenIcon() { return null; }
	@Override
	public Icon getClosedIcon() { return null; }

	@Override
	public void propertyChanged(PropertyChangeEvent e)
	{
		// The model lookup can fail when the node is not attached to a tree, in which case nothing
		// is repainted.
		FlowTreeModel model = FlowTreeModel.getModel(this);
		if (model != null)
		{
			model.nodeChanged(this);
		}
	}
	@Override
	public void propertyChanging(PropertyChangeEvent e) {}

	@Override
	public void onAddEdit(UndoableEditEvent e) { doUndoEvent(e); }
	@Override
	public void onUndo(UndoableEditEvent e) { doUndoEvent(e); }
	@Override
	public void onRedo(UndoableEditEvent e) { doUndoEvent(e); }
	@Override
	public void onReverse(UndoableEditEvent e) {}
	@Override
	public void onResetCheckPoint(UndoManagerEvent e) {}

	/**
	 * Any change recorded through the undo manager resets the previous compile result to 0;
	 * onReverse and onResetCheckPoint leave it alone.
	 */
	private void doUndoEvent(UndoableEditEvent e)
	{
		_compileStatus = 0;
	}

	@Override
	public void dragGestureRecognized(DragGestureEvent dge)
	{
		// The drag is refused only when license info exists and lacks "plan-standard", the same
		// key that FunctionLibNode.getLicense returns. With no root context or no license info,
		// the drag goes ahead.
		RootContext root = getRootContext();
		if (root != null)
		{
			LicenseInfo licenseInfo = root.getLicenseInfo();
			if (licenseInfo != null)
			{
				if (!licenseInfo.hasLicense("plan-standard"))
				{
					return;
				}
			}
		}

		dge.startDrag(
			DragSource.DefaultCopyNoDrop,
			new CompositeFunctionTransferable(getRootContext(), this),
			new BinderChildDragHandler((FunctionLibNode)getParent())
		);
	}

	@Override
	public void drop(TreePath path, DropTargetDropEvent dtde)
	{
		// Only composite function data is accepted, and it is inserted just after this node; if
		// this node is at index 2 of its library, the drop goes to index 3.
		if (dtde.isDataFlavorSupported(CompositeFunctionTransferable.COMPOSITE_FUNCTION_FLAVOR))
		{
			FunctionLibNode fln = (FunctionLibNode)getParent();
			fln.doDrop(path, dtde, fln.indexOf(this) + 1);
		}
		else
		{
			// Any other flavor is rejected and the drop is completed as failed.
			dtde.rejectDrop();
			dtde.dropComplete(false);
		}
	}

	@Override
	public void dropActionChanged(TreePath path, DropTargetDragEvent dtde)
	{
		// A change of drop action is judged exactly like a drag-over, by the parent library node.
		dragOver(path, dtde);
	}

	@Override
	public void dragOver(TreePath path, DropTargetDragEvent dtde)
	{
		FunctionLibNode fln = (FunctionLibNode)getParent();
		fln.dragOver(path, dtde);
	}

	@Override
	public void setValueByTree(Object value)
	{
		try
		{
			// Renaming in the tree goes through the name property so that it produces an undo
			// edit; a null edit records nothing. A PropertyException is swallowed, so a rejected
			// value gives the user no message.
			UndoableEdit undo = _function.getNameProperty().setValue(value);
			if (undo != null)
			{
				getUndoManager().undoableEditHappened(new UndoableEditEvent(this, undo));
			}
		}
		catch (PropertyException pex) {}
	}

	@Override
	public TreeCellEditor getCellEditor(JTree tree) { return null; }
}
