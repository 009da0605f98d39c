/*
 * Opens a modal dialog for editing the report design settings: title, author and colour pattern.
 * Each time the action runs it builds a new dialog, fills it from DBReportConfig.getDesignConfig,
 * and shows it. Save writes the current field values back with saveDesignConfig. The combo box
 * shows localized labels, which are mapped to and from the stored PATTERN_BLUE, PATTERN_GREEN and
 * PATTERN_GRAY keys.
 */
package com.pelvonia.tool.report.ui.menu;

import com.pelvonia.asteria.definition.Struct;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.tool.report.conf.DBReportConfig;
import com.pelvonia.tool.report.resource.UiResources;
import com.pelvonia.tool.report.ui.MainFrame;
import com.pelvonia.tool.report.ui.util.SpringUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class SettingAction extends AbstractAction {

    /**
     * The concrete MainFrame is needed because it serves as the owner frame of the modal dialog.
     */
    private MainFrame _app;

    /**
     * These fields are reassigned by every new dialog, and the Save handler reads whatever the
     * latest dialog set.
     */
    private JTextField _txtTitle;
    private JTextField _txtAuthor;
    private JComboBox  _selectDesign;

    public SettingAction(MainFrame app) {

        _app = app;

        int mnemonicKey = KeyEvent.VK_S;
        putValue(NAME, UiResources.get("MENU_SETTING"));
        putValue(AbstractAction.MNEMONIC_KEY, new Integer(mnemonicKey));
    }

    public void actionPerformed(ActionEvent e) {

        // The dialog is modal, so setVisible blocks until Close or the window button hides it.
        SettingDialog dialog = new SettingDialog();
        dialog.setVisible(true);
    }

    class SettingDialog extends JDialog {

        public SettingDialog() {
            super(_app, UiResources.get("SETTING_DIALOG_TITLE"), true);
            // Closing only hides the dialog; a new one is built on the next invocation anyway.
            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.CENTER));
            JButton btnSave = new JButton(UiResources.get("SAVE"));
            btnSave.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Save can be pressed several times, and the dialog stays open after each
                    // save.
                    DBReportConfig.saveDesignConfig(_txtTitle.getText(), _txtAuthor.getText(), getSelectedDesign());
                    MessageDialog.showMessage(UiResources.get("MSG_SAVED"));
                }
            });
            JButton btnClose = new JButton(UiResources.get("CLOSE"));
            btnClose.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            });

            pnlFoot.add(btnSave);
            pnlFoot.add(btnClose);

            /////////////////////////////////////////
            Struct designData = DBReportConfig.getDesignConfig();
            // Values are read fresh from the config each time the dialog is built, so a reopened
            // dialog shows the last saved settings.
            String title  = designData.getValue("TITLE");
            String author = designData.getValue("AUTHOR");
            String color  = designData.getValue("COLOR");

            JPanel pnlMain = new JPanel(new SpringLayout());

            JLabel lblTitle = new JLabel(UiResources.get("SPECIFICATION_TITLE"));
            JLabel lblAuthor = new JLabel(UiResources.get("SPECIFICATION_AUTHOR"));
            JLabel lblDesign = new JLabel(UiResources.get("SPECIFICATION_DESIGN"));
            _txtTitle  = new JTextField(title);
            _txtAuthor = new JTextField(author);
            _selectDesign = new JComboBox();
            _selectDesign.addItem(UiResources.get("DESIGN_BLUE"));
            _selectDesign.addItem(UiResources.get("DESIGN_GREEN"));
            _selectDesign.addItem(UiResources.get("DESIGN_GRAY"));
            
            // An unknown or null colour leaves the combo's default selection, which is the first
            // item added (blue). For example, "PATTERN_GREEN" selects index 1.
            if     ("PATTERN_BLUE".equals(color))  _selectDesign.setSelectedIndex(0);
            else if("PATTERN_GREEN".equals(color)) _selectDesign.setSelectedIndex(1);
            else if("PATTERN_GRAY".equals(color))  _selectDesign.setSelectedIndex(2);
            
            pnlMain.add(lblTitle);
            pnlMain.add(_txtTitle);

            pnlMain.add(lblAuthor);
            pnlMain.add(_txtAuthor);

            pnlMain.add(lblDesign);
            pnlMain.add(_selectDesign);

            // Lays out a 3-row, 2-column grid with 6-pixel margins and gaps. This needs exactly
            // six children added in label–field row order, as above.
            SpringUtilities.makeCompactGrid(pnlMain, 3, 2, 6, 6, 6, 6);

            /////////////////////////////////////////
            getContentPane().add(pnlMain,BorderLayout.NORTH);
            getContentPane().add(pnlFoot,BorderLayout.SOUTH);

            // The minimum size is set before pack, so the dialog is never packed smaller than 300
            // by 200.
            setMinimumSize(new Dimension(300,200));
            pack();
            setLocationRelativeTo(_app);
        }

        /**
         * Compares the displayed text with the resource labels. Anything that is not the blue or
         * green label is saved as PATTERN_GRAY.
         */
        private String getSelectedDesign() {

            String select = _selectDesign.getSelectedItem().toString();
            if     (UiResources.get("DESIGN_BLUE").equals(select))  return "PATTERN_BLUE";
            else if(UiResources.get("DESIGN_GREEN").equals(select)) return "PATTERN_GREEN";
            else return "PATTERN_GRAY";
        }
    }
}
