/*
 * Base progress item holding a skip flag, true by default; only subclasses can change it.
 */
package com.pelvonia.asteria.gui.progress.chunks;

public abstract class ProgressChunk {
	protected boolean _canSkip = true;
	
	// スキップ防止フラグのゲッター
	public boolean
	canSkip() {
		return _canSkip;
	}

	// スキップ防止フラグのセッター
	protected void
	setSkip(boolean skip) {
		_canSkip = skip;
	}
}
