/*
 * Redo command: the shared undo action base constructed with false, plus the redo toolbar icon.
 */
package com.pelvonia.asteria.flowbuilder2.menu.edit;

import com.pelvonia.asteria.gui.img.IconConstants;

import javax.swing.Action;

/**
 * 「やり直し」コマンドです。
 * 
 */
public class RedoAction extends AbstractUndoAction {

	/**
	 * 新しい RedoAction オブジェクトを生成します。
	 */
	public RedoAction() {
		super(false);
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("redo.png"));
	}
}
