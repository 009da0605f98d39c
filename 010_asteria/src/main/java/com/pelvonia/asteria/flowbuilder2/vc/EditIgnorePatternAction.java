/*
 * Edits the svn:ignore property of one path. It reads the current value through a GetProperty
 * command, lets the user change it in a PropertyEditDialog on the main frame, writes the result
 * back with SetProperty and refreshes the path's view. Cancelling the dialog ends the action
 * without writing, and an IOException from either command is shown as an error.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.GetProperty;
import com.pelvonia.asteria.vc.command.SetProperty;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;

class EditIgnorePatternAction extends AbstractAction {
    private static final String SVN_IGNORE = "svn:ignore";
    private HomeNode _hn;
    private String _filepath;

    public EditIgnorePatternAction(HomeNode hn, String filepath) {
        putValue(NAME, UI.LABEL_EDIT_IGNORE_PATTERN);
        _hn = hn;
        _filepath = filepath;
        putValue(Action.SMALL_ICON,
                IconConstants.getImageIcon("vcIgnore24.png")
                );
    }

    public void actionPerformed(ActionEvent e) {
        GetProperty get = new GetProperty();
        get.setFilePath(_filepath);
        get.setPropertyName(SVN_IGNORE);
        FileManager fm = _hn.getFileManager();
        try {
            CommandResult result = fm.versionControl(get);
            // Only the first entry of the result list is read for the property value.
            FileInfo info = (FileInfo)result.getList().get(0);
            String value = info.getProperty(SVN_IGNORE);

            PropertyEditDialog dlg = new PropertyEditDialog(
                    Application.getInstance().getMainFrame(),
                    UI.LABEL_EDIT_IGNORE_PATTERN,
                    value,
                    UI.DESC_EDIT_IGNORE_PATTERN);
            // The finally block disposes the dialog on both the OK and cancel paths, including the
            // early return.
            try {
                dlg.setVisible(true);
                if (!dlg.isOK())
                    return;
                value = dlg.getValue();
            } finally {
                dlg.dispose();
            }

            SetProperty set = new SetProperty();
            set.setFilePath(_filepath);
            set.setProperty(SVN_IGNORE, value);
            fm.versionControl(set);
            // The refresh runs only after the property write succeeds, since an IOException skips
            // straight to the error dialog.
            VersionControlUtil.refresh(_hn, _filepath);
        } catch (IOException ex) {
            MessageDialog.showError(ex);
        }
    }
}
