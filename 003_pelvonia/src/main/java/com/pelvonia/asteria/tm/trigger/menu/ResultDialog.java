/*
 * Modal dialog that reports an import with a summary line of the project and trigger counts from
 * the ImportResult, a Close button and a details toggle. The details pane holds the result's
 * messages in a scrollable text area. It starts hidden and is shown or hidden by the toggle, which
 * re-packs the dialog each time so its height follows. Closing only hides the dialog, and the
 * caller disposes it.
 */
package com.pelvonia.asteria.tm.trigger.menu;

import com.pelvonia.asteria.flowengine2.interfaces.ImportResult;
import com.pelvonia.asteria.gui.util.MessageUtil;
import com.pelvonia.asteria.tm.resource.UI;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * インポート結果ダイアログ
 *
 */
class ResultDialog extends JDialog {
    /**
     * Shared between init, which adds it to the layout, and the toggle listener, which flips its
     * visibility.
     */
    private JPanel _pnlDetail;
//------------------------------------------------------------
    public ResultDialog(JDialog parent, ImportResult ret) {
        super(parent, UI.LABEL_IMPORT_RESULT, true);
        init(ret);
        // Placed after init so pack has sized the dialog before it is centred on the parent.
        setLocationRelativeTo(parent);
    }
//------------------------------------------------------------
    public ResultDialog(JFrame parent, ImportResult ret) {
        super(parent, UI.LABEL_IMPORT_RESULT, true);
        init(ret);
        setLocationRelativeTo(parent);
    }
//------------------------------------------------------------
    private void init(ImportResult ret) {
        // Hiding lets a modal setVisible(true) return while leaving disposal to the caller.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        
        // The project count fills the first placeholder of the message format and the trigger
        // count fills the second.
        String msg = MessageUtil.getFormatString(UI.IMPORT_TRIGGERS,
                    new Integer(ret.getProjectCount()),
                    new Integer(ret.getTriggerCount()));
        JLabel lblMsg = new JLabel(msg);
        lblMsg.setBorder(new EmptyBorder(2, 5, 2, 5));

        JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JButton btnClose = new JButton(UI.LABEL_CLOSE);
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        pnlFoot.add(btnClose);
        pnlFoot.add(createDetailButton());

        _pnlDetail = createDetailPane(ret);

        //---------------------
        getContentPane().setLayout(new JideBoxLayout(getContentPane(), JideBoxLayout.Y_AXIS));
        getContentPane().add(lblMsg, JideBoxLayout.FIX);
        getContentPane().add(pnlFoot, JideBoxLayout.FIX);
        // Only the details pane is VARY, so the text area takes any extra height while it is
        // shown.
        getContentPane().add(_pnlDetail, JideBoxLayout.VARY);

        pack();
    }
//------------------------------------------------------------
    private JPanel createDetailPane(ImportResult ret) {
        StringBuffer buf = new StringBuffer();
        
        String[] messages = ret.getDetailMessages();
        for (int i = 0; i < messages.length; i++) {
            // Each message gets a trailing CRLF, so three messages give three lines plus a final
            // break, and an empty array gives an empty text area.
            buf.append(messages[i]).append("\r\n");
        }
        
        JTextArea textArea = new JTextArea(buf.toString());
        textArea.setWrapStyleWord(true);
        // Ten rows set the preferred height that pack uses when the pane becomes visible.
        textArea.setRows(10);

        JLabel label = new JLabel(UI.LABEL_DETAIL);

        JPanel panel = new JPanel(new BorderLayout(6, 6));
        panel.add(new JScrollPane(textArea));
        panel.add(label, BorderLayout.NORTH);
        // setLabelFor ties the label to the text area for keyboard and accessibility focus.
        label.setLabelFor(textArea);

        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
        // Starts hidden so the first pack sizes the dialog for the summary and buttons only.
        panel.setVisible(false);
        
        return panel;
    }
//------------------------------------------------------------
    private JButton createDetailButton() {
        // Declared final so the listener can change the button's own text; ">>" shows the pane can
        // be expanded and "<<" that it can be collapsed.
        final JButton btnDetail = new JButton(UI.LABEL_DETAIL + " >>");
        btnDetail.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (_pnlDetail.isVisible()) {
                    _pnlDetail.setVisible(false);
                    btnDetail.setText(UI.LABEL_DETAIL + " >>");
                    // Re-packing after each change resizes the dialog to fit whether or not the
                    // pane is visible.
                    pack();
                }
                else {
                    _pnlDetail.setVisible(true);
                    btnDetail.setText("<< " + UI.LABEL_DETAIL);
                    pack();
                }
            }
        });
        
        return btnDetail;
    }

}
