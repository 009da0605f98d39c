/*
 * Stand-in for com.jidesoft.grid.NestedTableHeader of the commercial JIDE Grids (no registry serves
 * it). A table header of two rows when column groups are added: each group's name spans its
 * columns in the upper row, and ungrouped columns take both rows.
 */
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class NestedTableHeader extends JTableHeader {
    private List<TableColumnGroup> _groups = new ArrayList<TableColumnGroup>();

    public NestedTableHeader(TableColumnModel model) {
        super(model);
    }

    public void updateUI() {
        setUI(new NestedHeaderUI());
        TableCellRenderer renderer = getDefaultRenderer();
        if (renderer instanceof Component) {
            javax.swing.SwingUtilities.updateComponentTreeUI((Component) renderer);
        }
    }

    public void addColumnGroup(TableColumnGroup group) {
        _groups.add(group);
        resizeAndRepaint();
    }

    public void removeColumnGroup(TableColumnGroup group) {
        _groups.remove(group);
        resizeAndRepaint();
    }

    TableColumnGroup getGroup(TableColumn column) {
        if (_groups == null) {
            return null;
        }
        for (TableColumnGroup g : _groups) {
            if (g.contains(column)) {
                return g;
            }
        }
        return null;
    }

    boolean hasGroups() {
        return _groups != null && !_groups.isEmpty();
    }

    private class NestedHeaderUI extends BasicTableHeaderUI {
        private Component rendererOf(Object value, int column) {
            TableColumnModel cm = header.getColumnModel();
            TableCellRenderer r = null;
            if (column >= 0) {
                r = cm.getColumn(column).getHeaderRenderer();
            }
            if (r == null) {
                r = header.getDefaultRenderer();
            }
            return r.getTableCellRendererComponent(header.getTable(), value, false, false, -1, Math.max(column, 0));
        }

        private int rowHeight() {
            int h = 0;
            TableColumnModel cm = header.getColumnModel();
            for (int i = 0; i < cm.getColumnCount(); i++) {
                h = Math.max(h, rendererOf(cm.getColumn(i).getHeaderValue(), i).getPreferredSize().height);
            }
            return h;
        }

        public Dimension getPreferredSize(JComponent c) {
            Dimension d = super.getPreferredSize(c);
            if (hasGroups()) {
                // With groups, the height is always two header rows, so a group inside another
                // group gets no row of its own, unlike JIDE, where each level of nesting adds a
                // header row.
                d.height = rowHeight() * 2;
            }
            return d;
        }

        public void paint(Graphics g, JComponent c) {
            if (!hasGroups()) {
                super.paint(g, c);
                return;
            }
            TableColumnModel cm = header.getColumnModel();
            int h = header.getHeight();
            int top = h / 2;
            Rectangle clip = g.getClipBounds();
            int x = 0;
            for (int i = 0; i < cm.getColumnCount(); i++) {
                TableColumn col = cm.getColumn(i);
                int w = col.getWidth();
                TableColumnGroup group = getGroup(col);
                if (group == null) {
                    paintCell(g, clip, rendererOf(col.getHeaderValue(), i), x, 0, w, h);
                } else {
                    paintCell(g, clip, rendererOf(col.getHeaderValue(), i), x, top, w, h - top);
                    if (i == 0 || getGroup(cm.getColumn(i - 1)) != group) {
                        // The group cell spans the run of its columns that starts here.
                        int gw = 0;
                        for (int j = i; j < cm.getColumnCount() && getGroup(cm.getColumn(j)) == group; j++) {
                            gw += cm.getColumn(j).getWidth();
                        }
                        paintCell(g, clip, rendererOf(group.getHeaderValue(), -1), x, 0, gw, top);
                    }
                }
                x += w;
            }
            rendererPane.removeAll();
        }

        private void paintCell(Graphics g, Rectangle clip, Component comp, int x, int y, int w, int h) {
            if (clip != null && !clip.intersects(new Rectangle(x, y, w, h))) {
                return;
            }
            rendererPane.paintComponent(g, comp, header, x, y, w, h, true);
        }
    }
}
