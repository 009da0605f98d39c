/*
 * Callbacks that receive a DirectoryWatcher, one for change, one for error.
 */
package com.pelvonia.asteria.usutils.file;

public interface DirectoryWatcherListener {
	
	public void changed(DirectoryWatcher dw);
	
	public void error(DirectoryWatcher dw);
}
