/*
 * Stand-in for com.jidesoft.combobox.FontChooserPanel of the commercial JIDE Components (no
 * registry serves it). Lists the font families, with style check boxes and a size; OK picks the
 * font.
 */
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Builds a font from a family list, bold and italic boxes and a 1 to 200 size spinner; OK fires it
 * through select only once a family is chosen, and setSelectedObject loads a given Font into the
 * controls without firing.
 */
public class FontChooserPanel extends PopupPanel {
    private JList<String> _families = new JList<String>(
        GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    private JCheckBox _bold = new JCheckBox("Bold");
    private JCheckBox _italic = new JCheckBox("Italic");
    private JSpinner _size = new JSpinner(new SpinnerNumberModel(12, 1, 200, 1));

    public FontChooserPanel() {
        setLayout(new BorderLayout(2, 2));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        _families.setVisibleRowCount(10);
        add(new JScrollPane(_families), BorderLayout.CENTER);
        JPanel foot = new JPanel();
        foot.add(_bold);
        foot.add(_italic);
        foot.add(_size);
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String family = _families.getSelectedValue();
                if (family == null) {
                    return;
                }
                int style = (_bold.isSelected() ? Font.BOLD : 0) | (_italic.isSelected() ? Font.ITALIC : 0);
                select(new Font(family, style, ((Number) _size.getValue()).intValue()));
            }
        });
        foot.add(ok);
        add(foot, BorderLayout.SOUTH);
    }

    public void setSelectedObject(Object o) {
        super.setSelectedObject(o);
        if (o instanceof Font) {
            Font f = (Font) o;
            _families.setSelectedValue(f.getFamily(), true);
            _bold.setSelected(f.isBold());
            _italic.setSelected(f.isItalic());
            _size.setValue(Integer.valueOf(f.getSize()));
        }
    }
}
