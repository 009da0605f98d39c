/*
 * Action on one owner row that either loads the next page of owners or shows that owner's contents
 * in the contents table. The contents model receives the service id, the owner name from column 1,
 * and the first page together with its next marker. Column 0 then gets the icon renderer and width
 * clamp again.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class ContentsListAction extends StorageAction {

    private JTable _contentsList;
    private int _row;

    /**
     * row is an index into the owner table. When more pages exist, the index of the last row
     * loads the next page instead of showing contents.
     */
    public ContentsListAction(JTable attachTable,  OwnerTableModel model, int row) {
        super(model.getContext().getString(104), model.getServiceId(), model.getContext(), model);
        _contentsList = attachTable;
        _row = row;
    }

    public void actionPerformed(ActionEvent event) {
        doAction();
    }

    protected void doAction() {
        OwnerTableModel model = (OwnerTableModel)getModel();
        Context ctx = getContext();
        try {
            ctx.changeCursor(true);
            // With 20 rows and more pages available, row 19 counts as the load-more row, so
            // loadData(false) runs instead; finally still restores the cursor.
            if(model.hasNext() && _row == model.getRowCount() - 1) {
                 model.loadData(false);
                 return;
            }
            // An IOException from fetching contents leaves the contents table unchanged and is
            // reported through the Context.
            ContentsList<Row> data = model.getContentsList(_row);
            ContentsTableModel mdl = (ContentsTableModel)_contentsList.getModel();            
            mdl.setServiceData(
                    model.getServiceId(), 
                    (String)model.getValueAt(_row, 1), 
                    data, data.getNextMarker());
            TableColumn tcol = _contentsList.getColumnModel().getColumn(0);
            PopupIconTableCellRenderer renderer = new PopupIconTableCellRenderer();
            tcol.setCellRenderer(renderer);
            tcol.setPreferredWidth(renderer.getIconWidth());
            tcol.setMaxWidth(renderer.getIconWidth());
        }
        catch(IOException e) {
            ctx.showErrorMessage(e);
        }
        finally {
            ctx.changeCursor(false);
        }
    }
}
