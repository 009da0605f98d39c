/*
 * Stand-in for com.jidesoft.wizard.DefaultWizardPage of the commercial JIDE Components (no
 * registry serves it). A wizard page whose items (texts, components, spaces) are stacked top to
 * bottom, "Wizard.gap" of WizardStyle apart.
 */
package com.jidesoft.wizard;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class DefaultWizardPage extends AbstractWizardPage {
    private JPanel _contentPane;
    private int _gap;
    private int _row;
    private Component _filler;

    public DefaultWizardPage(String title) {
        super(title);
    }

    public DefaultWizardPage(String title, String description) {
        super(title, description);
    }

    public DefaultWizardPage(String title, String description, Icon icon) {
        super(title, description, icon);
    }

    protected JComponent createContentPane() {
        return createDefaultConentPane();
    }

    /** The stacking panel; the gap is read from WizardStyle as the panel is made. */
    protected JComponent createDefaultConentPane() {
        _gap = WizardStyle.getInt("Wizard.gap");
        _contentPane = new JPanel(new GridBagLayout());
        _contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        _contentPane.setBackground(getBackground());
        return _contentPane;
    }

    public JPanel getContentPane() {
        return _contentPane;
    }

    /** Adds a wrapped, read-only text. */
    public void addText(String text) {
        JTextArea area = new JTextArea(text);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        area.setFont(UIManager.getFont("Label.font"));
        area.setBorder(BorderFactory.createEmptyBorder());
        addComponent(area);
    }

    /** Adds a component filling the width. */
    public void addComponent(Component c) {
        addComponent(c, false);
    }

    /** Adds a component filling the width, and with fillAll also the remaining height. */
    public void addComponent(Component c, boolean fillAll) {
        if (_contentPane == null) {
            return;
        }
        if (_filler != null) {
            _contentPane.remove(_filler);
        }
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = _row++;
        gc.weightx = 1;
        gc.weighty = fillAll ? 1 : 0;
        gc.fill = fillAll ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.insets = new Insets(_row == 1 ? 0 : _gap, 0, 0, 0);
        _contentPane.add(c, gc);
        // A filler below the last item keeps the items at the top.
        _filler = Box.createGlue();
        gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 10000;
        gc.weighty = 1;
        _contentPane.add(_filler, gc);
        _contentPane.revalidate();
    }

    /** Adds an empty line. */
    public void addSpace() {
        addComponent(Box.createVerticalStrut(Math.max(_gap, 1) * 2));
    }
}
