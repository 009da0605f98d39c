/*
 * Shows the fields of a stream definition in a table and handles clicks on it. The definition set
 * here goes to the popup menu at once and to any FieldTableModel passed to setModel later. A
 * double-click on a stream with a reference id runs the aspect edit action. A click on the
 * expansion box of a first-column ExpandItem toggles that item and refreshes the table.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.aspect.AspectAction;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.swing.table.ExpandItem;
import com.pelvonia.swing.table.ExpandItemRenderer;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.table.TableModel;

public class FieldEditor extends AbstractFieldEditor {
    /**
     * Null until setStreamDefinition is called. createPopupMenu and setModel read whatever value
     * it holds at that moment.
     */
    private StreamDefinition _streamDef = null;

    /**
     * Only the popup menu is updated here, so a model set earlier keeps the definition it was
     * given.
     */
    public void setStreamDefinition(StreamDefinition sd) {
        _streamDef = sd;
        _menu.setStreamDefinition(sd);
    }

    public StreamDefinition getStreamDefinition() {
        return _streamDef;
    }

    @Override
    protected FieldPopupMenu createPopupMenu() {
        FieldTableModel model = (FieldTableModel) getModel();
        return new FieldPopupMenu(this, model, _streamDef);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Events whose source is not this table are ignored.
        if (e.getSource() != this) {
            return;
        }

        Point p = e.getPoint();
        // The method does not return after the edit action, so the same click still goes through
        // the expansion check below.
        if (e.getClickCount() == 2 && _streamDef.getReferenceId() != null) {
            AspectAction.EditAction act = new AspectAction.EditAction(_streamDef);
            // The synthetic event keeps the mouse event's source and id, and carries "MouseEvent"
            // as its command string.
            act.actionPerformed(new ActionEvent(e.getSource(), e.getID(), e.getClass().getSimpleName()));
        }

        int colIndex = columnAtPoint(p);
        if (colIndex != 0) {
            return;
        }

        int rowIndex = rowAtPoint(p);
        Object value = getValueAt(rowIndex, colIndex);
        if (!(value instanceof ExpandItem)) {
            return;
        }

        ExpandItem item = (ExpandItem) value;
        if (!item.hasChildren()) {
            return;
        }

        // The rectangle is computed relative to the cell, so it is shifted by the cell's origin
        // before testing p. If the rows above are 20 and 20 high, the third row's cell starts at
        // y=40 and the rectangle moves down 40.
        Rectangle expansionRect = ExpandItemRenderer.getExpansionRect(item.getDepth(), getRowHeight(rowIndex));
        Rectangle cellRect = getCellRect(rowIndex, colIndex, false);
        expansionRect.x += cellRect.x;
        expansionRect.y += cellRect.y;
        if (expansionRect.contains(p)) {
            // The structure-changed event makes listeners re-read every row, so children appear or
            // vanish after the toggle.
            item.setExpand(!item.isExpand());
            ((FieldTableModel) getModel()).fireTableStructureChanged();
        }

    }

    @Override
    public void setModel(TableModel dataModel) {
        super.setModel(dataModel);
        // The model uses this definition in isCellEditable to block edits on referenced streams.
        if (dataModel instanceof FieldTableModel) {
            FieldTableModel fm = (FieldTableModel) dataModel;
            fm.setStreamDefinition(_streamDef);
        }
    }
}
