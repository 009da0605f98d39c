/*
 * Commit action plugged into the FileSelectAction flow, built either from one path or from a set
 * of files. getCommand turns the selection dialog's message, keep-lock choice and selected files
 * into a Commit. postAction then adjusts the home node's state, refreshes it and reports the
 * outcome.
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

import java.io.IOException;
import java.util.List;

import javax.swing.Action;

public class CommitAction extends FileSelectAction {
  /**
   * コンストラクタ
   *
   * @param hn HomeNode
   * @param filepath 対象ファイルのHOMEからの相対パス
   */
  public CommitAction(HomeNode hn, String filepath) {
    super(hn, filepath);
    this.putValue(Action.SMALL_ICON, IconConstants.getImageIcon("vcCommit24.png"));
  }

  /**
   * コンストラクタ
   *
   * @param hn HomeNode
   * @param files 対象ファイルリスト
   */
  public CommitAction(HomeNode hn, FileInfo[] files) {
    super(hn, files);
    this.putValue(Action.SMALL_ICON, IconConstants.getImageIcon("vcCommit24.png"));
  }

  /**
   * @see com.pelvonia.asteria.flowbuilder2.vc.FileSelectAction#getLabel()
   */
  @Override
  protected String getLabel() {
    return UI.LABEL_COMMIT;
  }

  /**
   * @see com.pelvonia.asteria.flowbuilder2.vc.FileSelectAction#getListKind()
   */
  @Override
  protected int getListKind() {
    return 2;
  }

  /**
   * @see com.pelvonia.asteria.flowbuilder2.vc.FileSelectAction#getCommand(com.pelvonia.asteria.flowbuilder2.vc.FileSelectDialog)
   */
  @Override
  protected FileCommand getCommand(FileSelectDialog dlg) {
    Commit command = new Commit();
    command.setMessage(dlg.getMessage());
    command.setKeepLocks(dlg.isKeepLock());

    // Recursion is turned on only when at least one selected entry is a deleted directory; the
    // loop stops at the first such entry, and any other selection commits without recursion.
    boolean bRecurse = false;
    List<FileInfo> targetList = dlg.getSelectedFiles();
    for (int i = 0; i < targetList.size(); i++) {
      FileInfo info = targetList.get(i);
      if (info.isDirectory() && VersionStatus.DELETED.equals(info.getVersionStatus())) {
        bRecurse = true;
        break;
      }
    }
    command.setRecurse(bRecurse);

    return command;
  }

  /**
   * @see com.pelvonia.asteria.flowbuilder2.vc.FileSelectAction#postAction(com.pelvonia.asteria.vc.command.FileCommand, com.pelvonia.asteria.vc.command.CommandResult)
   */
  @Override
  protected void postAction(FileCommand command, CommandResult result) {
    // A node that was unversioned before the commit is set to NORMAL directly, without querying
    // its status again.
    if (getFilePath() != null) {
      FileNode node = getHomeNode().getFileNode(getFilePath());
      if (node != null && VersionStatus.UNVERSIONED.equals(node.getVersionStatus())) {
        node.setVersionStatus(VersionStatus.NORMAL);
      }
    }

    updateProjectReadOnlyStatus(result.getList(), true);
    try {
      // A failed refresh is ignored so that the commit outcome is still reported below.
      getHomeNode().refresh();
    } catch (IOException ex) {
    }

    // The error dialog appears only when the commit failed and carries a message code; every other
    // case, including a failure without a code, shows message 1244 with the file count and the
    // revision text.
    if (!result.isSucceed() && result.getMsgCode() != null) {
      MessageDialog.showError(new IOException(VersionControlUtil.getMsgText(result.getMsgCode())));
    } else {
      String revStr = result.getRevision();
      MessageDialog.showMessage(
        1244,
        Integer.toString(command.getFileCount()), revStr);
    }
  }
}
