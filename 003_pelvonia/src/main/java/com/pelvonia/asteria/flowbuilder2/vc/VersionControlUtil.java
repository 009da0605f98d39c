/*
 * Keeps the flow builder's file tree in step with version control and decides which
 * version-control actions a selection allows. The refresh methods copy a file's current
 * VersionStatus from the home node's file manager onto its tree node, then have the home node
 * refresh the enclosing directory, or pass null when there is none. Each isXxxEnabled pair takes
 * either one tree node, where null yields true, or a FileInfo array whose every entry must pass;
 * revert follows commit and check-changes follows log. The rest turn statuses, revision markers
 * and message codes into display strings from UI.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.VersionStatus;

import java.io.IOException;

public class VersionControlUtil {
	
	/**
	 * Refreshes the directory holding filepath, or filepath itself when it is a directory node;
	 * e.g. "a/b/c.xml" refreshes "a/b", and "c.xml" with no slash refreshes with null. A null path
	 * skips the status update and refreshes with null.
	 */
	public static void refresh(HomeNode hn, String filepath) throws IOException {
		String dir = filepath;
		if (filepath != null) {
			// 대상 파일의 VersionStatus를 갱신한다.
			FileNode node = hn.getFileNode(filepath);
			// A path with no tree node gets no status update but still has its parent refreshed.
			if (node != null) {
				FileInfo info = hn.getFileManager().getFileInfo(filepath);
				node.setVersionStatus(info.getVersionStatus());
			}
			// Files and unknown paths fall back to their parent, since the refresh works on a
			// directory; a directory node keeps its own path.
			if (node == null || !node.isDirectory()) {
				int idx = filepath.lastIndexOf('/');
				if (idx == -1) {
					dir = null;
				} else {
					dir = filepath.substring(0, idx);
				}
			}
		}
		hn.refresh(dir);
	}

	/**
	 * With several files only the first one's parent is refreshed, so e.g. {"x/a", "x/b"}
	 * refreshes "x"; an empty array refreshes with null.
	 */
	public static void refresh(HomeNode hn, String[] files) throws IOException {
		if (files.length == 0) {
			refresh(hn, (String)null);
		} else if (files.length == 1) {
			refresh(hn, files[0]);
		} else {
			String path = files[0];
			int idx = path.lastIndexOf('/');
			if (idx != -1) {
				path = path.substring(0, idx);
			}
			refresh(hn, path);
		}
	}
	
	/**
	 * A status outside this list falls back to its toString, and null gives null.
	 */
	public static String getStatusStr(VersionStatus vs) {
		if (VersionStatus.NORMAL.equals(vs)) {
			return UI.LABEL_NORMAL;
		} else if (VersionStatus.READONLY.equals(vs)) {
			return UI.LABEL_READONLY;
		} else if (VersionStatus.MODIFIED.equals(vs)) {
			return UI.LABEL_MODIFIED;
		} else if (VersionStatus.IGNORED.equals(vs)) {
			return UI.LABEL_IGNORED;
		} else if (VersionStatus.CONFLICTED.equals(vs)) {
			return UI.LABEL_CONFLICTED;
		} else if (VersionStatus.UNVERSIONED.equals(vs)) {
			return UI.LABEL_UNVERSIONED;
		} else if (VersionStatus.MISSING.equals(vs)) {
			return UI.LABEL_MISSING;
		} else if (VersionStatus.REPLACED.equals(vs)) {
			return UI.LABEL_REPLACED;
		} else if (VersionStatus.UNKNOWN.equals(vs)) {
			return UI.LABEL_UNKNOWN;
		} else if ( VersionStatus.UPDATED.equals(vs)) {
			return UI.LABEL_UPDATE;
		} else if ( VersionStatus.DELETED.equals(vs)) {
			return UI.LABEL_DELETE;
		} else if (VersionStatus.ADDED.equals(vs)){
			return UI.LABEL_ADD;
		} else if (VersionStatus.MERGED.equals(vs)) {
			return UI.LABEL_MERGED;
		} else if (VersionStatus.RESOLVED.equals(vs)) {
			return UI.LABEL_RESOLVED;
		} else if (VersionStatus.OBSTRUCTED.equals(vs)) {
			return UI.LABEL_OBSTRUCTED;
		}
		return vs == null ? null : vs.toString();
	}

	public static String getRevisionStr(String n) {
		return getRevisionStr(n, true);
	}
	
	/**
	 * Maps revision markers to names: -1 head, -3 committed, -4 prev, and -2 and -5 to base and
	 * working, which become UI labels when bLocalize is true. Any other string, including null, is
	 * returned as given.
	 */
	public static String getRevisionStr(String n, boolean bLocalize) {
		if (n == "-1" || "-1".equals(n)) {
			return "head";
		} else if (n == "-3" || "-3".equals(n)) {
			return "committed";
		} else if (n == "-2" || "-2".equals(n)) {
			return bLocalize ? UI.LABEL_WORKING_BASE : "base";
		} else if (n == "-4" || "-4".equals(n)) {
			return "prev";
		} else if (n == "-5" || "-5".equals(n)) {
			return bLocalize ? UI.LABEL_WORKING_COPY : "working";
		}
		return n;
	}
	
	/**
	 * ADDED counts as not yet versioned, alongside null, IGNORED and UNVERSIONED.
	 */
	public static boolean isVersioned(VersionStatus vs) {
		return vs != null && !VersionStatus.ADDED.equals(vs) && !VersionStatus.IGNORED.equals(vs) && !VersionStatus.UNVERSIONED.equals(vs);
	}

	/**
	 * A directory qualifies whenever its status is known and not IGNORED; a file only when
	 * MODIFIED or ADDED.
	 */
	public static boolean isCommitEnabled(FileNode fn) {
		if (fn == null) {
			return true;
		}
		VersionStatus vs = fn.getVersionStatus();
		if (fn.isDirectory()) {
			return vs != null && !VersionStatus.IGNORED.equals(vs);
		} else {
			return VersionStatus.MODIFIED.equals(vs) || VersionStatus.ADDED.equals(vs);
		}
	}

	/**
	 * One entry outside ADDED, MODIFIED, REPLACED and DELETED disables the action; an empty array
	 * enables it.
	 */
	public static boolean isCommitEnabled(FileInfo[] files) {
		for (int i = 0; i < files.length; i++) {
			FileInfo fi = files[i];
			VersionStatus vs = fi.getVersionStatus();
			if (!(VersionStatus.ADDED.equals(vs) 
					|| VersionStatus.MODIFIED.equals(vs) 
					|| VersionStatus.REPLACED.equals(vs)
					|| VersionStatus.DELETED.equals(vs))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isRevertEnabled(FileNode fn) {
		return isCommitEnabled(fn);
	}

	public static boolean isRevertEnabled(FileInfo[] files) {
		return isCommitEnabled(files);
	}
	
	public static boolean isUpdateEnabled(FileNode fn) {
		if (fn == null) {
			return true;
		}
		return isVersioned(fn.getVersionStatus());
	}

	public static boolean isUpdateEnabled(FileInfo[] files) {
		for (int i = 0; i < files.length; i++) {
			FileInfo fi = files[i];
			VersionStatus vs = fi.getVersionStatus();
			if (!isVersioned(vs)) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean isLockEnabled(FileNode fn) {
		if (fn == null) {
			return true;
		}
		return isVersioned(fn.getVersionStatus());
	}

	/**
	 * Besides being versioned, no file may already be locked.
	 */
	public static boolean isLockEnabled(FileInfo[] files) {
		for (int i = 0; i < files.length; i++) {
			FileInfo fi = files[i];
			VersionStatus vs = fi.getVersionStatus();
			if (!isVersioned(vs)) {
				return false;
			}
			if (fi.isLocked()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Directories use the same test as commit; a file qualifies only while UNVERSIONED.
	 */
	public static boolean isAddEnabled(FileNode fn) {
		if (fn == null) {
			return true;
		}
		VersionStatus vs = fn.getVersionStatus();
		if (fn.isDirectory()) {
			return vs != null && !VersionStatus.IGNORED.equals(vs);
		} else {
			return VersionStatus.UNVERSIONED.equals(vs);
		}
	}
	
	public static boolean isAddEnabled(FileInfo[] files) {
		for (int i = 0; i < files.length; i++) {
			FileInfo fi = files[i];
			VersionStatus vs = fi.getVersionStatus();
			if (!VersionStatus.UNVERSIONED.equals(vs)) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean isLogEnabled(FileNode fn) {
		if (fn == null) {
			return true;
		}
		return isVersioned(fn.getVersionStatus());
	}

	/**
	 * Exactly one file must be selected, so zero or several give false before any status is
	 * checked.
	 */
	public static boolean isLogEnabled(FileInfo[] files) {
		if (files.length != 1) {
			return false;
		}
		for (int i = 0; i < files.length; i++) {
			FileInfo fi = files[i];
			VersionStatus vs = fi.getVersionStatus();
			if (!isVersioned(vs)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isCheckChangesEnabled(FileNode fn) {
		return isLogEnabled(fn);
	}
	
	public static boolean isCheckChangesEnabled(FileInfo[] files) {
		return isLogEnabled(files);
	}
	
	/**
	 * Codes 1 to 6 map to update and commit warnings; any other code yields an empty string.
	 */
	public static String getMsgText(Integer msgCode) {
		switch(msgCode.intValue()) {
		case 1:
			return UI.LABEL_UPDATE_CONFLICTS;
		case 2:
			return UI.LABEL_UPDATE_FAILED_CANT_DELETE;
		case 3:
			return UI.LABEL_UPDATE_UNCOMMITTED_CHANGES;
		case 4:
			return UI.LABEL_UPDATE_NOT_COMMITTED;
		case 5:
			return UI.LABEL_COMMIT_OUT_OF_DATE;
		case 6:
			return UI.LABEL_COMMIT_UNLOCK_FAILED;
		}
		return "";
	}

}
