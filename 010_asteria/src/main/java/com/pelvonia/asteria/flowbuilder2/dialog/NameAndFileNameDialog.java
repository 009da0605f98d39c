/*
 * Edits an object's name and file name together and checks both when OK is pressed. The
 * constructor records the starting file name's extension and registers two text fields under UI
 * keys. doOkAction reads those fields back, adds the extension if needed and rejects a path the
 * HomeNode already reports as existing. Callers read the results through getName and getFileName.
 */
package com.pelvonia.asteria.flowbuilder2.dialog;

import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JTextField;

public class NameAndFileNameDialog extends DialogBase {
    private HomeNode _home;
    private String _dir;
    private String _filename;
    private String _name;
    private String _ext;

    public NameAndFileNameDialog(JFrame parent, String title, HomeNode home, String dir, String name, String filename) {
        super(parent, title);

        _home = home;
        _dir = dir;
        _name = name;
        _filename = filename;
        // The initial file name must contain a dot: otherwise lastIndexOf returns -1 and
        // substring(-1) throws. For "main.flow" the extension is ".flow".
        _ext = filename.substring(filename.lastIndexOf('.'));

        JTextField txtName = new JTextField(40);
        txtName.setText(name);
        addFieldComponent(UI.LABEL_NAME, txtName);

        JTextField txtFilename = new JTextField(40);
        txtFilename.setText(filename);
        addFieldComponent(UI.FILENAME, txtFilename);

        setup();
    }

    protected boolean doOkAction(ActionEvent e) {
        JTextField text = (JTextField)getFieldComponent(UI.LABEL_NAME);
        _name = text.getText();

        if (_name == null || _name.length() == 0) {
            MessageDialog.showError(2000,
                UI.LABEL_OBJECT, _name);
            text.requestFocus();
            text.selectAll();
            return false;
        }

        text = (JTextField)getFieldComponent(UI.FILENAME);
        _filename = text.getText();

        if (_filename == null || _filename.length() == 0) {
            MessageDialog.showError(2000,
                UI.LABEL_FILE, _filename);
            text.requestFocus();
            text.selectAll();
            return false;
        }

        // keep the original file's extension
        if (!_filename.endsWith(_ext))
            _filename += _ext;

        // The checked path is the directory and the adjusted name joined directly, and a null home
        // skips the check.
        if (_home != null && _home.isFileNameExists(_dir + _filename)) {
            MessageDialog.showError(2084, _dir + _filename);
            text.requestFocus();
            text.selectAll();
            return false;
        }

        return true;
    }

    /**
     * Both fields are overwritten during validation. After a rejected OK, the name may already
     * hold the new text while the file name still holds the old value.
     */
    public String getName() { return _name; }
    public String getFileName() { return _filename; }
}
