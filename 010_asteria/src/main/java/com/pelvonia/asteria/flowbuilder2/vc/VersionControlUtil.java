/*
 * Gives file-tree nodes and file selections their version-control labels and decides which
 * version-control commands a selection allows. The refresh methods first reload a node's status
 * from the file manager and then refresh the tree from the nearest directory. A null node, meaning
 * nothing is selected, enables every node-based command. Revert shares the commit rules, and
 * check-changes shares the log rules.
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
	 * Refreshes tree node
	 *
	 * @param hn
	 * @param filepath
	 * @throws IOException
	 */
	public static void refresh(HomeNode hn, String filepath) throws IOException
	{
		// dir is kept only when the path names an existing directory node; otherwise it is
		// replaced by the parent path. A null path is passed on as null.
		String dir = filepath;

		if (filepath != null) {
			FileNode node = hn.getFileNode(filepath);

			if (node != null) {
				// The status is reloaded before hn.refresh runs, so the refreshed tree shows the
				// current state of this file.
				FileInfo info = hn.getFileManager().getFileInfo(filepath);
				node.setVersionStatus(info.getVersionStatus());
			}

			// A file, or a path with no tree node, is refreshed through its parent: "a/b/c.txt"
			// gives "a/b", and "c.txt" with no slash gives null.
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
	 * Refreshes tree nodes
	 *
	 * @param hn
	 * @param files
	 * @throws IOException
	 */
	public static void refresh(HomeNode hn, String[] files) throws IOException
	{
		// An empty array refreshes with null and one path uses the single-path rules. With several
		// paths only the parent of the first is used: {"a/x", "b/y"} refreshes from "a".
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

			// The parent path then goes through the single-path rules, so "a" is refreshed itself
			// only if it is a directory node; otherwise its own parent is refreshed.
			refresh(hn, path);
		}
	}

	/**
	 * Returns status string
	 *
	 * @param vs
	 * @return
	 */
	public static String getStatusStr(VersionStatus vs)
	{
		if (vs == VersionStatus.NORMAL) {
			return UI.LABEL_NORMAL;
		} else if (vs == VersionStatus.READONLY) {
			return UI.LABEL_READONLY;
		} else if (vs == VersionStatus.MODIFIED) {
			return UI.LABEL_MODIFIED;
		} else if (vs == VersionStatus.IGNORED) {
			return UI.LABEL_IGNORED;
		} else if (vs == VersionStatus.CONFLICTED) {
			return UI.LABEL_CONFLICTED;
		} else if (vs == VersionStatus.UNVERSIONED) {
			return UI.LABEL_UNVERSIONED;
		} else if (vs == VersionStatus.MISSING) {
			return UI.LABEL_MISSING;
		} else if (vs == VersionStatus.REPLACED) {
			return UI.LABEL_REPLACED;
		} else if (vs == VersionStatus.UNKNOWN) {
			return UI.LABEL_UNKNOWN;
		} else if (vs == VersionStatus.UPDATED) {
			return UI.LABEL_UPDATE;
		} else if (vs == VersionStatus.DELETED) {
			return UI.LABEL_DELETE;
		} else if (vs == VersionStatus.ADDED) {
			return UI.LABEL_ADD;
		} else if (vs == VersionStatus.MERGED) {
			return UI.LABEL_MERGED;
		} else if (vs == VersionStatus.RESOLVED) {
			return UI.LABEL_RESOLVED;
		} else if (vs == VersionStatus.OBSTRUCTED) {
			return UI.LABEL_OBSTRUCTED;
		}

		// Any status not matched above falls back to its toString(), and null gives null.
		return (vs == null) ? null : vs.toString();
	}

	/**
	 * Returns revision string
	 *
	 * @param n
	 * @return
	 */
	public static String getRevisionStr(long n)
	{
		// Passes true, so base and working revisions come back as label constants rather than
		// plain words.
		return getRevisionStr(n, true);
	}

	/**
	 * Returns revision string
	 *
	 * @param n
	 * @param bLocalize
	 * @return
	 */
	public static String getRevisionStr(long n, boolean bLocalize)
	{
		// Only -1 to -5 are keywords, and only -2 and -5 are localized when bLocalize is true.
		// Every other value is printed as digits, including other negatives: -6 gives "-6", and 42
		// gives "42".
		if (n == -1) {
			return "head";
		} else if (n == -2) {
			return bLocalize ? UI.LABEL_WORKING_BASE : "base";
		} else if (n == -3) {
			return "committed";
		} else if (n == -4) {
			return "prev";
		} else if (n == -5) {
			return bLocalize ? UI.LABEL_WORKING_COPY : "working";
		} else {
			return Long.toString(n);
		}
	}

	/* =========================================================================================
	 * Commands
	 * ========================================================================================= */

	public static boolean isVersioned(VersionStatus vs)
	{
		// An ADDED file is not yet in the repository, so it counts as unversioned here, along with
		// null, IGNORED and UNVERSIONED.
		return (vs != null && vs != VersionStatus.ADDED && 
				vs != VersionStatus.IGNORED && vs != VersionStatus.UNVERSIONED);
	}

	public static boolean isCommitEnabled(FileNode fn)
	{
		if (fn == null) {
			return true;
		}

		VersionStatus vs = fn.getVersionStatus();

		// A directory qualifies when its status is known and not IGNORED. A file qualifies only
		// when it is MODIFIED or ADDED.
		if (fn.isDirectory()) {
			return (vs != null && vs != VersionStatus.IGNORED);
		}

		return (vs == VersionStatus.MODIFIED || vs == VersionStatus.ADDED);
	}

	/**
	 * Every file must be ADDED, MODIFIED, REPLACED or DELETED, and one file with any other status
	 * disables the command. An empty array returns true.
	 */
	public static boolean isCommitEnabled(FileInfo files[])
	{
		for (int i = 0; i < files.length; ++i) {
			FileInfo fi = files[i];
			VersionStatus vs = fi.getVersionStatus();

			if (vs != VersionStatus.ADDED && vs != VersionStatus.MODIFIED && 
					vs != VersionStatus.REPLACED && vs != VersionStatus.DELETED) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Revert follows the commit rules exactly.
	 */
	public static boolean isRevertEnabled(FileNode fn)
	{
		return isCommitEnabled(fn);
	}

	public static boolean isRevertEnabled(FileInfo files[])
	{
		return isCommitEnabled(files);
	}

	public static boolean isUpdateEnabled(FileNode fn)
	{
		if (fn == null) {
			return true;
		}

		return isVersioned(fn.getVersionStatus());
	}

	public static boolean isUpdateEnabled(FileInfo files[])
	{
		for (int i = 0; i < files.length; ++i) {
			FileInfo fi = files[i];
			VersionStatus vs = fi.getVersionStatus();

			if (!isVersioned(vs)) {
				return false;
			}
		}

		return true;
	}

	public static boolean isLockEnabled(FileNode fn)
	{
		if (fn == null) {
			return true;
		}

		return isVersioned(fn.getVersionStatus());
	}

	/**
	 * Each file must be versioned and not already locked. An empty array returns true.
	 */
	public static boolean isLockEnabled(FileInfo files[])
	{
		for (int i = 0; i < files.length; ++i) {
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

	public static boolean isAddEnabled(FileNode fn)
	{
		if (fn == null) {
			return true;
		}

		VersionStatus vs = fn.getVersionStatus();

		// Directories follow the same rule as commit, but a file qualifies only when it is
		// UNVERSIONED.
		if (fn.isDirectory()) {
			return (vs != null && vs != VersionStatus.IGNORED);
		}

		return (vs == VersionStatus.UNVERSIONED);
	}

	/**
	 * Every file must be UNVERSIONED, so a single ADDED or IGNORED file disables the command.
	 */
	public static boolean isAddEnabled(FileInfo files[])
	{
		for (int i = 0; i < files.length; ++i) {
			FileInfo fi = files[i];
			VersionStatus vs = fi.getVersionStatus();

			if (vs != VersionStatus.UNVERSIONED) {
				return false;
			}
		}

		return true;
	}

	public static boolean isLogEnabled(FileNode fn)
	{
		if (fn == null) {
			return true;
		}

		return isVersioned(fn.getVersionStatus());
	}

	public static boolean isLogEnabled(FileInfo files[])
	{
		// Log needs exactly one selected file, and that file must be versioned.
		if (files.length != 1) {
			return false;
		}
		
		for (int i = 0; i < files.length; ++i) {
			FileInfo fi = files[i];
			VersionStatus vs = fi.getVersionStatus();

			if (!isVersioned(vs)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Check-changes uses the log rules for both nodes and file arrays.
	 */
	public static boolean isCheckChangesEnabled(FileNode fn)
	{
		return isLogEnabled(fn);
	}

	public static boolean isCheckChangesEnabled(FileInfo files[])
	{
		return isLogEnabled(files);
	}
}
