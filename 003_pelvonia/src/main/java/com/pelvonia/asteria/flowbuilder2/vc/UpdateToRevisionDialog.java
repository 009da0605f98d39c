/*
 * Builds the modal dialog that updates the given files either to HEAD or to a revision the user
 * types or picks from the log, then turns those choices into an Update command. The constructor
 * lays out a revision panel and, except for Git homes, a panel of recursion and externals options.
 * The revision text field decides which radio button is selected. The caller shows the dialog,
 * checks isOK, and only then calls getCommand, which reads the widget states at that moment.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.vc.command.Update;
import com.pelvonia.gui.util.DialogCloser;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.gui.util.TextHandler;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

class UpdateToRevisionDialog extends JDialog {
    private HomeNode _hn;
    /**
     * Paths handed unchanged to the log dialog and to each Update command; getCommand iterates
     * over them, so the array must not be null by then.
     */
    private String[] _files;

    private DialogCloser _closer;

    private JRadioButton _rbHead;
    private JRadioButton _rbRevision;
    private JTextField _txtRevision;
    private JCheckBox _chkRecursive;
    private JCheckBox _chkOmitExternals;

    public UpdateToRevisionDialog(JFrame parent, String title, HomeNode hn, String[] files) {
        // The third argument makes the dialog modal, so setVisible blocks the caller until the
        // dialog closes and isOK can be read afterwards.
        super(parent, title, true);
        _hn = hn;
        _files = files;

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        SpringLayout layout = new SpringLayout();
        JPanel pnlRevision = new JPanel(layout);
        pnlRevision.setBorder(new TitledBorder(UI.LABEL_REVISION));
        _rbHead = new JRadioButton(UI.LABEL_HEAD_REVISION, true);
        pnlRevision.add(_rbHead);
        JButton btnLog = new JButton(UI.LABEL_DISPLAY_LOG);
        btnLog.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doLog();
                }
            }
        );
        pnlRevision.add(btnLog);
        _rbRevision = new JRadioButton(UI.LABEL_REVISION);
        pnlRevision.add(_rbRevision);
        _txtRevision = new JTextField("0", 8);
        // The field is emptied before the document listener is attached, so this change does not
        // touch the radio buttons and HEAD stays selected at first.
        _txtRevision.setText("");
        _txtRevision.getDocument().addDocumentListener(
            new TextHandler() {
                public void textChanged(String text) {
                    // Any text selects the revision option and an empty field falls back to HEAD;
                    // this also fires when doLog writes a revision into the field.
                    if (text != null && text.length() > 0) {
                        _rbRevision.setSelected(true);
                    } else {
                        _rbHead.setSelected(true);
                    }
                }
            }
        );
        pnlRevision.add(_txtRevision);

        // Grouping makes the two options exclusive, so selecting one from the listener deselects
        // the other.
        ButtonGroup bgRevision = new ButtonGroup();
        bgRevision.add(_rbHead);
        bgRevision.add(_rbRevision);

        // Arranges the four components in the order they were added as two rows of two: HEAD with
        // the log button, then the revision option with its field.
        SpringLayoutUtil.makeCompactGrid(layout, pnlRevision, 2, 2, 5, 5, 5, 5);

        SpringLayout layout2 = new SpringLayout();
        JPanel pnlOptions = new JPanel(layout2);
        _chkRecursive = new JCheckBox(UI.LABEL_UPDATE_RECURSIVE);
        _chkOmitExternals = new JCheckBox(UI.LABEL_OMIT_EXTERNALS);
        pnlOptions.add(_chkRecursive);    // unchecked
        pnlOptions.add(_chkOmitExternals);
        SpringLayoutUtil.makeCompactGrid(layout2, pnlOptions, 2, 1, 5, 5, 5, 5);

        _closer = new DialogCloser(this, true, true);

        getContentPane().add(pnlRevision, BorderLayout.NORTH);
        // Git의 경우 재귀적/omit 옵션을 표시하지 않음
        if(!"GIT".equals(_hn.getVersionControlType())) {
        	// Added without a constraint, so it fills the centre region; when it is left out for
        	// Git the checkboxes still exist unchecked and getCommand sends false for both
        	// options.
        	getContentPane().add(pnlOptions);
        }
        getContentPane().add(_closer, BorderLayout.SOUTH);

        // Packing first gives the dialog its final size, which centring on the parent needs.
        pack();
        setResizable(false);
        setLocationRelativeTo(getParent());
    }

    public boolean isOK() {
        return _closer.isOK();
    }

    private void doLog() {
        try {
            // The log dialog shows the same files; if it is confirmed, its chosen revision goes
            // into the text field, and the document listener then selects the revision option. An
            // IOException is reported and leaves the field unchanged.
            LogDialog dlg = LogDialog.create(_hn, _files, true);
            dlg.setVisible(true);
            if (dlg.isOK()) {
                _txtRevision.setText(dlg.getSelectedRevision());
            }
            dlg.dispose();
        } catch (IOException ex) {
            MessageDialog.showError(ex);
        }
    }

    public Update getCommand() {
        Update command = new Update();
        // Force is set on every command built here, whatever options are chosen.
        command.setForce(true);
        for (int i = 0; i < _files.length; i++) {
            command.add(_files[i]);
        }

        // setRevision is called only when the revision option is chosen and the text is neither
        // empty nor "0"; for example, the option selected with "0" typed yields a command with no
        // revision set.
        if (_rbRevision.isSelected() && !StringUtil.isEmpty(_txtRevision.getText()) && !_txtRevision.getText().equals("0")) {
            command.setRevision(_txtRevision.getText());
        }
        command.setRecurse(_chkRecursive.isSelected());
        command.setIgnoreExternals(_chkOmitExternals.isSelected());

        return command;
    }
}
