/*
 * Three callbacks, for start, progress and end, each receiving a ProgressEvent from whoever runs
 * the work.
 */
package com.pelvonia.gui.progress;

import java.util.EventListener;

public interface ProgressListener extends EventListener {
	public void startTask(ProgressEvent e);
	public void progress(ProgressEvent e);
	public void endTask(ProgressEvent e);
}
