/*
 * Shows the text output of a diff command in a read-only scrolling text area with a single OK
 * button. A JDialog owner makes it modal and a JFrame owner makes it non-modal; both constructors
 * share init. Closing by the button, the Escape key or the window close disposes it.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.vc.command.CommandResult;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

class DiffDialog extends JDialog {
    private JComboBox _cmbEncoding;
    private JTextArea _text;
    private CommandResult _result;

    public DiffDialog(JDialog parent, String title, CommandResult result) {
        super(parent, title, true);
        init(result);
    }

    public DiffDialog(JFrame parent, String title, CommandResult result) {
        super(parent, title, false);
        init(result);
    }

    private void init(
            CommandResult result) {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        _result = result;
        _text = new JTextArea(40, 80);
        _text.setWrapStyleWord(true);
        // The result bytes are decoded with the platform default charset.
        _text.setText(new String(result.getContent()));
        _text.setEditable(false);

        JPanel pnlMain = new JPanel(new BorderLayout());
        pnlMain.add(new JScrollPane(_text));

        JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnOK = new JButton(UI.OK);
        AbstractAction actClose = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                DiffDialog.this.setVisible(false);
                DiffDialog.this.dispose();
            }
        };
        btnOK.addActionListener(actClose);
        pnlFoot.add(btnOK);

        getContentPane().add(pnlMain);
        getContentPane().add(pnlFoot, BorderLayout.SOUTH);

        // Escape is bound on the root pane for any focused child, so it runs the same close action
        // as the OK button.
        InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
        ActionMap amap = getRootPane().getActionMap();
        amap.put("Close", actClose);
        pack();
        // This is set after pack, so the dialog always opens at 600 by 400 whatever the text
        // area's preferred 40-row by 80-column size.
        setSize(new Dimension(600, 400));
        setLocationRelativeTo(getParent());
    }
}
