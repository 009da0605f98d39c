/*
 * Represents a binder file as a tree node that stays closed until setBinder attaches a Binder.
 * While it is open, the node shows that binder's children as its tree children, through their
 * contexts. It also supplies the binder's context and property editor, lets the user edit the name
 * in the tree, and fires model insert and remove events whenever the attached binder changes.
 * Drags go through dragOver and drop into doDrop, where getDropAction chooses between reordering,
 * copying, and pasting a copy and then removing the source. Each resulting edit is recorded on a
 * binder's undo manager. Subclasses supply the transferable, the accepted flavor and the paste
 * action.
 */
package com.pelvonia.asteria.flowbuilder2.binder;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextProvider;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dnd.ASTERIATransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.DocumentData;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.menu.edit.TreeDnDAction;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.gui.property.inspector.PropertyEditableProvider;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.swing.tree.Dropable;
import com.pelvonia.swing.tree.NodeIconEditor;
import com.pelvonia.swing.tree.TreeEditable;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public abstract class BinderNode extends FileNode implements ContextProvider, Dropable, TreeEditable, PropertyEditableProvider, DragGestureListener
{
    /**
     * These are internal results of getDropAction, and doDrop switches on them. DROP_NONE falls to
     * the default branch, which rejects the drop.
     */
    private static final int DROP_MOVE       = 1;
    private static final int DROP_COPY       = 2;
    private static final int DROP_COPY_DELETE= 3;
    private static final int DROP_NONE       = 4;

    /**
     * Holds the name while no binder is attached. getBinderName prefers the live binder's name,
     * and canClose copies that name back here so it survives the binder being detached.
     */
    private String _binderName = null;
    private Binder _binder = null;
    private FileInfo _fileInfo = null;
    private String   _lastActiveChildName = null;

    protected BinderNode(String name, FileInfo info, Icon openIcon, Icon closeIcon)
    {
        super(info, openIcon, closeIcon);
        _binderName = name;
        _fileInfo = info;
    }

    protected BinderNode(String name, String filepath, Icon openIcon, Icon closeIcon)
    {
        super(filepath, openIcon, closeIcon);
        _binderName = name;
    }

    public String getBinderName() { return (_binder != null ? _binder.getName() : _binderName); }
    public FileInfo getFileInfo() { return _fileInfo; }
    public void setFileInfo(FileInfo info)
    {
        // Fires nodeChanged only when the reference really differs, so the label from toString,
        // which shows the committed revision, is repainted.
        if (_fileInfo != info)
        {
            _fileInfo = info;
            FlowTreeModel model = getModel();
            if (model != null) model.nodeChanged(this);
        }
    }

    public String getLastActiveChildName() { return _lastActiveChildName; }
    public void   setLastActiveChildName(String s) { _lastActiveChildName = s; }

    public Binder getBinder() { return _binder; }
    public void setBinder(Binder binder)
    {
        if (_binder == binder) return;
        FlowTreeModel model = getRootContext().getTreeModel();
        // Detaches the old binder's context from this node and reports all of its children as
        // removed.
        if (_binder != null)
        {
            _binder.getBinderContext().setRelatedNode(null);
            if (model != null)
            {
                int[] indices = new int[_binder.getChildCount()];
                Object[] children = new Object[_binder.getChildCount()];
                for (int i = 0; i < _binder.getChildCount(); i++)
                {
                    indices[i] = i;
                    children[i] = _binder.getChild(i).getContext();
                }
                // The binder is cleared before the removal event so that the model, if it queries
                // getChildCount, already sees zero children. The child contexts were collected
                // above for the event.
                _binder = null;
                model.nodesWereRemoved(this, indices, children);
            }
        }
        _binder = binder;
        if (_binder != null)
        {
            // Links the new binder's context back to this node and reports every child index from
            // 0 to n-1 as inserted.
            _binder.getBinderContext().setRelatedNode(this);
            if (model != null)
            {
                int[] indices = new int[_binder.getChildCount()];
                for (int i = 0; i < _binder.getChildCount(); i++)
                    indices[i] = i;
                model.nodesWereInserted(this, indices);
            }
        }
    }

    public boolean isOpened() { return _binder != null; }

    /**
     * Formats the label as name[file] - revision. For example, name "Orders", file "a.xml" and
     * committedRevision "7" give "Orders[a.xml] - 7". Without a name only the file name shows, and
     * the revision part is dropped when there is no FileInfo or no such property.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        String name = getBinderName();
        if (name != null) buf.append(name).append('[');
        buf.append(getFileName());
        if (name != null) buf.append(']');
        if (_fileInfo != null)
        {
            String revision = _fileInfo.getProperty("committedRevision");
            if (revision != null)
                buf.append(" - ").append(revision);
        }
        return buf.toString();
    }

    public PropertyEditable getPropertyEditable()
    {
        return _binder;
    }

    public Context getContext()
    {
        return _binder != null ? _binder.getBinderContext() : null;
    }

    /**
     * Tree children are the contexts of the binder's children, not the child objects themselves,
     * and a closed node has none.
     */
    public Object getChild(int idx)
    {
        return _binder != null ? _binder.getChild(idx).getContext() : null;
    }

    public int getChildCount()
    {
        return _binder != null ? _binder.getChildCount() : 0;
    }

    /**
     * Compares by identity against each child's context, which matches what getChild returns.
     * Returns -1 when the node is closed or no context matches.
     */
    public int indexOf(Object o)
    {
        if (_binder == null) return -1;
        for (int i = 0; i < _binder.getChildCount(); i++)
        {
            if (_binder.getChild(i).getContext() == o)
                     return i;
        }
        return -1;
    }

    public boolean isLeaf()
    {
        // A closed node always reports itself as a leaf.
        return _binder != null ? _binder.getChildCount() == 0 : true;
    }

    public boolean canSave()
    {
        if (_binder == null) return false;
        BinderContext bc = _binder.getBinderContext();
        return !bc.isReadOnly();
    }

    /**
     * Returns false only when the user cancels or the save fails. A closed binder, an unmodified
     * one, a read-only one, or a call with bConfirm false closes without any prompt.
     */
    public boolean canClose(boolean bConfirm)
    {
        if (_binder == null) return true;
        BinderContext bc = _binder.getBinderContext();
        if (bc.isModified() && bConfirm && canSave())
        {
            String msg = BuilderInfo.getInstance().getFormatString(1009, getLabel(), _binder.getName());
            int ret = MessageDialog.showConfirm(msg, JOptionPane.YES_NO_CANCEL_OPTION);
            switch (ret)
            {
                case JOptionPane.YES_OPTION:
                    // A failed save shows the error and keeps the binder open.
                    try { save(); }
                    catch (IOException e) { MessageDialog.showError(e); return false; }
                    break;
                case JOptionPane.NO_OPTION:
                    // Discards the changes by reverting the pending modifications and then
                    // clearing the modified flag.
                    bc.cancelModified();
                    bc.resetModified();
                    break;
                default:
                    return false;
            }
        }
        // Keeps the current binder name so that getBinderName still returns it once the binder is
        // detached.
        _binderName = _binder.getName();
        return true;
    }

    public void dragGestureRecognized(DragGestureEvent dge)
    {
        // An open binder cannot be dragged, so a warning is shown instead of starting the drag.
        if (isOpened())
        {
            MessageDialog.showWarning(2293);
            return;
        }
        getRootContext().startDrag(dge, this);
    }

    public abstract Transferable getTransferable();

    protected abstract DataFlavor getAcceptFlavor();

    protected abstract TreeDnDAction.PasteBinderChildAction getPasteBinderChildAction(int idx);

    /**
     * Accepts only when the node is open, writable and offered the subclass flavor. Dropping onto
     * the node itself inserts at index 0.
     */
    public void drop(TreePath path, DropTargetDropEvent dtde)
    {
        if (isOpened() && !getContext().isReadOnly() && dtde.isDataFlavorSupported(getAcceptFlavor()))
             doDrop(path, dtde, 0);
        else
        {
            dtde.rejectDrop();
            dtde.dropComplete(false);
        }
    }

    public void dropActionChanged(TreePath path, DropTargetDragEvent dtde)
    {
        dragOver(path, dtde);
    }

    public void dragOver(TreePath path, DropTargetDragEvent dtde)
    {
        if (isOpened() && !getContext().isReadOnly() && dtde.isDataFlavorSupported(getAcceptFlavor()))
            dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        else
            dtde.rejectDrag();
    }

    public void doDrop(TreePath path, DropTargetDropEvent dtde, int idx)
    {
        // The same checks as drop are repeated because doDrop is public and takes its own index.
        if (!isOpened() || getContext().isReadOnly())
        {
            dtde.rejectDrop();
            dtde.dropComplete(false);
            return;
        }
        // Stays false unless the paste or move completes. The finally block reports it through
        // dropComplete on every path.
        boolean bSuccess = false;
        try
        {
            // The dragged child, whose context locates its parent and its source binder.
            BaseHolder child = (BaseHolder) dtde.getTransferable().getTransferData(getAcceptFlavor());
            int action = getDropAction((FlowTreeNode) child.getContext(), dtde.getDropAction(), idx);
             switch (action)
             {
                case DROP_COPY:
                case DROP_COPY_DELETE:
                    TreeDnDAction.PasteBinderChildAction pasteAction = getPasteBinderChildAction(idx);
                    // The paste reads the document-data flavor from the same transferable, not the
                    // accepted flavor.
                    bSuccess = pasteAction.actionPerformed((DocumentData) dtde.getTransferable().getTransferData(ASTERIATransferable.DOCUMENT_DATA_FLAVOR));
                    // Copy-delete comes from another binder. Once the copy is pasted here, the
                    // source child is removed from its own binder, and that edit goes on the
                    // source binder's undo manager.
                    if (bSuccess && action == DROP_COPY_DELETE)
                    {
                        // remove the source child from the binder it came from
                        Binder binder = ContextUtil.getBinderContext(child.getContext()).getBinder();
                        UndoManager um = binder.getBinderContext().getUndoManager();
                        UndoableEdit removeEdit = binder.removeChild(child);
                        if (um != null)
                            um.undoableEditHappened(new UndoableEditEvent(this, removeEdit));
                    }
                    dtde.acceptDrop(dtde.getDropAction());
                    break;
                case DROP_MOVE:
                    Binder binder = getBinder();
                    int oldIdx = binder.indexOfChild(child);
                    // Removing the child first shifts every later index down by one. For example,
                    // moving the child at 1 to target 4 reinserts it at 3, which is where the drop
                    // line was.
                    if (idx > oldIdx) idx--;

                    // Remove and insert are grouped so that a single undo restores the original
                    // order.
                    CompoundEdit ce = new CompoundEdit();
                    ce.addEdit(binder.removeChild(child));
                    ce.addEdit(binder.insertChild(child, idx));
                    ce.end();

                    UndoManager um = getContext().getUndoManager(); // binder context
                    if (um != null)
                        um.undoableEditHappened(new UndoableEditEvent(this, ce));
                    dtde.acceptDrop(dtde.getDropAction());
                    bSuccess = true;
                    break;
                // DROP_NONE is the case where the child would land where it already is.
                default:
                    dtde.rejectDrop();
            }
        }
        catch (IOException e)
        {
            MessageDialog.showError(e);
            dtde.rejectDrop();
        }
        catch (UnsupportedFlavorException e)
        {
            throw new IllegalStateException();
        }
        finally
        {
            dtde.dropComplete(bSuccess);
        }
    }

    /**
     * For a child of this node, ACTION_COPY duplicates it. A target equal to its own index or the
     * one after it changes nothing (a child at 2 with idx 2 or 3), and any other target is a
     * reorder. For a child of another node, ACTION_COPY stays a copy and every other action
     * becomes copy-delete.
     */
    private int getDropAction(FlowTreeNode child, int action, int idx)
    {
        if (child.getParent() == this)
        {
            if (action == DnDConstants.ACTION_COPY)
                     return DROP_COPY;

            int childIdx = indexOf(child);
            if (childIdx == idx || childIdx + 1 == idx)
                return DROP_NONE;

            return DROP_MOVE;
        }
        else
            return action == DnDConstants.ACTION_COPY ? DROP_COPY : DROP_COPY_DELETE;
    }

    public boolean isEditable()
    {
        if (_binder == null) return false;
        BinderContext bc = _binder.getBinderContext();
        return !bc.isReadOnly();
    }

    /**
     * Renames the binder through its name property so that the change can be undone. A
     * PropertyException leaves the name unchanged and records no undo entry.
     */
    public void setValueByTree(Object o)
    {
        if (_binder == null) return;
        try
        {
            UndoableEdit undo = _binder.getNameProperty().setValue(o);
            UndoManager um = _binder.getBinderContext().getUndoManager();
            if (um != null && undo != null)
                um.undoableEditHappened(new UndoableEditEvent(this, undo));
        }
        catch (PropertyException e) {}
    }

    /**
     * The editor shows the binder's bare name rather than toString's decorated label. Its icon
     * matches the node's leaf, expanded or collapsed state.
     */
    public TreeCellEditor getCellEditor(final JTree tree)
    {
        return new NodeIconEditor(tree, (DefaultTreeCellRenderer)tree.getCellRenderer())
        {
            public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row)
            {
                if (value instanceof BinderNode)
                {
                    BinderNode node = (BinderNode) value;
                    Binder binder = node.getBinder();
                    if (binder != null)
                        value = binder.getName();
                    if (leaf)
                        editingIcon = node.getLeafIcon();
                    else if (expanded)
                        editingIcon = node.getOpenIcon();
                    else
                        editingIcon = node.getClosedIcon();
                }
                return super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);
            }

            protected void determineOffset(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row)
            {
                // The text field starts after the editing icon plus the renderer's icon-text gap,
                // or zero gap when there is no renderer.
                int gap = renderer == null ? 0 : renderer.getIconTextGap();
                offset = editingIcon.getIconWidth() + gap;
            }
        };
    }
}
