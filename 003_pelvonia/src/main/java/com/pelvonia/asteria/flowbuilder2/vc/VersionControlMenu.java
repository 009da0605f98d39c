/*
 * Builds the version-control submenu, choosing which actions appear and which are enabled from the
 * VersionStatus of what is selected. One constructor handles a single path under a home node,
 * where a missing node gets the directory actions and counts as versioned and not ignored. The
 * other handles the current selection of a file pane and offers an action only when every selected
 * entry qualifies for it. Both disable the whole menu while any status is still unknown. Git homes
 * skip cleanup and get an ignore-list commit, and stash support decides between applying and
 * creating a stash.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.FilePane;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.VersionStatus;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class VersionControlMenu extends JMenu {
    public VersionControlMenu(HomeNode hn, String filepath) {
        super(UI.LABEL_VERSION_CONTROL);

        // A null path yields no node, which takes the directory branch below.
        FileNode node = (filepath == null) ? null : hn.getFileNode(filepath);
        // 버전 정보가 구해지지 않은 상태에서 사용하지 못하게 함
        if (node != null && node.getVersionStatus() == null) {
            setEnabled(false);
            return;
        }

        boolean bVersioned = isVersioned(node);
        boolean bIgnored = isIgnored(node);

        JMenuItem item = null;
        // Directories and the missing node share one set of actions, enabled from bVersioned and
        // bIgnored rather than from the exact status.
        if (node == null || node.isDirectory()) {
            item = add(new LogAction(hn, filepath));
            item.setEnabled(bVersioned);
            
            add(new CheckChangesAction(hn, filepath));
            addSeparator();

            item = add(new UpdateAction(hn, filepath));
            item.setEnabled(bVersioned);

            item = add(new UpdateToRevisionAction(hn, filepath));
            item.setEnabled(bVersioned);

            item = add(new CommitAction(hn, filepath));
            item.setEnabled(!bIgnored);

            item = add(new AddAction(hn, filepath));
            item.setEnabled(!bIgnored);

            item = add(new RevertAction(hn, filepath));
            item.setEnabled(!bIgnored);

            addSeparator();
            item = add(new LockAction(hn, filepath));
            item.setEnabled(bVersioned);

            item = add(new UnlockAction(hn, filepath));
            item.setEnabled(bVersioned);

            // An ignore action is offered only for an unversioned or ignored directory, with its
            // flag true in the ignored case.
            if (node != null) {
                VersionStatus vs = node.getVersionStatus();
                if (VersionStatus.UNVERSIONED.equals(vs)) {
                    add(new IgnoreAction(hn, filepath, false));
                } else if (VersionStatus.IGNORED.equals(vs)) {
                    add(new IgnoreAction(hn, filepath, true));
                }
            }

            // Ignore patterns and properties can be edited for versioned directories or when there
            // is no node.
            if (node == null || bVersioned) {
                add(new EditIgnorePatternAction(hn, filepath));
                add(new EditPropertyAction(hn, filepath));
            }
            
            // Git이 아닌 경우에만 cleanup 제공
            if(!"GIT".equals(hn.getVersionControlType())) {
                item = add(new CleanupAction(hn, filepath));
                item.setEnabled(bVersioned);            	
            }
            
            // stash 적용 또는 생성
            if(hn.isStashSupported()) {
            	if(hn.stashExists()) {
            		item = add(new StashApplyAction(hn));
            	} else {
            		item = add(new StashCreateAction(hn));
            	}
            }
            
            // Git의 ignore 목록 커밋
            if("GIT".equals(hn.getVersionControlType())) {
            	item = add(new CommitIgnoreListAction(hn));
            	item.setEnabled(bVersioned);
            }
        } else {
            // For a single file the status decides each enabled flag: commit and revert need
            // MODIFIED or ADDED, add needs UNVERSIONED, and lock and unlock follow the node's
            // current lock state.
            VersionStatus vs = node.getVersionStatus();
            // Modified, conflicted or replaced files get a diff labelled against the base and
            // updated files one labelled against head; other statuses get no diff.
            if (VersionStatus.MODIFIED.equals(vs) || VersionStatus.CONFLICTED.equals(vs) || VersionStatus.REPLACED.equals(vs)) {
                add(new DiffAction(hn, filepath, "-2", filepath, "-5", UI.LABEL_DIFF_BASE));
            } else if (VersionStatus.UPDATED.equals(vs)) {
                add(new DiffAction(hn, filepath, "-1", filepath, "-5", UI.LABEL_DIFF_HEAD));
            }
            add(new LogAction(hn, filepath));
            item = add(new CheckChangesAction(hn, filepath));

            addSeparator();
            // Unlike the directory branch, both update actions stay enabled for a file whatever
            // its status.
            add(new UpdateAction(hn, filepath));
            add(new UpdateToRevisionAction(hn, filepath));
            item = add(new CommitAction(hn, filepath));
            item.setEnabled(VersionStatus.MODIFIED.equals(vs) || VersionStatus.ADDED.equals(vs));
            item = add(new AddAction(hn, filepath));
            item.setEnabled(VersionStatus.UNVERSIONED.equals(vs));
            item = add(new RevertAction(hn, filepath));
            item.setEnabled(VersionStatus.MODIFIED.equals(vs) || VersionStatus.ADDED.equals(vs));
            if (VersionStatus.CONFLICTED.equals(vs)) {
                add(new ResolveConflictAction(hn, filepath, true));
            }

            addSeparator();
            item = add(new LockAction(hn, filepath));
            item.setEnabled(bVersioned && !node.isLocked());
            item = add(new UnlockAction(hn, filepath));
            item.setEnabled(bVersioned && node.isLocked());
            if (VersionStatus.UNVERSIONED.equals(vs)) {
                add(new IgnoreAction(hn, filepath, false));
            } else if (VersionStatus.IGNORED.equals(vs)) {
                add(new IgnoreAction(hn, filepath, true));
            }

            if (bVersioned) {
                add(new EditPropertyAction(hn, filepath));
            }
        }
    }

    public VersionControlMenu(FilePane pane) {
        super(UI.LABEL_VERSION_CONTROL);

        FileInfo[] files = pane.getSelectedFiles();
        boolean bEnabled = true;
        // A null or empty selection, or any entry whose status is not yet known, disables the
        // whole menu.
        if (files == null || files.length == 0) {
            bEnabled = false;
        } else {
            for (int i = 0; i < files.length; i++) {
                if (files[i].getVersionStatus() == null) {
                    bEnabled = false;
                    break;
                }
            }
        }
        // 버전 정보가 구해지지 않은 상태에서 사용하지 못하게 함
        if (!bEnabled) {
            setEnabled(false);
            return;
        }

        HomeNode hn = pane.getModel().getHomeNode();
        // Each flag starts true and any entry that fails it clears it, so after the loop a flag
        // means every selected entry meets it. One modified and one unversioned file clear
        // bVersioned, bModified and bUnversioned, leaving no update, commit, add or revert
        // actions.
        boolean bVersioned = true;
        boolean bModified = true;
        boolean bUnversioned = true;
        boolean bLocked = true;
        boolean bUnlocked = true;
        boolean bIgnored = true;
        for (int i = 0; i < files.length; i++) {
            FileInfo fi = files[i];
            VersionStatus vs = fi.getVersionStatus();
            // Added entries count as not versioned here, so they get no update, lock or
            // single-entry log actions.
            if (VersionStatus.UNVERSIONED.equals(vs) || VersionStatus.ADDED.equals(vs) || VersionStatus.IGNORED.equals(vs)) {
                bVersioned = false;
            }
            if (!VersionStatus.ADDED.equals(vs) && !VersionStatus.MODIFIED.equals(vs) && !VersionStatus.REPLACED.equals(vs) && !VersionStatus.DELETED.equals(vs)) {
                bModified = false;
            }
            if (!VersionStatus.UNVERSIONED.equals(vs)) {
                bUnversioned = false;
            }
            // Only files affect the lock flags; a selection of directories alone leaves both true,
            // so Unlock is offered, and Lock too when versioned.
            if (fi.isFile()) {
                if (fi.isLocked()) {
                    bUnlocked = false;
                } else {
                    bLocked = false;
                }
            }
            if (!VersionStatus.IGNORED.equals(vs)) {
                bIgnored = false;
            }
        }

        // Diff, log and change-check actions need a single versioned entry and get their own
        // separator.
        if (files.length == 1 && bVersioned) {
            String filepath = files[0].getRelativePath();
            VersionStatus vs = files[0].getVersionStatus();
            if (VersionStatus.MODIFIED.equals(vs) || VersionStatus.CONFLICTED.equals(vs) || VersionStatus.REPLACED.equals(vs)) {
                add(new DiffAction(hn, filepath, "-2", filepath, "-5", UI.LABEL_DIFF_BASE));
            } else if (VersionStatus.UPDATED.equals(vs)) {
                add(new DiffAction(hn, filepath, "-1", filepath, "-5", UI.LABEL_DIFF_HEAD));
            }
            add(new LogAction(hn, filepath));
            add(new CheckChangesAction(hn, filepath));

            addSeparator();
        }

        JMenuItem item = null;
        if (bVersioned) {
            item = add(new UpdateAction(hn, files));
            item = add(new UpdateToRevisionAction(hn, files));
        }
        if (bModified) {
            item = add(new CommitAction(hn, files));
        }
        if (bUnversioned) {
            item = add(new AddAction(hn, files));
        }
        if (bModified) {
            item = add(new RevertAction(hn, files));
        }
        if (files.length == 1 && VersionStatus.CONFLICTED.equals(files[0].getVersionStatus())) {
            item = add(new ResolveConflictAction(hn, files[0].getRelativePath(), true));
        }

        // item is non-null only if the block above added something, so the separator falls only
        // between non-empty groups; it is then reset for the next group.
        if (item != null) {
            addSeparator();
            item = null;
        }
        if (bVersioned && bUnlocked) {
            item = add(new LockAction(hn, files));
        }
        // Unlock depends only on every selected file being locked, not on bVersioned.
        if (bLocked) {
            item = add(new UnlockAction(hn, files));
        }
        if (bUnversioned) {
            item = add(new IgnoreAction(hn, files, false));
        }
        if (bIgnored) {
            item = add(new IgnoreAction(hn, files, true));
        }

        // Ignore-pattern editing is limited to a single versioned directory, and property editing
        // to any single versioned entry.
        if (files.length == 1 && bVersioned && files[0].isDirectory()) {
            item = add(new EditIgnorePatternAction(hn, files[0].getRelativePath()));
        }
        if (files.length == 1 && bVersioned) {
            item = add(new EditPropertyAction(hn, files[0].getRelativePath()));
        }
    }

    private boolean isVersioned(FileNode node) {
        // A missing node counts as versioned; otherwise VersionControlUtil decides from the
        // status.
        if (node == null) return true;

        VersionStatus vs = node.getVersionStatus();
        return VersionControlUtil.isVersioned(vs);
    }

    private boolean isIgnored(FileNode node) {
        if (node == null) return false;

        VersionStatus vs = node.getVersionStatus();
        return VersionStatus.IGNORED.equals(vs);
    }
}
