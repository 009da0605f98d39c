/*
 * Scrollable, borderless vertical stack of components, used to list key checkboxes; init clears
 * the stack so it can be refilled.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * @ja テーブル・フィールドのキー チェックペイン
 */
public class KeyPane extends JScrollPane {

    private JPanel _panel = new JPanel();

    public KeyPane() {
        _panel.setLayout(new BoxLayout(_panel, BoxLayout.Y_AXIS));
        _panel.setBorder(BorderFactory.createEmptyBorder());
        this.setViewportView(_panel);
        this.setBorder(BorderFactory.createEmptyBorder());
    }

    public void addComponent(Component comp) {
        _panel.add(comp);
    }

    public void init() {
        // Removes every added component; KeyWizardPage clears the stack before adding a fresh set
        // so checkboxes from an earlier preparation do not remain.
        _panel.removeAll();
    }
}
