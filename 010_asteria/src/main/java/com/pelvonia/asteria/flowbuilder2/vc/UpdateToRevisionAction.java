/*
 * Wraps "update to revision" as a Swing action for one path or for several selected files, which
 * are stored as relative path strings. When the action fires, it shows UpdateToRevisionDialog and,
 * if the user confirms, runs the Update command that the dialog built through the home node's
 * FileManager. It then shows the outcome in an UpdateDialog and refreshes the version status of
 * the same paths. It may then offer conflict resolution for each conflicted file and finally
 * checks open binders against the result list.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Update;

import java.util.List;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

public class UpdateToRevisionAction extends AbstractAction {

  private HomeNode _hn;
  /**
   * Relative paths handed both to the dialog and to the status refresh after the update.
   */
  private String[] _files;
  
  public UpdateToRevisionAction(HomeNode hn, String filepath) {
    putValue(NAME, UI.LABEL_UPDATE_TO_REVISION);
    putValue(SMALL_ICON, IconConstants.getImageIcon("vcUpdate24.png"));
    _hn = hn;
    if(filepath != null) {
      _files = new String[1];
      _files[0] = filepath;
    }
    else {
      // A null path gives an empty array, so later loops over the paths run zero times instead of
      // failing.
      _files = new String[0];
    }
  }
  
  public UpdateToRevisionAction(HomeNode hn, FileInfo[] files) {
    putValue(NAME, UI.LABEL_UPDATE_TO_REVISION);
    putValue(SMALL_ICON, IconConstants.getImageIcon("vcUpdate24.png"));
    _hn = hn;
    _files = new String[files.length];
    for(int i = 0; i < _files.length; i++) {
      _files[i] = files[i].getRelativePath();
    }
  }

  public void actionPerformed(ActionEvent e) {
    // The dialog is modal, so setVisible blocks until the user closes it.
    UpdateToRevisionDialog dlg = new UpdateToRevisionDialog( Application.getInstance().getMainFrame(), UI.LABEL_UPDATE_TO_REVISION, _hn, _files);
    try {
      dlg.setVisible(true);
      if(!dlg.isOK()) return;
    }
    finally {
      // The dialog is disposed whether it was cancelled or confirmed; getCommand is still called
      // afterwards and reads the widget state left behind.
      dlg.dispose();
    }
    Update command = dlg.getCommand();
    FileManager fm = _hn.getFileManager();
    try {
      CommandResult result = fm.versionControl(command);
      UpdateDialog resultDlg = new UpdateDialog( Application.getInstance().getMainFrame(), UI.LABEL_UPDATE, result);
      resultDlg.setVisible(true);
      resultDlg.dispose();
      // 処理結果のステータスを再更新
      VersionControlUtil.refresh( _hn, _files);
      
      // Calling equals on the literal means a null revision simply fails the test rather than
      // throwing.
      if( "-1".equals(command.getRevision())) {
        // 最新リビジョンへアップデートした場合は、コンフリクトのファイルが
        // あったらマージダイアログを出す
        for(int i = 0; i < result.getList().size(); i++) {
          FileInfo fi = (FileInfo) result.getList().get( i);
          if( fi.getVersionStatus() == VersionStatus.CONFLICTED) {
            // Each conflicted file gets its own resolve action, run one after another with the
            // original event.
            ResolveConflictAction resolve = new ResolveConflictAction( _hn, fi.getRelativePath(), false);
            resolve.actionPerformed( e);
          }
        }
      }
      // The result list is cast unchecked, on the same assumption as the loop above that it holds
      // FileInfo entries.
      UpdateAction.checkOpenBinders( _hn, (List<FileInfo>)result.getList());
    }
    catch(IOException ex) {
      MessageDialog.showError(ex);
    }
  }
}
