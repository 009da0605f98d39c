/*
 * Handles single clicks on the owner table. A click in column 0 opens a popup of actions for the
 * selected row. A click in column 1 on the trailing row loads the next page when more data exists,
 * and other clicks open the row's contents directly. The table's model must be an OwnerTableModel,
 * whose service id decides which actions are enabled.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * オーナーリストのマウスリスナーです。
 * 
 */
class OwnerListAdapter extends MouseAdapter {
    private JTable _attachTable;

    public OwnerListAdapter(JTable t) {
        _attachTable = t;
    }

    public void mouseClicked(MouseEvent event) {
        // ダブルクリックの場合は無視します。
        if (event.getClickCount() > 1)
            return;
        JTable table = (JTable) event.getSource();
        // Acts on the selected row, not the row under the pointer; with no selection the handler
        // ends.
        int row = table.getSelectedRow();
        if (row < 0)
            return;
        Point point = event.getPoint();
        int col = table.columnAtPoint(point);
        if (col == -1)
            return;
        OwnerTableModel model = (OwnerTableModel) table.getModel();
        // With no data the only row is the no-data message, so nothing is offered.
        if (model.size() == 0)
            return;
        if (col == 0) {
            Context ctx = model.getContext();
            JPopupMenu popup = new JPopupMenu();
            ContentsListAction action = new ContentsListAction(_attachTable, model, row);
            // For service id 141 the contents entry is shown but disabled, matching the
            // direct-open branch below, which also skips 141.
            if (model.getServiceId() == 141)
                action.setEnabled(false);
            popup.add(action);
            popup.add(new JMenuItem(new DeleteAction(model.getServiceId(), model.getContext(),
                    model, table, _attachTable)));
            popup.addSeparator();
            ComponentSetupAction csa = new ComponentSetupAction(model.getData(row), model
                    .getServiceId(), ctx, model);
            // Setup is enabled only when this table's service id equals the context's component
            // service type.
            csa.setEnabled(model.getServiceId() == ctx.getComponentServiceType());
            popup.add(csa);
            popup.show(table, point.x, point.y);
        } else if (col == 1 && model.hasNext() && (row == (model.getRowCount() - 1))) {
            Context ctx = model.getContext();
            try {
                ctx.changeCursor(true);
                // false continues from the stored next marker and appends; the cursor is reset in
                // finally even when loading fails.
                model.loadData(false);
            } catch (IOException e) {
                ctx.showErrorMessage(e);
                return;
            } finally {
                ctx.changeCursor(false);
            }
        } else {
            if (model.getServiceId() != 141) {
                ContentsListAction action = new ContentsListAction(_attachTable, model, row);
                action.doAction();
            }
        }
    }
}
