/*
 * Provides a read-only root context for diff viewing that declines each service it overrides. The
 * project and function-library managers, executer, connection provider and license info come back
 * null, and the context reports no children.
 */
package com.pelvonia.asteria.flowdiff.context;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.execute.FlowExecuter;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;

import java.awt.dnd.DragGestureEvent;
import java.io.IOException;

public class DiffContext extends RootContext {
	public boolean isReadOnly() {
		return true;
	}

	protected ProjectManager createProjectManager() {
		return null;
	}

	protected FunctionLibManager createFunctionLibManager() {
		return null;
	}

	public FlowExecuter getFlowExecuter() {
		return null;
	}

	public ConnectionProvider getConnectionProvider() {
		return null;
	}

	public boolean isFileNameExists(String name) {
		return false;
	}

	/**
	 * Both lock calls report false without touching the file.
	 */
	public boolean lockFile(String filepath) throws IOException {
		return false;
	}

	public boolean unlockFile(String filepath) throws IOException {
		return false;
	}

	public LicenseInfo getLicenseInfo() {
		return null;
	}

	public boolean startDrag(DragGestureEvent dge, FileNode fn) {
		return false;
	}

	/**
	 * An empty node: it has zero children, so indexOf is -1 for any object and getChild gives null
	 * for any index.
	 */
	public int indexOf(Object o) {
		return -1;
	}

	public int getChildCount() {
		return 0;
	}

	public Object getChild(int idx) {
		return null;
	}
}
