/*
 * Contract for a tree node that can fetch its server's connection entries.
 */
package com.pelvonia.tool.report.ui.tree;

import com.pelvonia.asteria.connection.ConnectionEntry;

import java.io.IOException;

public interface ASConnectionManageedNode {
	
	public abstract ConnectionEntry[] getConnectionList() throws IOException;

}
