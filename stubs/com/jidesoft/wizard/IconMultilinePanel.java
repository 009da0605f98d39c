/*
 * Stand-in for com.jidesoft.wizard.IconMultilinePanel of the commercial JIDE Components (no
 * registry serves it). An icon (its first child, a JLabel) beside a wrapped, read-only text.
 */
package com.jidesoft.wizard;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class IconMultilinePanel extends JPanel {
    public IconMultilinePanel(Icon icon, String text) {
        super(new BorderLayout(8, 0));
        setOpaque(false);
        JLabel label = new JLabel(icon);
        label.setVerticalAlignment(SwingConstants.TOP);
        add(label, BorderLayout.WEST);
        JTextArea area = new JTextArea(text);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        area.setFont(UIManager.getFont("Label.font"));
        area.setBorder(BorderFactory.createEmptyBorder());
        add(area, BorderLayout.CENTER);
    }
}
