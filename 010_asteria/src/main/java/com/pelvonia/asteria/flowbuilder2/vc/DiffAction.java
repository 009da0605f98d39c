/*
 * Compares two revisions of repository paths. When a DiffCommand is registered for the new path,
 * both revisions are downloaded into the application work directory and handed to that command,
 * titled with binder names when both paths are binders. Otherwise a Diff version-control command
 * runs and its text output is shown in a DiffDialog. The constructor taking a parent dialog makes
 * that dialog modal over the parent, while the titled constructor leaves the parent null so the
 * dialog opens non-modal over the main frame.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.diff.DiffCommand;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.Diff;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

class DiffAction extends AbstractAction {
    private HomeNode _hn;
    private String _oldpath;
    private long _oldRevision;
    private String _newpath;
    private long _newRevision;
    /**
     * Null unless the dialog-parent constructor is used; it decides both the owner and the
     * modality of the DiffDialog.
     */
    private JDialog _parent;

    public DiffAction(HomeNode hn, String oldpath, long oldRevision,
            String newpath, long newRevision, String title) {
        putValue(NAME, title);
        _hn = hn;
        _oldpath = oldpath;
        _oldRevision = oldRevision;
        _newpath = newpath;
        _newRevision = newRevision;
    }

    public DiffAction(HomeNode hn, String oldpath, long oldRevision,
            String newpath, long newRevision, JDialog parent) {
        this(hn, oldpath, oldRevision, newpath, newRevision, UI.LABEL_DIFF);
        _parent = parent;
    }

    public void actionPerformed(ActionEvent e) {
        // The new path alone decides which diff route is taken; the old path's type is not
        // checked.
        DiffCommand diff = DiffCommand.getDiffCommand(_newpath);
        if (diff != null) {
            doLocalDiff(diff);
        } else {
            doUnifiedDiff();
        }
    }

    private void doLocalDiff(DiffCommand diff) {
        FileManager fm = _hn.getFileManager();
        try {
            // local diff가 지원되는 파일은 먼저 파일로 다운받은 후 diff
            File workDir = Application.getInstance().getWorkDir();
            String oldName = getFileName(_oldpath, _oldRevision);
            String newName = getFileName(_newpath, _newRevision);
            File oldFile = new File(workDir, oldName);
            File newFile = new File(workDir, newName);
            // Both downloads finish before the diff runs, and the files are removed only when the
            // JVM exits, so they still exist after execute returns.
            fm.downloadToFile(_oldpath, _oldRevision, oldFile);
            fm.downloadToFile(_newpath, _newRevision, newFile);
            oldFile.deleteOnExit();
            newFile.deleteOnExit();

            diff.execute(oldFile, newFile, getDiffTitle());
        }
        catch (IOException ex) {
            MessageDialog.showError(ex);
        }
    }

    /**
     * Builds a title like Name(path)[rev] - Name(path)[rev] only when both paths resolve to binder
     * nodes; in every other case it returns null and the diff command gets a null title.
     */
    private String getDiffTitle() {
        FileNode fn1 = _hn.getFileNode(_oldpath);
        FileNode fn2 = _hn.getFileNode(_newpath);
        if (fn1 instanceof BinderNode && fn2 instanceof BinderNode) {
            StringBuilder buf = new StringBuilder();
            buf.append(((BinderNode)fn1).getBinderName())
                .append("(").append(fn1.getFilePath())
                .append(")[").append(VersionControlUtil.getRevisionStr(_oldRevision))
                .append("] - ")
                .append(((BinderNode)fn2).getBinderName())
                .append("(").append(fn2.getFilePath())
                .append(")[").append(VersionControlUtil.getRevisionStr(_newRevision))
                .append("]");

            return buf.toString();
        }

        return null;
    }

    /**
     * Keeps only the last path segment and puts the revision string r before the extension, so
     * flows/order.xml becomes order-r.xml and README becomes README-r. Dots in directory names are
     * ignored because the directory part is cut off first.
     */
    private static String getFileName(String path, long revision) {
        int idx = path.lastIndexOf('/');
        if (idx != -1) {
            path = path.substring(idx + 1);
        }
        String ext = "";
        idx = path.lastIndexOf('.');
        if (idx != -1) {
            ext = path.substring(idx);
            path = path.substring(0, idx);
        }
        return path + "-"
            + VersionControlUtil.getRevisionStr(revision, false) + ext;
    }

    private void doUnifiedDiff() {
        FileManager fm = _hn.getFileManager();
        // For the -2/-5 pair, the old revision is replaced by the file's workingRevision property
        // when it is present. An IO or parse failure keeps -2. The field itself is overwritten, so
        // later runs of this action reuse the resolved number.
        if (_oldRevision == -2 && _newRevision == -5) {
        	try {
                FileInfo info = fm.getFileInfo(_oldpath);
                String strRevision = info.getProperty("workingRevision");
                if (strRevision !=null) {
                    _oldRevision = Integer.parseInt(strRevision);
                }
			} catch (IOException e) {
				// Ignore IOException
			} catch (NumberFormatException e) {
				// Ignore NumberFormatException
			}
        }
        Diff command = new Diff();
        command.setOldPath(_oldpath);
        command.setNewPath(_newpath);
        command.setOldRevision(Long.toString(_oldRevision));
        command.setNewRevision(Long.toString(_newRevision));
        try {
            CommandResult result = fm.versionControl(command);
            DiffDialog dlg = null;
            if (_parent == null) {
                dlg = new DiffDialog(Application.getInstance().getMainFrame(),
                        UI.LABEL_DIFF, result);
            } else {
                dlg = new DiffDialog(_parent, UI.LABEL_DIFF, result);
            }
            dlg.setVisible(true);
        }
        catch (IOException ex) {
            MessageDialog.showError(ex);
        }
    }
}
