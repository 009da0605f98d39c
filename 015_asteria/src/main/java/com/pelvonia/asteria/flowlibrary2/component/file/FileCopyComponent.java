/*
 * Copies one resolved path, or every wildcard match, to the "To" destination under a chosen
 * overwrite policy, optionally keeping timestamps and deleting the sources. processFileList first
 * settles the destination. In single mode it picks the exact target path from what exists and from
 * a trailing separator, and creates directories. In wildcard mode it requires or creates a
 * destination directory. Each source then goes to doCopy, which recurses through directories and
 * applies the policy per file. The delete step runs last and only after every copy has succeeded,
 * since a failure throws first.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public class FileCopyComponent extends FileOperationComponent {
	/**
	 * Message codes passed to ComponentExceptionByMessageCode; already-exists errors also carry
	 * state 2, the state of the FileAlreadyExistException property.
	 */
	private static final String DEST_ALREADY_EXIST = "3";
	private static final String FAIL_CREATE_DEST_DIR = "4";

	private static final String OWS_NONE = "Never";
	private static final String OWS_OVERWRITE = "Force";
	private static final String OWS_TIMESTAMP = "Update";
	private static final String OWS_ERROR = "Error";

	private static final int STATE_ALREADY_EXIST = 2;
	/**
	 * These match the enumeration order set in the constructor: Never 0, Force 1, Update 2, Error
	 * 3. Force has no constant because an existing file under index 1 simply falls through to the
	 * copy.
	 */
	private static final int OW_NONE = 0;
	private static final int OW_TIMESTAMP = 2;
	private static final int OW_ERROR = 3;

	public static final String COMPONENT_NAME = "CopyFile";

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	private StringProperty _dest = new StringProperty("To", true, true);
	private EnumProperty _overWrite = new EnumProperty("Overwrite", true, true, OWS_NONE);
	private BooleanProperty _keepTimestamp = new BooleanProperty("KeepTimestamp", true, true, true);
	private BooleanProperty _deleteSource = new BooleanProperty("DeleteSource", true, true, false);
	private ExceptionProperty _fileAlreadyExist = new ExceptionProperty("FileAlreadyExistException", STATE_ALREADY_EXIST);

	public FileCopyComponent() {
		// The order of these calls fixes the indices that getIndex returns and that are compared
		// against the OW_ constants.
		_overWrite.addEnumeration(OWS_NONE);
		_overWrite.addEnumeration(OWS_OVERWRITE);
		_overWrite.addEnumeration(OWS_TIMESTAMP);
		_overWrite.addEnumeration(OWS_ERROR);

		registerProperty(_dest);
		registerProperty(_overWrite);
		registerProperty(_keepTimestamp);
		registerProperty(_deleteSource);
		registerProperty(_fileAlreadyExist);
	}

	@Override
	protected void processFileList(List<File> fileList, ExecuteContext context, boolean bUseWildcard)
			throws FlowException, IOException {
		int ow = _overWrite.getIndex();
		boolean bKeep = _keepTimestamp.booleanValue();
		// A trailing separator on "To" means the source goes inside that directory under its own
		// name.
		boolean bEndWithPathSep = isEndWithPathSeparator(_dest.strValue());
		File destBase = getFile(this, context, _homeMode, _dest.strValue());
		File singleDest = null;

		// コピー先ディレクトリ作成など
		if (!bUseWildcard) {
			// 単一ファイル転送
			File src = fileList.get(0);
			// Single mode uses only the first list entry.
			File dest = null;

			// With an existing directory "out", a directory source "data" is merged into out
			// itself, while "out/" gives out/data. A file source always lands at out/name. An
			// existing plain file is only valid as the target of a file source with no trailing
			// separator.
			if (destBase.exists()) {
				if (destBase.isDirectory()) {
					if (src.isDirectory()) {
						if (bEndWithPathSep)
							dest = new File(destBase, src.getName());
						else
							dest = destBase;
					} else {
						dest = new File(destBase, src.getName());
					}
				} else {
					if (src.isDirectory() || bEndWithPathSep)
						throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, _dest.strValue(), STATE_ALREADY_EXIST);
					dest = destBase;
				}
				// The Error policy is checked here, before any copying starts.
				if (ow == OW_ERROR && dest.exists())
					throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, _dest.strValue(), STATE_ALREADY_EXIST);
			} else {
				if (src.isDirectory()) {
					// コピーするものがディレクトリの場合は上書きしない
					ow = OW_NONE;
					// When destBase is missing, the directory is created even with a trailing
					// separator. In that case the source then goes into a new subdirectory inside
					// it.
					if (!destBase.mkdirs())
						throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, _dest.strValue());
					if (bEndWithPathSep)
						dest = new File(destBase, src.getName());
					else
						dest = destBase;
				} else {
					// Without a trailing separator, destBase is the target file's own name, so
					// only its parent is created.
					File parent = destBase;
					if (!bEndWithPathSep)
						parent = destBase.getParentFile();
					if (!parent.exists() && !parent.mkdirs())
						throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, _dest.strValue());
					if (bEndWithPathSep)
						dest = new File(destBase, src.getName());
					else
						dest = destBase;
				}
			}

			doCopy(destBase, src, dest, bKeep, ow);
			// Kept so the delete step compares each source with the real target rather than
			// destBase/name.
			singleDest = dest;
		} else {
			// In wildcard mode destBase must be a directory, and it is created when missing.
			if (destBase.exists()) {
				if (destBase.isFile())
					throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, _dest.strValue(), STATE_ALREADY_EXIST);
			} else {
				// コピー先が存在しなければ作成する
				if (!destBase.mkdirs())
					throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, _dest.strValue());
			}

			for (int i = 0; i < fileList.size(); i++) {
				File src = fileList.get(i);
				File dest = new File(destBase, src.getName());

				// File.equals compares path strings, so the same place spelled differently is not
				// skipped here.
				if (!destBase.equals(src)) {
					// マッチしたものからdestBase自身を除く
					doCopy(destBase, src, dest, bKeep, ow);
				}
			}
		}

		// A source is only deleted if destBase is neither that source nor anywhere below it and the
		// source is not its own destination, so copying a folder into itself does not delete the copy.
		if (_deleteSource.booleanValue()) {
			// ソース(ばら)除去
			for (int i = 0; i < fileList.size(); i++) {
				File dest = (singleDest != null) ? singleDest : new File(destBase, fileList.get(i).getName());
				// For example, copying "data" to "data/backup" makes existsFile true for the
				// source "data", so it is not deleted.
				if (!existsFile(destBase, fileList.get(i)) && !isSame(fileList.get(i), dest)) {
					FileUtil.deleteRecursive(fileList.get(i));
				}
			}
		}
	}

	/**
	 * Depth-first search for target at or below start, using File.equals. A directory whose
	 * listing fails (null) is treated as not containing it.
	 */
	private boolean existsFile(File target, File start) {
		if (target.equals(start)) return true;

		if (start.isDirectory()) {
			File[] files = start.listFiles();
			if (files != null) {
				for (File f : files) {
					if (existsFile(target, f))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Children equal to destBase are skipped so that, when the destination lies inside the source,
	 * the new copy is not copied into itself again.
	 */
	private void doCopy(File destBase, File src, File dest, boolean bKeep, int ow) throws IOException, FlowException {
		if (src.isDirectory()) {
			File[] list = src.listFiles();
			if (dest.exists()) {
				// An existing directory is merged into unless the policy is Error; an existing
				// file where a directory should go is always an error.
				if (ow == OW_ERROR || dest.isFile())
					throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, dest, STATE_ALREADY_EXIST);
			} else {
				if (!dest.mkdirs())
					throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, dest);
			}
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					if (!destBase.equals(list[i])) {
						doCopy(	destBase, list[i], new File(dest, list[i].getName()), bKeep, ow);
					}
				}
			}
		} else {
			// Never keeps the existing file. Update skips only if the target is strictly newer:
			// target 1000, source 900 skips, while equal times copy. Force copies over.
			if (dest.exists()) {
				if (ow == OW_ERROR || dest.isDirectory())
					throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, dest, STATE_ALREADY_EXIST);
				else if (ow == OW_NONE)
					return;
				else if (ow == OW_TIMESTAMP) {
					if (dest.lastModified() > src.lastModified())
						return;
				}
			}

			// コピー元とコピー先が同一のファイルであればコピーしない
			if (!isSame(src, dest))
				FileUtil.copy(src, dest, true, bKeep);
		}
	}

	/**
	 * Paths are made absolute and normalized, so "a/./b" equals "a/b". Symbolic links are not
	 * resolved, so two routes to the same file through a link compare as different.
	 */
	private boolean isSame(File file1, File file2) {
		Path path1 = file1.toPath().toAbsolutePath().normalize();
		Path path2 = file2.toPath().toAbsolutePath().normalize();

		return path1.equals(path2);
	}
}
