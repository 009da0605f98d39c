/*
 * Provides a single-selection Swing table for editing a list of fields, handing work to a
 * FieldTableModel whenever the model is one. Per-column renderers, editors and widths come from
 * that model, and column widths the user drags are written back to it. The undo manager and
 * editable flag set on the table are pushed into it. Keyboard shortcuts and the Shift+F10 or
 * right-click popup route field operations to FieldPopupMenu actions. setModel keeps the model,
 * undo manager and shared menu in step, so models should be swapped only through it.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.UndoManagerListenerForTable;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public abstract class AbstractFieldEditor extends JTable implements MouseListener {

    /**
     * Shared with the current model; setModel and setUndoManager keep the model and the listener
     * registration in line with this field.
     */
    private UndoManager _undoManager = null;
    /**
     * Kept here as well as in the model so that a model set later receives the same flag in
     * setModel.
     */
    private boolean _bEditable = true;
    /**
     * Created once in the constructor and rebound to each new FieldTableModel by setModel; its
     * actions back the keyboard shortcuts.
     */
    protected FieldPopupMenu _menu;
    private UndoManagerListenerForTable _umListener = new UndoManagerListenerForTable(this);

    public AbstractFieldEditor() {
        // コントロールキーのタブキーの動作無効化
        setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);
        setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.EMPTY_SET);

        // セルの線の色を変更
        setGridColor(UIProfile.TABLE_LINE_COLOR);

        // 複数行選択の無効化
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        //MouseListenerの登録
        addMouseListener(this);

        // The anonymous action below needs the table itself to place the popup, because inside it
        // this would mean the action.
        final AbstractFieldEditor editor = this;

        // コントロールキーのショートカット
        _menu = new FieldPopupMenu(this);
        // getInputMap() returns the WHEN_FOCUSED map, so these shortcuts fire only while the table
        // itself has focus, which is why editingStopped hands focus back.
        InputMap imap = getInputMap();
        // The trailing true binds Shift+F10 and Delete to key release, while the other keys act on
        // key press.
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_MASK, true), "MenuPopup");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true), "DeleteField");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "InsertField");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK), "MoveUpField");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK), "MoveDownField");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_MASK), "BranchUpField");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_MASK), "BranchDownField");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK), "CollapseField");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK), "ExpandField");
        ActionMap amap = getActionMap();
        // Shows a fresh popup centred on the selected cell and does nothing when no cell is
        // selected; for an 80x16 cell at x=100, y=32 the menu opens at 140, 40.
        amap.put("MenuPopup", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                int row = getSelectedRow();
                int col = getSelectedColumn();
                if (row == -1 || col == -1) {
                    return;
                }
                
                Rectangle rect = getCellRect(row, col, true);
                int x = rect.x + rect.width / 2;
                int y = rect.y + rect.height / 2;
                
                FieldPopupMenu menu = createPopupMenu();
                menu.show(editor, x, y);
            }
        });
        // Unlike MenuPopup, these reuse the actions of the single _menu, which setModel points at
        // the current model.
        amap.put("DeleteField", _menu.getDeleteAction());
        amap.put("InsertField", _menu.getInsertAction());
        amap.put("MoveUpField", _menu.getMoveUpAction());
        amap.put("MoveDownField", _menu.getMoveDownAction());
        amap.put("BranchUpField", _menu.getBranchUpAction());
        amap.put("BranchDownField", _menu.getBranchDownAction());
        amap.put("CollapseField", _menu.getCollapseAction());
        amap.put("ExpandField", _menu.getExpandAction());

        // 列の並べ替えを許可しない
        getTableHeader().setReorderingAllowed(false);

        // 列幅の自動調整を無効化
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }

    /**
     * Returns null whenever the model is not a FieldTableModel, so callers must handle null.
     */
    public FieldDefinition getFieldDefinition() {
        if (getModel() instanceof FieldTableModel) {
            return ((FieldTableModel) getModel()).getFieldDefinition();
        } else {
            return null;
        }
    }

    public boolean isEditable() {
        return _bEditable;
    }

    /**
     * Also kept in _bEditable so that setModel can pass it to any model installed afterwards.
     */
    public void setEditable(boolean editable) {
        _bEditable = editable;
        if (getModel() instanceof FieldTableModel) {
            ((FieldTableModel) getModel()).setEditable(editable);
        }
    }

    /**
     * JTable calls this when it rebuilds columns from the model; a width of -1 from the model
     * keeps JTable's default. Widths are stored by columnMarginChanged under the model index, so a
     * width the user dragged survives a rebuild.
     */
    public void createDefaultColumnsFromModel() {
        super.createDefaultColumnsFromModel();
        TableModel m = getModel();
        if (m instanceof FieldTableModel) {
            FieldTableModel ftm = (FieldTableModel) m;
            TableColumnModel cm = getColumnModel();
            for (int i = 0; i < cm.getColumnCount(); i++) {
                TableColumn col = cm.getColumn(i);
                int w = ftm.getColumnWidth(i);
                if (w != -1) {
                    col.setPreferredWidth(w);
                }
            }
        }
    }

    /**
     * A non-null renderer from the model for the column wins; null falls back to JTable's renderer
     * for the column class.
     */
    public TableCellRenderer getCellRenderer(int row, int column) {
        TableCellRenderer ret = null;
        if (getModel() instanceof FieldTableModel) {
            ret = ((FieldTableModel) getModel()).getCellRenderer(column);
        }

        return (ret == null) ? super.getCellRenderer(row, column) : ret;
    }

    /**
     * Before the type editor is returned, the model is given the type of the field in this row, so
     * the editor starts from that row's type. The view row is used directly as a field index, so
     * rows and fields must keep the same order.
     */
    public TableCellEditor getCellEditor(int row, int column) {
        TableCellEditor ret = null;
        if (getModel() instanceof FieldTableModel) {
            ret = ((FieldTableModel) getModel()).getCellEditor(column);
        }

        // フィールドタイプの場合、動的に変える
        if (getModel() instanceof FieldTableModel && FieldTableModel.isTypeEditor(ret)) {
            FieldDefinition fd = getFieldDefinition();
            Field fld = fd.getField(row);
            ((FieldTableModel) getModel()).setFieldType(fld.getType());
        }

        return (ret == null) ? super.getCellEditor(row, column) : ret;
    }

    /**
     * JTable's constructor already calls this with its own default model before this class's
     * fields are set; that model is not a FieldTableModel, so _menu is not touched then. The old
     * model loses the undo manager, and the new one receives the current manager and editable flag
     * before super.setModel installs it.
     */
    public void setModel(TableModel dataModel) {
        TableModel old = getModel();
        if (old != dataModel) {
            if (old != null && old instanceof FieldTableModel) {
                FieldTableModel ftm = (FieldTableModel) old;
                ftm.setUndoManager(null);
            }
            if (dataModel instanceof FieldTableModel) {
                FieldTableModel ftm = (FieldTableModel) dataModel;
                ftm.setUndoManager(_undoManager);
                ftm.setEditable(_bEditable);
                _menu.setModel(ftm);
            }
        }
        super.setModel(dataModel);
    }

    public UndoManager getUndoManager() {
        return _undoManager;
    }

    /**
     * Passing the current instance does nothing. Otherwise the model gets the new manager and
     * _umListener moves from the old manager to the new one; null detaches both.
     */
    public void setUndoManager(UndoManager um) {
        if (_undoManager != um) {
            if (getModel() instanceof FieldTableModel) {
                FieldTableModel ftm = (FieldTableModel) getModel();
                ftm.setUndoManager(um);
            }
            if (_undoManager != null) {
                _undoManager.removeUndoManagerListener(_umListener);
            }
            _undoManager = um;
            if (_undoManager != null) {
                _undoManager.addUndoManagerListener(_umListener);
            }
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Checked on both press and release because platforms differ on which of them is the popup
     * trigger.
     */
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopup(e);
        }
    }

    /**
     * Opens at the click point relative to the component that got the event; skipped unless the
     * model is a FieldTableModel, because createPopupMenu casts to it.
     */
    private void showPopup(MouseEvent e) {
        if (e.getSource() instanceof Component && getModel() instanceof FieldTableModel) {
            Component source = (Component) e.getSource();
            FieldPopupMenu menu = createPopupMenu();
            menu.show(source, e.getX(), e.getY());
        }
    }

    /**
     * Builds a new menu for the current model on each call; overriding it changes the popup used
     * by both the mouse and Shift+F10.
     */
    protected FieldPopupMenu createPopupMenu() {
        FieldTableModel model = (FieldTableModel) getModel();
        return new FieldPopupMenu(this, model, null);
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Takes focus back from the finished editor component so the focus-only shortcuts keep
     * working.
     */
    public void editingStopped(ChangeEvent e) {
        super.editingStopped(e);
        requestFocus();
    }

    /**
     * 列の幅が変わったとき
     * @param e
     */
    public void columnMarginChanged(ChangeEvent e) {
        super.columnMarginChanged(e);
        if (getTableHeader() == null) {
            return;
        }

        // Only a column being dragged in the header counts; margin changes made in code leave this
        // null and save nothing.
        TableColumn col = getTableHeader().getResizingColumn();
        if (col == null) {
            return;
        }

        // 列の幅を保存
        TableModel m = getModel();
        // Stored by model index, the key that createDefaultColumnsFromModel reads back.
        if (m instanceof FieldTableModel) {
            ((FieldTableModel) m).setColumnWidth(col.getModelIndex(), col.getWidth());
        }
    }

    // フィールド名やフィールドタイプのセルエディタで、
    // フォーカスが無くなったとして編集内容を
    // モデルへ適用しようとするが、
    // フォーカス解除した時し変更する前の
    // 選択しているセルからしか行われない。
    // そこで自分からモデルへ反映を要求する。
    public void stopEditing() {
        // Does nothing when no cell is being edited; if the editor rejects its value,
        // stopCellEditing returns false and the edit stays open.
        TableCellEditor editor = getCellEditor();
        if (editor != null) {
            editor.stopCellEditing();
        }
    }

}
