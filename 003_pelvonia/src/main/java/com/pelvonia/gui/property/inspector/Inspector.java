/*
 * JTable that shows the rows of an InspectorTableModel, taking each cell's renderer and editor
 * from the model and pushing its own font into those that implement FontSupport. The model also
 * receives the table's mouse events. Editing can be switched off table-wide, and one
 * UndoManagerListenerForTable is kept registered with whichever UndoManager the model holds.
 * Tooltips are multiline and come from the property under the pointer, and drag and drop is turned
 * off through a NoneTransferHandler.
 */
package com.pelvonia.gui.property.inspector;

import com.pelvonia.gui.description.MultilineToolTip;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.FontSupport;
import com.pelvonia.gui.util.UndoManagerListenerForTable;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Property를 보여주는 테이블이다.<br>
 *
 */
public class Inspector extends JTable {
    private boolean _bEditable = true;
    private UndoManagerListenerForTable _umListener;

    /**
     * 이 Inspector는 editable, no-read-only 상태로 생성된다.
     */
    public Inspector() {
        this(new InspectorTableModel());
        // Any non-null tooltip text registers the table with the ToolTipManager; the text actually
        // shown comes from getToolTipText(MouseEvent). Only this constructor does it.
        setToolTipText("Dummy");
    }

    /**
     * 이 Inspector는 editable, no-read-only 상태로 생성된다.
     */
    public Inspector(InspectorTableModel model) {
        super(model);
        // The model is registered as a mouse listener, so it must implement MouseListener.
        addMouseListener(model);
        // Created once here and moved between managers by setUndoManager.
        _umListener = new UndoManagerListenerForTable(this);
        getTableHeader().setReorderingAllowed(false);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public InspectorTableModel getInspectorTableModel() {
        return (InspectorTableModel) getModel();
    }

    public boolean isEditable() {
        return _bEditable;
    }

    public void setEditable(boolean b) {
        _bEditable = b;
    }

    /**
     * Returns true if the cell at row and column is editable. 
     * Otherwise, invoking setValueAt on the cell will have no effect. 
     */
    public boolean isCellEditable(int row, int column) {
        // Both this flag and JTable's own check, which asks the model, must allow editing.
        return _bEditable && super.isCellEditable(row, column);
    }

    /**
     * @return Inspector에 설정되어 있는 PropertyEditable 객체.
     */
    public PropertyEditable getPropertyEditable() {
        return getInspectorTableModel().getPropertyEditable();
    }

    public void setPropertyEditable(PropertyEditable pe) {
        getInspectorTableModel().setPropertyEditable(pe);
    }

    public UndoManager getUndoManager() {
        return getInspectorTableModel().getUndoManager();
    }

    public void setUndoManager(UndoManager um) {
        InspectorTableModel model = getInspectorTableModel();
        UndoManager old = model.getUndoManager();
        // Setting the same manager again does nothing, so the listener is not added twice; the old
        // manager is detached before the model switches.
        if (old != um) {
            if (old != null) {
                old.removeUndoManagerListener(_umListener);
            }

            model.setUndoManager(um);

            if (um != null) {
                um.addUndoManagerListener(_umListener);
            }
        }
    }

    public TableCellRenderer getCellRenderer(int row, int column) {
        TableCellRenderer ret = getInspectorTableModel().getCellRenderer(row, column);
        // The table's current font is pushed into the renderer on every lookup, so font changes
        // reach it without separate wiring.
        if (ret instanceof FontSupport) {
            ((FontSupport)ret).setFont(getFont());
        }
        // A null from the model falls back to JTable's class-based renderer.
        return ret == null ? super.getCellRenderer(row, column) : ret;
    }

    public TableCellEditor getCellEditor(int row, int column) {
        TableCellEditor ret = getInspectorTableModel().getCellEditor(row, column);
        if (ret instanceof FontSupport) {
            ((FontSupport)ret).setFont(getFont());
        }
        // Unlike the renderer, a null editor is returned as is, and JTable's editCellAt then does
        // not start editing.
        return ret;
    }

    public JToolTip createToolTip() {
        JToolTip tip = new MultilineToolTip();
        tip.setComponent(this);
        return tip;
    }

    public String getToolTipText(MouseEvent e) {
        Point p = e.getPoint();
        int row = rowAtPoint(p);
        int col = columnAtPoint(p);
        // -1 means the pointer is outside any row or column; returning null shows no tooltip.
        if (row != -1 && col != -1) {
            Object o = getValueAt(row, col);
            if (o == null) return null;
            return getToolTipText(row, col, o);
        }
        return null;
    }

    protected String getToolTipText(int row, int col, Object o) {
        // A PropertyGroupInfo value is unwrapped to its property first.
        if (o instanceof PropertyGroupInfo) {
            o = ((PropertyGroupInfo)o).getProperty();
        }
        if (o instanceof Property) {
            Property prop = (Property) o;
            String ret = prop.getTooltip();
            // A missing or empty tooltip falls back to the display name; values that are not
            // properties use toString.
            if (ret == null || ret.length() == 0) {
                ret = prop.getDisplayName();
            }
            return ret;
        }
        return o.toString();
    }
    
    /**
     * DnD를 하지 않는다.
     */
    public TransferHandler getTransferHandler() {
        // A new handler is created on each call.
        return new NoneTransferHandler();
    }
}
