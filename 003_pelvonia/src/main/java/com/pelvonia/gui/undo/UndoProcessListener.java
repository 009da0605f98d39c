/*
 * Receives the start and end notifications of each undo or redo.
 */
package com.pelvonia.gui.undo;

import java.util.EventListener;

public interface UndoProcessListener extends EventListener {
	public void onUndoProcess(UndoProcessEvent e);
}
