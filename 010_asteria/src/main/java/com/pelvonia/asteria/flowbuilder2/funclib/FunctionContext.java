/*
 * Wraps one CompositeFunction as a mapping context that is also a leaf node in the flow tree,
 * supplying its icon, label, property target, rename handling and drag-and-drop behaviour. The
 * constructor registers this object with the undo manager and with the function's name property,
 * and release removes both registrations and then clears the function reference. Every added,
 * undone or redone edit resets the compile status to 0, which FunctionLibContext.isCompiled reads
 * for the whole library. Drops and drag-over are handed to the parent FunctionLibNode, so the
 * library decides where dragged functions land.
 */
package com.pelvonia.asteria.flowbuilder2.funclib;

import com.pelvonia.asteria.flowbuilder2.context.Context;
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

public class FunctionContext extends MappingContext implements FlowTreeNode, 
	NodeIconProvider, PropertyEditableProvider,
	Dropable, TreeEditable, DragGestureListener, 
	UndoManagerListener, PropertyChangeListener {

	public static final Icon FUNCTION_ICON = 
		IconConstants.FUNCTION16;
	
	private CompositeFunction _function;
	/**
	 * Only 0 has meaning in the shown code: FunctionLibContext.isCompiled treats any non-zero
	 * value as compiled, and doUndoEvent puts it back to 0.
	 */
	private int _compileStatus = 0;	//not yet
	
	public FunctionContext(CompositeFunction func) {
		// The parent context comes from the function's owning library, so func must already have
		// an owner lib when this runs.
		super(func.getOwnerLib().getContext(), func);
		_function = func;
		UndoManager um = getUndoManager();
		// With no undo manager this context gets no edit events, and its compile status is then
		// only changed through setCompileStatus.
		if (um != null) {
			um.addUndoManagerListener(this);	
		}
		func.getNameProperty().addPropertyChangeListener(this);
	}

	public FlowTreeNode getRelatedNode() {
		return this;
	}
	
	public void release() {
		if (getUndoManager() != null) {
			getUndoManager().removeUndoManagerListener(this);
		}
		super.release();
		_function.getNameProperty().removePropertyChangeListener(this);
		// Cleared last because the listener removal just above still reads _function; after this,
		// toString, getTitleString and getParent can no longer be used.
		_function = null;
	}
	
	public int getCompileStatus() {
		return _compileStatus;
	}
	
	public void setCompileStatus(int status) {
		_compileStatus = status;
	}
	
	public CompositeFunction getFunction() {
		return _function;
	}

	public Context getParentContext() {
		return getFunction().getOwnerLib().getContext();
	}

	public PropertyEditable getPropertyEditable() {
		return getFunction();
	}

	public boolean isReadOnly() {
		// A released context skips getParentContext, which would go through the now null
		// _function.
		if (isReleased()) {
			return super.isReadOnly();
		} else {
			return getParentContext().isReadOnly() || super.isReadOnly();
		}
	}
	
	public boolean isEditable() {
		return !isReadOnly();
	}
	
	public String getTitleString() {
		// Produces the inherited title, then " - ", then the library name, for example "Calc -
		// MathLib".
		StringBuffer buf = new StringBuffer();
		buf.append(super.getTitleString()).append(" - ");
		buf.append(_function.getOwnerLib().getName());
		return buf.toString();
	}
	

	public FlowTreeNode getParent() {
		// The drag and drop methods below cast this result to FunctionLibNode.
		return _function.getOwnerLib().getContext().getRelatedNode();
	}
	
	public Object getChild(int idx) {
		return null;
	}
	
	public int getChildCount() {
		return 0;
	}
	
	public int indexOf(Object o) {
		return -1;
	}
	
	public boolean isLeaf() {
		return true;
	}
	


	public String toString() {
		return _function.getName();
	}

	public Icon getLeafIcon() {
		return FUNCTION_ICON;
	}
	public Icon getOpenIcon() {
		return null;
	}
	public Icon getClosedIcon() {
		return null;
	}

	/**
	 * Fired by the function's name property, so a rename refreshes this node's label, which
	 * toString takes from the function name; nothing happens when the node is not in a tree model.
	 */
	public void propertyChanged(PropertyChangeEvent e) {
		FlowTreeModel model = FlowTreeModel.getModel(this);
		if (model != null) {
			model.nodeChanged(this);
		}
	}
	
	public void propertyChanging(PropertyChangeEvent event) {
		//No Action
	}


	public void onAddEdit(UndoableEditEvent e) {
		doUndoEvent(e);
	}
	public void onUndo(UndoableEditEvent e) {
		doUndoEvent(e);
	}
	public void onRedo(UndoableEditEvent e) {
		doUndoEvent(e);
	}
	public void onReverse(UndoableEditEvent e) {
		//No Action
	}
	public void onResetCheckPoint(UndoManagerEvent e) {
		//No Action
	}
	
	private void doUndoEvent(UndoableEditEvent e) {
		//Invalidates compiled cache
		_compileStatus = 0;
	}
	
	
	public void dragGestureRecognized(DragGestureEvent dge) {
		// The transferable carries the root context and this function context, and the parent
		// library node handles the drag side.
		dge.startDrag(
			DragSource.DefaultCopyNoDrop,
			new CompositeFunctionTransferable(getRootContext(), this),
			new BinderChildDragHandler((FunctionLibNode) getParent()));
	}


	public void drop(TreePath path, DropTargetDropEvent dtde) {
		if (dtde.isDataFlavorSupported(
			CompositeFunctionTransferable.COMPOSITE_FUNCTION_FLAVOR)) {
			FunctionLibNode fln = (FunctionLibNode) getParent();
			// Dropped functions go right after this one: if this node is at index 2 of its
			// library, the drop is inserted at 3; any other data flavor is rejected and completed
			// as failed.
			fln.doDrop(path, dtde, fln.indexOf(this) + 1);
		} else {
			dtde.rejectDrop();
			dtde.dropComplete(false);
		} 		
	}
	
	public void dropActionChanged(TreePath path, DropTargetDragEvent dtde) {
		dragOver(path, dtde);
	}

	public void dragOver(TreePath path, DropTargetDragEvent dtde) {
		FunctionLibNode fln = (FunctionLibNode) getParent();
		fln.dragOver(path, dtde);
	}
	public void setValueByTree(Object o) {
		try {
			// Tree renames go through the name property so its checks apply; a rejected name
			// raises PropertyException and the old name stays without a message, while a returned
			// edit is passed to the undo manager.
			UndoableEdit undo = _function.getNameProperty().setValue(o);
			if (undo != null) {
				getUndoManager().undoableEditHappened(
						new UndoableEditEvent(this, undo));			
			}			
		} catch (PropertyException e) {
			//No Action
		}
	}
	
	public TreeCellEditor getCellEditor(JTree tree) {
		return null;
	}

}
