/*
 * Progress item with a value and an always-empty text, so only the value is reported.
 */
package com.pelvonia.asteria.gui.progress.chunks;

public class ProgressOnlyChunk extends ProgressWithTextChunk {
	// コンストラクタ
	public ProgressOnlyChunk(int progressValue) {
		super(progressValue, "");
	}
}
