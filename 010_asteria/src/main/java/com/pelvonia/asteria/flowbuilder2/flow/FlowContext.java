/*
 * Editing-side companion of a Flow, created by Flow.createContext. It serves as a leaf node under
 * the project node in the tree, supplies the flow panel and the title string, and tracks whether
 * anything was modified. A change counts whether it is recorded by its own undo manager, set
 * through the exvar flag, or made in the mapping contexts attached to components. It listens to
 * the flow's Name and HttpExecute properties and to its undo manager, and release() drops those
 * registrations.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.context.AbstractContext;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dnd.BinderChildDragHandler;
import com.pelvonia.asteria.flowbuilder2.dnd.FlowTransferable;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingContext;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.gui.property.inspector.PropertyEditableProvider;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEdit;

public class FlowContext extends AbstractContext
                             implements FlowTreeNode,
                             NodeIconProvider, PropertyChangeListener,
                             UndoManagerListener, PropertyEditableProvider,
                             Dropable, TreeEditable, DragGestureListener {

	public static final Icon FLOW_ICON= IconConstants.FLOW16;

    private Flow _flow;
    private FlowPanel _panel = null;

    /**
     * Reset to 0 by any add, undo or redo reported by the undo manager. Other values are only
     * stored by setCompileStatus.
     */
    private int _compileStatus = 0;

    /**
     * Set from outside through setExvarModified. It counts toward isModified until resetModified
     * clears it.
     */
    private boolean _bExvarModified = false;

    /**
     * The parent context is the owner project's context, so the flow must already have its owner
     * project set.
     */
    public FlowContext(RootContext root, Flow flow) {
        super(root, flow.getOwnerProject().getContext());
        _flow = flow;
        _flow.getNameProperty().addPropertyChangeListener(this);
        getUndoManager().addUndoManagerListener(this);
        
        // The HttpExecute property may be absent, in which case no listener is attached. release()
        // applies the same null check.
        Property httpExecuteProp = flow.getProperty("HttpExecute");
        if (httpExecuteProp != null)
            httpExecuteProp.addPropertyChangeListener(this);
    }

    public FlowTreeNode getRelatedNode() {
        return this;
    }

    /**
     * _flow is still used after super.release() to unregister the property listeners. It is
     * therefore cleared last.
     */
    public void release() {
        getUndoManager().removeUndoManagerListener(this);
        super.release();
        _panel = null;
        Property httpExecuteProp = _flow.getProperty("HttpExecute");
        if (httpExecuteProp != null)
        	httpExecuteProp.removePropertyChangeListener(this);
        _flow.getNameProperty().removePropertyChangeListener(this);
        _flow = null;
    }

    public boolean isModified() {
        if (super.isModified())
            return true;

        if (_bExvarModified)
        	return true;
        
        // Each child context is cast to MappingContext. getChildContexts returns only contexts
        // that a component's Mappings attribute actually holds.
        List list = getChildContexts();
        for (int i = 0; i < list.size(); ++i) {
            MappingContext context = (MappingContext)list.get(i);
            if (context.isModified())
                return true;
        }
        return false;
    }

    public void resetModified() {
        super.resetModified();
        _bExvarModified =false;
        List list = getChildContexts();
        for (int i = 0; i < list.size(); ++i) {
            MappingContext context = (MappingContext)list.get(i);
            context.resetModified();
        }
    }

    public int getCompileStatus() {
        return _compileStatus;
    }

    public void setCompileStatus(int status) {
        _compileStatus = status;
    }

    public Flow getFlow() {
        return _flow;
    }

    /**
     * Builds a new list on each call from the components' Mappings attributes. Mappings without a
     * context are left out, so unopened mappings neither count as modified nor get reset.
     */
    public List getChildContexts() {
        List ret = new ArrayList();
        Iterator it = _flow.objects();
        while (it.hasNext()) {
            Component c = (Component)it.next();
            Mappings map = (Mappings)c.getAttribute(Mappings.KEY);
            if (map != null && map.hasContext())
                ret.add(map.getContext());
        }
        return ret;
    }

    public PropertyEditable getPropertyEditable() {
        return getFlow();
    }

    /**
     * Once released, the parent is no longer consulted and only this context's own flag is used.
     */
    public boolean isReadOnly() {
        if (isReleased())
            return super.isReadOnly();
        else
            return getParentContext().isReadOnly() || super.isReadOnly();
    }

    public boolean isEditable() {
        return ! isReadOnly();
    }

    /**
     * Creates the panel on first use and keeps it until release(). hasFrameContent reports whether
     * that has happened without creating one.
     */
    public FrameContent getFrameContent() {
        if (_panel == null)
            _panel = new FlowPanel(_flow);
        return _panel;
    }

    public boolean hasFrameContent() {
        return _panel != null;
    }

    /**
     * The tree parent is resolved through the owner project each time, not stored.
     */
    public FlowTreeNode getParent() {
        return _flow.getOwnerProject().getContext().getRelatedNode();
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
        return _flow.getName();
    }

    public Icon getLeafIcon() {
        return FLOW_ICON;
    }

    public Icon getOpenIcon() {
        return null;
    }

    public Icon getClosedIcon() {
        return null;
    }

    /**
     * A rename refreshes this node in the tree model, if one is found. When HttpExecute becomes
     * true under a ServerHomeNode root, a hint is shown if the project path is not an HTTP
     * directory.
     */
    public void propertyChanged(PropertyChangeEvent event) {
        String propName = event.getProperty().getName();
        if (propName.equals("Name")) {
            FlowTreeModel model = FlowTreeModel.getModel(this);
            if (model != null)
                model.nodeChanged(this);
        } else if (propName.equals("HttpExecute") && Boolean.TRUE.equals(event.getNewValue())) {
            if (getRootContext() instanceof ServerHomeNode) {
                ServerHomeNode shn = (ServerHomeNode) getRootContext();
                if (!shn.isHttpDirectory(_flow.getOwnerProject().getFilePath())) {
                    Application.getInstance().getHintManager().showHint("httpExecute");
                }
            }
        }
    }

    public void propertyChanging(PropertyChangeEvent event) {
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
        // do nothing.
    }

    public void onResetCheckPoint(UndoManagerEvent e) {
        // Do nothing.
    }

    /**
     * Any edit, undo or redo clears the compile status, so an earlier result is not kept after the
     * flow changes.
     */
    private void doUndoEvent(UndoableEditEvent e) {
        _compileStatus = 0;
    }

    public void dragGestureRecognized(DragGestureEvent dge) {
        dge.startDrag(DragSource.DefaultCopyNoDrop,
                      new FlowTransferable(getRootContext(), this),
                      new BinderChildDragHandler((ProjectNode)getParent()));
    }

    /**
     * Flow drops are handed to the parent project node at the index just after this flow. Anything
     * else is rejected and completed as failed.
     */
    public void drop(TreePath path, DropTargetDropEvent dtde) {
        if (dtde.isDataFlavorSupported(FlowTransferable.FLOW_FLAVOR)) {
            ProjectNode pn = (ProjectNode)getParent();
            pn.doDrop(path, dtde, pn.indexOf(this) + 1);
        } else {
            dtde.rejectDrop();
            dtde.dropComplete(false);
        }
    }

    public void dropActionChanged(TreePath path, DropTargetDragEvent dtde) {
        dragOver(path, dtde);
    }

    public void dragOver(TreePath path, DropTargetDragEvent dtde) {
        ProjectNode pn = (ProjectNode)getParent();
        pn.dragOver(path, dtde);
    }

    /**
     * Renames through the name property and records the returned edit for undo. A
     * PropertyException is swallowed, so a rejected name records nothing.
     */
    public void setValueByTree(Object o) {
        try {
            UndoableEdit undo = _flow.getNameProperty().setValue(o);
            if (undo != null)
                getUndoManager().undoableEditHappened(new UndoableEditEvent(this, undo));
        } catch (PropertyException e) {}
    }

    public TreeCellEditor getCellEditor(JTree tree) {
        return null;
    }

	/**
	 * Builds the window title as "flow - project".
	 */
	public String getTitleString() {
		StringBuffer buf= new StringBuffer();
		buf.append(_flow.getName())
		   .append(" - ")
		   .append(_flow.getOwnerProject().getName());
		return buf.toString();
	}

    public boolean isExvarModified() {
        return _bExvarModified;
    }

    public void setExvarModified(boolean b) {
        _bExvarModified=b;
    }


}
