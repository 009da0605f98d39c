/*
 * Lets the user view and change every version-control property of one path. The FileInfo from a
 * GetProperty command without a property name is read for svnPropertyNames, a newline-separated
 * list of names, and for each named value. These feed an SVNPropertiesDialog, whose SetProperty
 * command is given the path and run, followed by a refresh.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.GetProperty;
import com.pelvonia.asteria.vc.command.SetProperty;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;

class EditPropertyAction extends AbstractAction {
    private HomeNode _hn;
    private String _filepath;

    public EditPropertyAction(HomeNode hn, String filepath) {
        putValue(NAME, UI.LABEL_EDIT_VC_PROPERTY);
        _hn = hn;
        _filepath = filepath;
    }

    public void actionPerformed(ActionEvent e) {
        GetProperty get = new GetProperty();
        get.setFilePath(_filepath);
        FileManager fm = _hn.getFileManager();
        try {
            CommandResult result = fm.versionControl(get);
            FileInfo info = (FileInfo)result.getList().get(0);
            String propNames = info.getProperty("svnPropertyNames");
            SVNProperties svnProps = new SVNProperties();
            List propList = new ArrayList();
            // Names are split on newlines, and StringTokenizer skips empty tokens, so
            // "svn:ignore\nsvn:eol-style" yields two entries and blank lines add none. A null or
            // empty list opens the dialog with no properties.
            if (propNames != null && propNames.length() > 0) {
                StringTokenizer st = new StringTokenizer(propNames, "\n");
                while (st.hasMoreTokens()) {
                    String propName = st.nextToken();
                    String propValue = info.getProperty(propName);
                    propList.add(propName);
                    svnProps.addItem(propName, propValue);
                }
            }

            SetProperty set = null;
            SVNPropertiesDialog dlg = new SVNPropertiesDialog(
                    Application.getInstance().getMainFrame(),
                    propList,
                    svnProps);
            try {
                dlg.setVisible(true);
                // Cancelling returns before any write; the finally block still disposes the
                // dialog.
                if (!dlg.isOK())
                    return;
                set = dlg.getSetProperty();
                set.setFilePath(_filepath);
            } finally {
                dlg.dispose();
            }
            // set is always non-null here, because the cancel path has already returned.
            fm.versionControl(set);
            VersionControlUtil.refresh(_hn, _filepath);
        } catch (IOException ex) {
            MessageDialog.showError(ex);
        }
    }
}
