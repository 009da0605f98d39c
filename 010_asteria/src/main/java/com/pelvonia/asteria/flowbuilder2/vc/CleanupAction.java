/*
 * Menu action that runs a Cleanup version-control command on one path through the home node's file
 * manager, then reports the cleaned path or shows the IOException if the command fails.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.vc.command.Cleanup;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

class CleanupAction extends AbstractAction {
    private HomeNode _hn;
    private String _filepath;

    public CleanupAction(HomeNode hn, String filepath) {
        putValue(NAME, UI.LABEL_CLEANUP);
        _hn = hn;
        _filepath = filepath;
    }

    public void actionPerformed(ActionEvent e) {
        Cleanup command = new Cleanup();
        command.setFilePath(_filepath);
        FileManager fm = _hn.getFileManager();
        try {
            fm.versionControl(command);
            String path = _filepath;
            // A null path is reported with the <HOME> placeholder rather than the text null.
            if (path == null) {
                path = "<HOME>";
            }
            MessageDialog.showMessage(1245, path);
        } catch (IOException ex) {
            MessageDialog.showError(ex);
        }
    }
}
