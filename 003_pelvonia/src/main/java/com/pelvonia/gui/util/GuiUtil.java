/*
 * Static helpers that enlarge or equalise Swing components' preferred widths and set scroll pane
 * increments.
 */
package com.pelvonia.gui.util;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class GuiUtil {
    /**
     * Defaults used when adjustScrollBarIncrement receives 0 for a size.
     */
    private static final int SCROLL_BAR_UNIT_INCREMENT_SIZE = 15;
    private static final int SCROLL_BAR_BLOCK_INCREMENT_SIZE = 60;
    /**
     * The int literal 20 selects the int overload, so this widens the component by 20 pixels
     * rather than scaling it by 20.
     */
    public static void adjustPreferredSize(JComponent c) {
        adjustPreferredSize(c, 20);
    }
    /**
     * Multiplies the preferred width. dim.width is an int, so the compound assignment truncates:
     * 75 * 1.5 gives 112.
     */
    public static void adjustPreferredSize(JComponent c, double scale) {
        Dimension dim = c.getPreferredSize();
        dim.width *= scale;
        c.setPreferredSize(dim);
    }
    public static void adjustPreferredSize(JComponent c, int width) {
        Dimension dim = c.getPreferredSize();
        dim.width += width;
        c.setPreferredSize(dim);
    }
    
    /**
     * The first pass finds the widest preferred width, and the second sets every component to it
     * while keeping heights. An empty array does nothing.
     */
    public static void adjustWidth(JComponent[] components) {
        int w = 0;
        for (int i = 0; i < components.length; i++) {
            Dimension dim = components[i].getPreferredSize();
            if (dim.width > w) {
                w = dim.width;
            }
        }
        for (int i = 0; i < components.length; i++) {
            Dimension dim = components[i].getPreferredSize();
            dim.width = w;
            components[i].setPreferredSize(dim);
        }
    }

    public static void adjustScrollBarIncrement(JScrollPane scrollPane) {
    	adjustScrollBarIncrement(scrollPane, 0, 0);
    }

    /**
     * Zero means use the default, so (pane, 0, 100) gives unit 15 and block 100. The same values
     * apply to both scroll bars.
     */
    public static void adjustScrollBarIncrement(JScrollPane scrollPane, int unitSize, int blockSize) {
    	int unit = unitSize != 0 ? unitSize : SCROLL_BAR_UNIT_INCREMENT_SIZE;
    	int block = blockSize != 0 ? blockSize : SCROLL_BAR_BLOCK_INCREMENT_SIZE;
    	
    	JScrollBar verticalBar = scrollPane.getVerticalScrollBar();
        verticalBar.setUnitIncrement(unit);
        verticalBar.setBlockIncrement(block);
        JScrollBar horizontalBar = scrollPane.getHorizontalScrollBar();
        horizontalBar.setUnitIncrement(unit);
        horizontalBar.setBlockIncrement(block);
    }
}
