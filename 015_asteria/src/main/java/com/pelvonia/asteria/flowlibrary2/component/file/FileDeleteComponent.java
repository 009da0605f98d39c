/*
 * Tries to delete every listed file or directory recursively, carrying on past failures. The paths
 * that could not be deleted are joined, one per line, into a single exception with state 3. That
 * exception is thrown only after every entry has been tried.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * ファイル削除
 *
 */
public class FileDeleteComponent extends FileOperationComponent {
	private static final String MSG_CANNOT_DELETE = "3";//$NON-NLS-1$

	private static final int STATE_CANNOT_DELETE = 3;


	public static final String COMPONENT_NAME = "DeleteFile";

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	private ExceptionProperty _cannotDeleteEx = new ExceptionProperty("CannotDeleteException", STATE_CANNOT_DELETE);

	public FileDeleteComponent() {
		registerProperty(_cannotDeleteEx);
	}

	@Override
	protected void processFileList(List fileList, ExecuteContext context, boolean bUseWildcard)
			throws FlowException, IOException {
		StringBuilder buf = null;
		// The list is raw, so each entry is cast to File.
		for (int i = 0; i < fileList.size(); i++) {
			File f = (File) fileList.get(i);
			if (!FileUtil.deleteRecursive(f)) {
				// A newline goes only between entries; failures x and y give "x\ny".
				if (buf == null) {
					buf = new StringBuilder();
				} else {
					buf.append('\n');
				}
				buf.append(f);
			}
		}
		if (buf != null) {
			throw new ComponentExceptionByMessageCode(this, MSG_CANNOT_DELETE, buf.toString(), STATE_CANNOT_DELETE);
		}
	}
}
