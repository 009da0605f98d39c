/*
 * Stand-in for com.jidesoft.grid.TableColumnChooser of the commercial JIDE Grids (no registry
 * serves it). install adds a popup to the table header, opened by the popup trigger, with one
 * check box per column that hides or shows the column.
 */
package com.jidesoft.grid;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableColumnChooser {
    private static final String CLIENT_KEY = "TableColumnChooser.columns";

    private TableColumnChooser() {
    }

    public static void install(final JTable table) {
        List<TableColumn> all = new ArrayList<TableColumn>();
        TableColumnModel cm = table.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            all.add(cm.getColumn(i));
        }
        table.putClientProperty(CLIENT_KEY, all);
        if (table.getTableHeader() == null) {
            return;
        }
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) { popup(table, e); }
            public void mouseReleased(MouseEvent e) { popup(table, e); }
        });
    }

    private static void popup(final JTable table, MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        final List<TableColumn> all = (List<TableColumn>) table.getClientProperty(CLIENT_KEY);
        final TableColumnModel cm = table.getColumnModel();
        JPopupMenu menu = new JPopupMenu();
        for (final TableColumn col : all) {
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(String.valueOf(col.getHeaderValue()), isShown(cm, col));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    if (item.isSelected()) {
                        show(cm, all, col);
                    } else if (cm.getColumnCount() > 1) {
                        cm.removeColumn(col);
                    }
                }
            });
            menu.add(item);
        }
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    private static boolean isShown(TableColumnModel cm, TableColumn col) {
        for (int i = 0; i < cm.getColumnCount(); i++) {
            if (cm.getColumn(i) == col) {
                return true;
            }
        }
        return false;
    }

    /** Adds the column back after the shown columns that came before it at install time. */
    private static void show(TableColumnModel cm, List<TableColumn> all, TableColumn col) {
        if (isShown(cm, col)) {
            return;
        }
        int pos = 0;
        for (TableColumn c : all) {
            if (c == col) {
                break;
            }
            if (isShown(cm, c)) {
                pos++;
            }
        }
        cm.addColumn(col);
        cm.moveColumn(cm.getColumnCount() - 1, Math.min(pos, cm.getColumnCount() - 1));
    }
}
