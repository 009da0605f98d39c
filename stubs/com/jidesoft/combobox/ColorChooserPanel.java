/*
 * Stand-in for com.jidesoft.combobox.ColorChooserPanel of the commercial JIDE Components (no
 * registry serves it). A grid of colour swatches (names as tool tips), with an optional "Default"
 * button that picks no colour (null) and an optional "More Colors..." button opening the Swing
 * colour chooser.
 */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;

public class ColorChooserPanel extends PopupPanel {
    /** Palette used when none is given: rows of hues from light to dark, then greys. */
    static final Color[] DEFAULT_COLORS = createDefaultColors();

    private static Color[] createDefaultColors() {
        float[] hues = { 0f, 1f / 12, 1f / 6, 1f / 3, 1f / 2, 2f / 3, 3f / 4, 5f / 6 };
        float[][] sb = { { 0.2f, 1f }, { 0.5f, 1f }, { 1f, 1f }, { 1f, 0.7f }, { 1f, 0.4f } };
        Color[] ret = new Color[hues.length * (sb.length + 1)];
        int n = 0;
        for (float[] v : sb) {
            for (float h : hues) {
                ret[n++] = Color.getHSBColor(h, v[0], v[1]);
            }
        }
        for (int i = 0; i < hues.length; i++) {
            int g = 255 - i * 255 / (hues.length - 1);
            ret[n++] = new Color(g, g, g);
        }
        return ret;
    }

    public ColorChooserPanel() {
        this(DEFAULT_COLORS, null, true, false);
    }

    public ColorChooserPanel(Color[] colors, String[] names, boolean allowMoreColors, boolean allowDefaultColor) {
        super();
        setLayout(new BorderLayout(2, 2));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        int cols = Math.min(colors.length, 8);
        if (colors.length % 6 == 0 && colors.length % 8 != 0) {
            cols = 6;
        }
        JPanel grid = new JPanel(new GridLayout(0, Math.max(cols, 1), 2, 2));
        for (int i = 0; i < colors.length; i++) {
            final Color c = colors[i];
            JButton b = new JButton(new SwatchIcon(c, 14));
            b.setMargin(new java.awt.Insets(1, 1, 1, 1));
            b.setFocusable(false);
            b.setToolTipText(names != null && i < names.length ? names[i] : toText(c));
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    select(c);
                }
            });
            grid.add(b);
        }
        add(grid, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new GridLayout(0, 1, 2, 2));
        if (allowDefaultColor) {
            JButton b = new JButton("Default");
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    select(null);
                }
            });
            buttons.add(b);
        }
        if (allowMoreColors) {
            JButton b = new JButton("More Colors...");
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object cur = getSelectedObject();
                    Color c = JColorChooser.showDialog(ColorChooserPanel.this, "Color",
                        cur instanceof Color ? (Color) cur : Color.white);
                    if (c != null) {
                        select(c);
                    }
                }
            });
            buttons.add(b);
        }
        if (buttons.getComponentCount() > 0) {
            add(buttons, BorderLayout.SOUTH);
        }
    }

    static String toText(Color c) {
        return c == null ? "" : String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /** A filled square with a dark frame. */
    static class SwatchIcon implements Icon {
        private Color _color;
        private int _size;

        SwatchIcon(Color color, int size) {
            _color = color;
            _size = size;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            if (_color != null) {
                g.setColor(_color);
                g.fillRect(x, y, _size, _size);
            }
            g.setColor(Color.darkGray);
            g.drawRect(x, y, _size - 1, _size - 1);
        }

        public int getIconWidth() { return _size; }
        public int getIconHeight() { return _size; }
    }
}
