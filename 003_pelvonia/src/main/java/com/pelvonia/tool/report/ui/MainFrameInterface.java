/*
 * Declares the main-window operations that the menu actions call: getting the server tree pane,
 * setting status text, exiting, closing a home by full name, and finding, activating, opening or
 * closing connection panes.
 */
package com.pelvonia.tool.report.ui;

import com.pelvonia.tool.report.ui.panel.ConnectionPane;
import com.pelvonia.tool.report.ui.tree.RDBConnectionManagedNode;
import com.pelvonia.tool.report.ui.tree.ServerTreePane;

public interface MainFrameInterface {

	ServerTreePane getServerTreePane();

	void closeHome(String fullName);
	void exit();
	
	void setStatusText(String txt);

	ConnectionPane getConnectionPaneByName(String name);
	void setActiveConnectionPane(ConnectionPane cp);
	void openConnection(RDBConnectionManagedNode node, String name);
	void closeConnection(RDBConnectionManagedNode node, String name);
	
}
