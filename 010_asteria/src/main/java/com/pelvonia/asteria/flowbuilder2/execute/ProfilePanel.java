/*
 * Shows profiling results in a JIDE table scroll pane and labels the main table's columns with six
 * nested header groups: init, execute, loop, commit, rollback and end of flow.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.NestedTableHeader;
import com.jidesoft.grid.TableColumnGroup;
import com.jidesoft.grid.TableScrollPane;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

class ProfilePanel extends TableScrollPane {

    public ProfilePanel(List list) {
        // ProfileTableModel marks model columns 0 to 2 as header columns and the last as footer,
        // so main-table column 0 is model column 3. The groups cover main-table columns 0 to 22,
        // leaving column 23 ungrouped. Example: loop columns 6 to 10 are model columns 9 to 13,
        // COUNT, LOOP_NOTHING, MIN, MAX, SUM.
        super(new ProfileTableModel(list), true);
        JTable table = getMainTable();
        
        TableColumnModel cm = table.getColumnModel();
        NestedTableHeader header = (NestedTableHeader)table.getTableHeader();
        
        TableColumnGroup group = new TableColumnGroup(UI.PROFILE_INIT);
        group.add(cm.getColumn(0));
        group.add(cm.getColumn(1));
        header.addColumnGroup(group);

        group = new TableColumnGroup(UI.PROFILE_EXECUTE);
        group.add(cm.getColumn(2));
        group.add(cm.getColumn(3));
        group.add(cm.getColumn(4));
        group.add(cm.getColumn(5));
        header.addColumnGroup(group);

        group = new TableColumnGroup(UI.PROFILE_LOOP);
        group.add(cm.getColumn(6));
        group.add(cm.getColumn(7));
        group.add(cm.getColumn(8));
        group.add(cm.getColumn(9));
        group.add(cm.getColumn(10));
        header.addColumnGroup(group);

        group = new TableColumnGroup(UI.PROFILE_COMMIT);
        group.add(cm.getColumn(11));
        group.add(cm.getColumn(12));
        group.add(cm.getColumn(13));
        group.add(cm.getColumn(14));
        header.addColumnGroup(group);

        group = new TableColumnGroup(UI.PROFILE_ROLLBACK);
        group.add(cm.getColumn(15));
        group.add(cm.getColumn(16));
        group.add(cm.getColumn(17));
        group.add(cm.getColumn(18));
        header.addColumnGroup(group);

        group = new TableColumnGroup(UI.PROFILE_ENDFLOW);
        group.add(cm.getColumn(19));
        group.add(cm.getColumn(20));
        group.add(cm.getColumn(21));
        group.add(cm.getColumn(22));
        header.addColumnGroup(group);
    }
    
    /**
     * The constructor casts the main table's header to NestedTableHeader, which relies on nested
     * headers being switched on for the table built here.
     */
    protected JTable createTable(TableModel model, boolean sortable) {
        JideTable table = (JideTable)super.createTable(model, sortable);
        table.setNestedTableHeader(true);
        return table;
    }
}
