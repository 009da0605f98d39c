/*
 * Interface with two no-argument callbacks, one named for undo and one for redo; implementers
 * supply both.
 */
package com.pelvonia.asteria.flowbuilder2.command;

public interface CommandDelegate {
	public void onUndo();
	public void onRedo();
}
