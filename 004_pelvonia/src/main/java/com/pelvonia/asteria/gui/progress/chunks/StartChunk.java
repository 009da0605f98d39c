/*
 * Progress item with no data; its only effect is to clear the skip flag.
 */
package com.pelvonia.asteria.gui.progress.chunks;

public class StartChunk extends ProgressChunk {
	public StartChunk() {
		setSkip(false);
	}
}
