/*
 * Moves each listed file or directory into the "To" destination with File.renameTo. An existing
 * plain file at the destination is rejected up front. A missing destination is created as a
 * directory, or, for a single source named without a trailing separator, only its parent is
 * created so that the source is renamed to that name. No existing target is ever overwritten.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FileMoveComponent extends FileOperationComponent {
	private static final String DEST_ALREADY_EXIST = "3";
	private static final String FAIL_CREATE_DEST_DIR = "4";
	private static final String FAIL_MOVE_FILE = "5";

	public static final String COMPONENT_NAME = "MoveFile";

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	private StringProperty _dest = new StringProperty("To", true, true);

	public FileMoveComponent() {
		registerProperty(_dest);
	}

	@Override
	protected void processFileList(List<File> fileList, ExecuteContext context, boolean bUseWildcard)
			throws FlowException, IOException {
		File destBase = getFile(this, context, _homeMode, _dest.strValue());

		if (destBase.exists()) {
			if (destBase.isFile())
				throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, _dest.strValue());
		} else {
			boolean bEndWithPathSep =
					isEndWithPathSeparator(_dest.strValue());

			// A single source with "out/a.txt" creates out and moves to out/a.txt; "out/" creates
			// out and moves into it.
			if (!bUseWildcard && !bEndWithPathSep) {
				File f = destBase.getParentFile();
				if (!f.exists() && !f.mkdirs()) {
					throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, f);
				}
			} else {
				if (!destBase.mkdirs()) {
					throw new ComponentExceptionByMessageCode(this, FAIL_CREATE_DEST_DIR, _dest.strValue());
				}
			}
		}
		for (int i = 0; i < fileList.size(); i++) {
			File src = fileList.get(i);
			File dest = destBase;
			// When destBase is a directory, each source keeps its own name inside it.
			if (dest.isDirectory()) {
				dest = new File(dest, src.getName());
			}
			// Files moved before a failing entry stay moved; nothing is rolled back.
			if (dest.exists())
				throw new ComponentExceptionByMessageCode(this, DEST_ALREADY_EXIST, _dest.strValue());
			// renameTo reports failure by returning false rather than throwing (for example across
			// file systems on some platforms), and that failure becomes the move error here.
			if (!src.renameTo(dest)) {
				throw new ComponentExceptionByMessageCode(this, FAIL_MOVE_FILE, src, dest);
			}
		}
	}
}
