/*
 * Builds the version-control submenu, either for one path in a home node or for the current
 * selection of a file pane. Both constructors disable the whole menu when a status is unknown, and
 * otherwise add actions in groups separated by separators. The path constructor adds a fixed set
 * and enables or disables items. The pane constructor computes flags that must hold for every
 * selected file and adds only the actions those flags allow. The private helpers treat an absent
 * node as versioned and not ignored.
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

/**
 * バージョン管理のアクションを実行するメニュー。
 */
public class VersionControlMenu extends JMenu {

  public VersionControlMenu(HomeNode hn, String filepath) {
    super(UI.LABEL_VERSION_CONTROL);
    // A null path means no node, which skips the unknown-status check below and takes the
    // directory-style branch.
    FileNode node = filepath == null ? null : hn.getFileNode(filepath);
    // A node whose status is unknown gets a disabled menu with no items.
    if(node != null && node.getVersionStatus() == null) {
      setEnabled(false);
      return;
    }
    boolean bVersioned = isVersioned(node);
    boolean bIgnored = isIgnored(node);
    JMenuItem item = null;
    // Regular files get status-specific items; directories and the absent-node case get the
    // broader set below.
    if(node != null && !node.isDirectory()) {
      VersionStatus vs = node.getVersionStatus();
      // The diff entry appears only for changed, conflicted or replaced files, while UPDATED gets
      // a diff labelled against head instead.
      if(vs == VersionStatus.MODIFIED ||
         vs == VersionStatus.CONFLICTED ||
         vs == VersionStatus.REPLACED) {
        add(new DiffAction(hn, filepath, -2L, filepath, -5L, UI.LABEL_DIFF_BASE));
      }
      else if(vs == VersionStatus.UPDATED) {
        add(new DiffAction(hn, filepath, -1L, filepath, -5L, UI.LABEL_DIFF_HEAD));
      }
      add(new LogAction(hn, filepath));
      item = add(new CheckChangesAction(hn, filepath));
      addSeparator();
      add(new UpdateAction(hn, filepath));
      add(new UpdateToRevisionAction(hn, filepath));
      item = add(new CommitAction(hn, filepath));
      // Commit and revert are enabled only for MODIFIED or ADDED files, and add only for
      // UNVERSIONED ones.
      item.setEnabled(vs == VersionStatus.MODIFIED || vs == VersionStatus.ADDED);
      item = add(new AddAction(hn, filepath));
      item.setEnabled(vs == VersionStatus.UNVERSIONED);
      item = add(new RevertAction(hn, filepath));
      item.setEnabled(vs == VersionStatus.MODIFIED || vs == VersionStatus.ADDED);
      if(vs == VersionStatus.CONFLICTED) {
        add(new ResolveConflictAction(hn, filepath, true));
      }
      addSeparator();
      item = add(new LockAction(hn, filepath));
      // The node is non-null in this branch, so isLocked can be called. Lock and unlock are
      // enabled opposite to each other according to the lock state.
      item.setEnabled(bVersioned && !node.isLocked());
      item = add(new UnlockAction(hn, filepath));
      item.setEnabled(bVersioned && node.isLocked());
      // The ignore action's flag is false for an unversioned file and true for an ignored one.
      if(vs == VersionStatus.UNVERSIONED) {
        add(new IgnoreAction(hn, filepath, false));
      }
      else if(vs == VersionStatus.IGNORED) {
        add(new IgnoreAction(hn, filepath, true));
      }
      if( bVersioned) {
        add( new EditPropertyAction( hn, filepath));
      }
    }
    else {
      item = add(new LogAction(hn, filepath));
      item.setEnabled(bVersioned);
      add(new CheckChangesAction(hn, filepath));
      addSeparator();
      item = add(new UpdateAction(hn, filepath));
      item.setEnabled(bVersioned);
      item = add(new UpdateToRevisionAction(hn, filepath));
      item.setEnabled(bVersioned);
      item = add(new CommitAction(hn, filepath));
      // For directories, commit, add and revert are disabled only when the directory itself is
      // ignored, since its contents may differ.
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
      if(node != null) {
        VersionStatus vs = node.getVersionStatus();
        if(vs == VersionStatus.UNVERSIONED) {
          add(new IgnoreAction(hn, filepath, false));
        }
        else if(vs == VersionStatus.IGNORED) {
          add(new IgnoreAction(hn, filepath, true));
        }
      }
      // Ignore patterns and properties are offered for an absent node or a versioned directory.
      if(node == null || bVersioned) {
        add(new EditIgnorePatternAction(hn, filepath));
        add( new EditPropertyAction( hn, filepath));
      }
      item = add( new CleanupAction(hn, filepath));
      item.setEnabled(bVersioned);
    }
  }
  
  public VersionControlMenu( FilePane pane) {
    super(UI.LABEL_VERSION_CONTROL);
    FileInfo[] files = pane.getSelectedFiles();
    boolean bEnabled = true;
    // A null or empty selection disables the menu.
    if( files == null || files.length == 0) {
      bEnabled = false;
    }
    else {
      for( int i = 0; i < files.length; i++) {
        // A single file with an unknown status disables the whole menu.
        if(files[i].getVersionStatus() == null) {
          bEnabled = false;
          break;
        }
      }
    }
    if( !bEnabled) {
      setEnabled(false);
      return;
    }

    HomeNode hn = pane.getModel().getHomeNode();
    // Each flag starts true and any file can only clear it, so each means "true for all selected
    // files". For example, one MODIFIED and one UNVERSIONED file clear bVersioned, bModified and
    // bUnversioned, so update, commit, add and revert are all left out.
    boolean bVersioned = true;
    boolean bModified = true;
    boolean bUnversioned = true;
    boolean bLocked = true;
    boolean bUnlocked = true;
    boolean bIgnored = true;
    for(int i = 0; i < files.length; i++) {
      FileInfo fi = files[i];
      VersionStatus vs = fi.getVersionStatus();
      // ADDED, UNVERSIONED and IGNORED files all count as not versioned here.
      if(vs == VersionStatus.UNVERSIONED ||
         vs == VersionStatus.ADDED ||
         vs == VersionStatus.IGNORED) {
        bVersioned = false;
      }
      if(vs != VersionStatus.ADDED &&
         vs != VersionStatus.MODIFIED &&
         vs != VersionStatus.REPLACED &&
         vs != VersionStatus.DELETED) {
        bModified = false;
      }
      if(vs != VersionStatus.UNVERSIONED) {
        bUnversioned = false;
      }
      // Only files affect the lock flags. bUnlocked stays true when no selected file is locked,
      // and bLocked when every selected file is locked; with only directories selected, both stay
      // true.
      if(fi.isFile()) {
        if(fi.isLocked()) {
          bUnlocked = false;
        }
        else {
          bLocked = false;
        }
      }
      if(vs != VersionStatus.IGNORED) {
        bIgnored = false;
      }
    }
    
    if(files.length == 1) {
      // The path is non-null only when versioned, and it is used only inside that branch.
      String filepath = bVersioned ?
                        files[0].getRelativePath() : null;
      if( bVersioned) {
        VersionStatus vs = files[0].getVersionStatus();
        if(vs == VersionStatus.MODIFIED ||
           vs == VersionStatus.CONFLICTED ||
           vs == VersionStatus.REPLACED) {
          add(new DiffAction(hn, filepath, -2L, filepath, -5L, UI.LABEL_DIFF_BASE));
        }
        else if(vs == VersionStatus.UPDATED) {
          add(new DiffAction(hn, filepath, -1L, filepath, -5L, UI.LABEL_DIFF_HEAD));
        }
        add(new LogAction(hn, filepath));
        add(new CheckChangesAction(hn, filepath));
        addSeparator();
      }
    }

    JMenuItem item = null;
    if(bVersioned) {
      item = add(new UpdateAction(hn, files));
      item = add(new UpdateToRevisionAction(hn, files));
    }
    if(bModified) {
      item = add(new CommitAction(hn, files));
    }
    if(bUnversioned) {
      item = add(new AddAction(hn, files));
    }
    if(bModified) {
      item = add(new RevertAction(hn, files));
    }
    if( files.length == 1 &&
        files[0].getVersionStatus() == VersionStatus.CONFLICTED) {
      item = add(new ResolveConflictAction(hn, files[0].getRelativePath(), true));
    }
    // A separator is added only if the group above added at least one action.
    if(item != null) {
      addSeparator();
      item = null;
    }
    // Lock needs every file versioned and none locked; unlock needs every file locked.
    if(bVersioned && bUnlocked) {
      item = add(new LockAction(hn, files));
    }
    if(bLocked) {
      item = add( new UnlockAction(hn, files));
    }
    // Ignore is offered only when the selection is all unversioned or all ignored.
    if(bUnversioned) {
      add(new IgnoreAction(hn, files, false));
    }
    else if(bIgnored) {
      add(new IgnoreAction(hn, files, true));
    }
    if(files.length == 1) {
      // The ignore-pattern editor is offered only for a single versioned directory.
      if(bVersioned && files[0].isDirectory()) {
        add(new EditIgnorePatternAction(hn, files[0].getRelativePath()));
      }
      if(bVersioned) {
        add(new EditPropertyAction( hn, files[0].getRelativePath()));
      }
    }
  }
  
  
  
  private boolean isVersioned(FileNode node) {
    // An absent node counts as versioned, so the directory-branch items gated on this stay
    // enabled.
    if(node == null) return true;
    VersionStatus vs = node.getVersionStatus();
    return VersionControlUtil.isVersioned(vs);
  }
  
  private boolean isIgnored(FileNode node) {
    // An absent node counts as not ignored.
    if(node == null) return false;
    VersionStatus vs = node.getVersionStatus();
    return vs == VersionStatus.IGNORED;
  }
}
