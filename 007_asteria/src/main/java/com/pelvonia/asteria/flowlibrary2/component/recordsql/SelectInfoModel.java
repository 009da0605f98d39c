/*
 * Adapts a list of SelectInfo entries to a Swing table with three columns: an output checkbox, the
 * display (output) name and the SQL name. Each row is the list element at the same position. The
 * model reads and writes the list it was given, so table edits change those same SelectInfo
 * objects, and getSelectInfoList returns that list. Header text and the duplicate-name error come
 * from the owner component's metadata resources. Only the checkbox and the display name can be
 * edited; the SQL name is read-only.
 */
package com.pelvonia.asteria.flowlibrary2.component.recordsql;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * <p>The table model that represents the list of SelectInfo.</p>
 * 
 * <pre>
 *+--------+--------------------------------------------------------+
 *| Column | Description                                            |
 *+--------+--------------------------------------------------------+
 *|    0   | Whether or not output.                                 |   
 *+--------+--------------------------------------------------------+   
 *|    1   | Display name.                                          |
 *+--------+--------------------------------------------------------+
 *|    2   | SQL name.                                              |
 *+--------+--------------------------------------------------------+
 * </pre>
 * 
 */
class SelectInfoModel extends AbstractTableModel {
    
    /**
     * Corresponding serialVersion 
     */
    private static final long serialVersionUID = 1887658849292739972L;

    //=========================================================================
    // Member variables
    //=========================================================================
    /** Meta information for the owner component */
    private BaseObjectMetaData _meta;
    
    /** List of SelectInfo */
    private List<SelectInfo> _list;
    

    //=========================================================================
    // Constructors / Finalizer
    //=========================================================================
    /**
     * <p>Constructor.</p>
     * 
     * @param meta The meta information for the owner componet.
     * @param list List of SelectInfo.
     */
    public SelectInfoModel(BaseObjectMetaData meta, List<SelectInfo> list) {
        // The metadata supplies the header text for columns 1 and 2 and the duplicate-name
        // message; it is not checked for null here.
        _meta = meta;
        // The list is kept as given, not copied; row indices address it directly.
        _list = list;
    }

     
    //=========================================================================
    // Public methods
    //=========================================================================
    /**
     * <p>Gets the SelectInfo List.</p>
     * 
     * @return SelectInfo List.
     */
    public List<SelectInfo> getSelectInfoList() {
        return _list;
    }


    //=========================================================================
    // Methods in super class
    //=========================================================================
    /*
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public int getRowCount() {
        // The row count follows the list size at the moment of the call.
        return _list.size();
    }

    /*
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    @Override
    public int getColumnCount() {
        // Fixed at three because both switch statements below handle only columns 0 to 2.
        return 3;
    }

    /*
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    @Override
    public String getColumnName(int col) {
        switch (col) {
        case 0:
            // The checkbox column has a blank header.
            return " ";
        case 1:
            return _meta.getResource("5");
        case 2:
            return _meta.getResource("4");
        default:
            // Any column outside 0 to 2 is a caller error and fails at once.
            throw new IllegalStateException();
        }
    }

    /*
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt(int row, int col) {

        // A row outside the list makes List.get throw before the column is examined.
        SelectInfo info = _list.get(row);

        switch (col) {
        case 0:
            // This value pairs with Boolean.class from getColumnClass, so JTable shows it as a
            // checkbox.
            return info.isSelected();
        case 1:
            return info.getOutputName();
        case 2:
            return info.getSQLName();
        default:
            throw new IllegalStateException();
        }
    }

    /*
     * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
     */
    @Override
    public Class<?> getColumnClass(int col) {
        // Reporting Boolean for column 0 lets JTable pick its checkbox renderer and editor. Every
        // other index, including out-of-range ones, reports String.
        if (col == 0) {
            return Boolean.class;
        } else {
            return String.class;
        }
    }

    /*
     * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
     */
    @Override
    public boolean isCellEditable(int row, int col) {
        // Columns 0 and 1 are editable. Column 2, the SQL name, is read-only.
        return (col <= 1);
    }

    /*
     * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
     */
    @Override
    public void setValueAt(Object o, int row, int col) {

        SelectInfo info = _list.get(row);

        // Columns other than 0 and 1 fall through without any change, in line with isCellEditable.
        switch (col) {

        case 0: // Yes / No
            // The cast expects the checkbox editor to return a Boolean.
            info.setSelected((Boolean) o);
            break;
        case 1: // Out
            // A rename is refused if any other row already holds the same output name. For
            // example, with rows "A" and "B", renaming row 1 to "A" matches row 0, so the error is
            // shown and "B" stays. Renaming row 0 to "A" skips its own row and succeeds. The
            // comparison is case-sensitive.
            for (int i = 0; i < _list.size(); i++) {
                SelectInfo other = _list.get(i);
                if (i != row && other.getOutputName().equals((String) o)) {
                    // The message is resource "8" with the proposed name inserted. The method then
                    // returns without storing the name.
                    MessageDialog.showError(_meta.getResource("8", (String) o));
                    return;
                }
            }
            info.setOutputName((String) o);
            break;
        }
    }

}
