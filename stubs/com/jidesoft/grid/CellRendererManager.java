/*
 * Stand-in for com.jidesoft.grid.CellRendererManager of the commercial JIDE Grids (no registry
 * serves it). Gives the cell renderer for a value type: Color values show a swatch and "#rrggbb";
 * other types use a default renderer.
 */
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class CellRendererManager {
    private static final Map<Class<?>, TableCellRenderer> RENDERERS = new HashMap<Class<?>, TableCellRenderer>();

    static {
        RENDERERS.put(Color.class, new ColorRenderer());
    }

    private CellRendererManager() {
    }

    public static synchronized void registerRenderer(Class<?> clazz, TableCellRenderer renderer) {
        RENDERERS.put(clazz, renderer);
    }

    public static synchronized TableCellRenderer getRenderer(Class<?> clazz) {
        TableCellRenderer r = RENDERERS.get(clazz);
        return r != null ? r : new DefaultTableCellRenderer();
    }

    private static class ColorRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            JLabel l = (JLabel) super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
            if (value instanceof Color) {
                final Color c = (Color) value;
                l.setText(String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue()));
                l.setIcon(new Icon() {
                    public void paintIcon(Component comp, Graphics g, int x, int y) {
                        g.setColor(c);
                        g.fillRect(x, y, 12, 12);
                        g.setColor(Color.darkGray);
                        g.drawRect(x, y, 11, 11);
                    }
                    public int getIconWidth() { return 12; }
                    public int getIconHeight() { return 12; }
                });
            } else {
                l.setText("");
                l.setIcon(null);
            }
            return l;
        }
    }
}
