/*
 * Callback interface through which LogWatcher delivers added entries, truncation, deletion, and
 * read errors, one method per event id.
 */
package com.pelvonia.asteria.log.watcher;

import java.util.EventListener;

public interface LogWatcherListener extends EventListener
{
	void logAdded(LogWatcherEvent e);
	void fileTruncated(LogWatcherEvent e);
	void fileDeleted(LogWatcherEvent e);
	void errorOccured(LogWatcherEvent e);
}
