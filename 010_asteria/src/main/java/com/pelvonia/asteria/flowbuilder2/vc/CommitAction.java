/*
 * Commit action built on FileSelectAction: it supplies the label, icon and list kind, and a Commit
 * command built from the selection dialog's message, keep-lock flag and chosen files. After the
 * commit it updates the node's local status and reports the file count and new revision. It can be
 * created for one path or for an explicit array of FileInfo entries.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Commit;
import com.pelvonia.asteria.vc.command.FileCommand;

import java.util.List;

import javax.swing.Action;

public class CommitAction extends FileSelectAction {
    public CommitAction(HomeNode hn, String filepath) {
        super(hn, filepath);
        putValue(Action.SMALL_ICON, IconConstants.getImageIcon("vcCommit24.png"));
    }

    public CommitAction(HomeNode hn, FileInfo[] files) {
        super(hn, files);
        putValue(Action.SMALL_ICON, IconConstants.getImageIcon("vcCommit24.png"));
    }

    protected String getLabel() {
        return UI.LABEL_COMMIT;
    }
    protected int getListKind() {
        return 2;
    }
    protected FileCommand getCommand(FileSelectDialog dlg) {
        Commit command = new Commit();
        command.setMessage(dlg.getMessage());
        command.setKeepLocks(dlg.isKeepLock());
        // VersionStatus.DELETED가 디렉토리에 존재하면, recurse = true
        boolean bRecurse = false;
        // The loop stops at the first selected directory whose status is DELETED; any other mix of
        // selected files leaves recursion off.
        List<FileInfo> targetList = dlg.getSelectedFiles();
        for (int i = 0; i < targetList.size(); i++) {
            FileInfo info = targetList.get(i);
            if (info.isDirectory()
                    && info.getVersionStatus() == VersionStatus.DELETED) {
                bRecurse = true;
                break;
            }
        }
        command.setRecurse(bRecurse);
        return command;
    }
    protected void postAction(FileCommand command, CommandResult result) {
        if (getFilePath() != null) {
            FileNode node = getHomeNode().getFileNode(getFilePath());
            // After a commit of a single path, an unversioned node is marked NORMAL locally so its
            // displayed state matches the commit; nodes with any other status, and paths with no
            // node, are left as they are.
            if (node != null
                    && node.getVersionStatus() == VersionStatus.UNVERSIONED) {
                node.setVersionStatus(VersionStatus.NORMAL);
            }
        }
        MessageDialog.showMessage(1244,
                Integer.toString(command.getFileCount()),
                result.getRevision());
    }
}
