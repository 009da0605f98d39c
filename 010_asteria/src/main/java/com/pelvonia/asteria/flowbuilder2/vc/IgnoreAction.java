/*
 * Adds files to the ignore list or removes them from it. The paths are turned into a
 * newline-separated pattern relative to one folder, sent as an Ignore command through the home's
 * file manager, and that folder is then refreshed. bCancel chooses removal and also picks the menu
 * label.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.Ignore;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * 指定したファイルを無視リストへ追加、または無視リストから削除する。
 */
class IgnoreAction extends AbstractAction {
    private HomeNode _hn;
    /**
     * Relative paths under the home; the single-path constructor stores one entry.
     */
    private String[] _files;
    private boolean _bCancel;

    public IgnoreAction(HomeNode hn, String filepath, boolean bCancel) {
        putValue(Action.NAME, bCancel
            ? UI.LABEL_REMOVE_IGNORE_LIST
            : UI.LABEL_ADD_IGNORE_LIST);
        putValue(Action.SMALL_ICON, IconConstants.getImageIcon("vcIgnore24.png"));
        _hn = hn;
        _files = new String[1];
        _files[0] = filepath;
        _bCancel = bCancel;
    }

    public IgnoreAction(HomeNode hn, FileInfo[] files, boolean bCancel) {
        putValue(Action.NAME, bCancel
            ? UI.LABEL_REMOVE_IGNORE_LIST
            : UI.LABEL_ADD_IGNORE_LIST);
        putValue(Action.SMALL_ICON, IconConstants.getImageIcon("vcIgnore24.png"));
        _hn = hn;
        _files = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            _files[i] = files[i].getRelativePath();
        }
        _bCancel = bCancel;
    }

    public void actionPerformed(ActionEvent e) {
        Ignore command = new Ignore();
        command.setCancel(_bCancel);
        // 対象ファイルリスト分、パターンを作成する。
        String dir = null;
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < _files.length; i++) {
            String filepath = _files[i];
            // The folder comes from the first path only, and every path is cut by its length plus
            // the slash, e.g. "flows/a.xml" and "flows/b.xml" give folder "flows" and a pattern of
            // "a.xml" and "b.xml", each followed by a newline.
            if (i == 0) {
                int idx = filepath.lastIndexOf('/');
                // A top-level first file leaves dir null, so every path is used as given and the
                // base folder is targeted.
                if (idx != -1) {
                    dir = filepath.substring(0, idx);
                }
            }
            if (dir != null) {
                filepath = filepath.substring(dir.length() + 1);
            }
            buf.append(filepath).append('\n');
        }
        command.setFilePath(dir);
        command.setPattern(buf.toString());
        FileManager fm = _hn.getFileManager();
        try {
            fm.versionControl(command);
            VersionControlUtil.refresh(_hn, dir);
        } catch (IOException ex) {
            // On failure the error is shown and the folder is not refreshed.
            MessageDialog.showError(ex);
        }
    }
}

/*
vi:ts=4:nowrap
*/
