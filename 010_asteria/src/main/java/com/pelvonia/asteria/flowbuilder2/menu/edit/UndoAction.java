/*
 * Undo command: the shared undo action base constructed with true, plus the undo toolbar icon.
 */
package com.pelvonia.asteria.flowbuilder2.menu.edit;

import com.pelvonia.asteria.gui.img.IconConstants;

import javax.swing.Action;

/**
 * 「元に戻す」コマンドです。
 * 
 */
public class UndoAction extends AbstractUndoAction {

	/**
	 * 新しい UndoAction オブジェクトを生成します。
	 */
	public UndoAction() {
		super(true);
		putValue(Action.SMALL_ICON, IconConstants.getImageIcon("undo.png"));
	}
}
