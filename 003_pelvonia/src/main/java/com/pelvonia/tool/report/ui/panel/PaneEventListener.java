/*
 * Callback notified when a connection pane is opened or closed.
 */
package com.pelvonia.tool.report.ui.panel;

public interface PaneEventListener {
	public void paneOpened(ConnectionPane pane);

	public void paneClosed(ConnectionPane pane);
}
