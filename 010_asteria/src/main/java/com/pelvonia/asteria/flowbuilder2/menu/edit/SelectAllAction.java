/*
 * Selects every object in the grid panel of the current context. The panel is cached from the new
 * context on each context switch, and the action is enabled exactly when a panel exists.
 * stateChanged is ignored, so debug mode does not disable it.
 */
package com.pelvonia.asteria.flowbuilder2.menu.edit;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * 「すべてを選択」コマンドです。
 * 
 */
public class SelectAllAction extends AbstractAction implements ApplicationListener {
	private GridPanel _currentPanel = null;

	/**
	 * 新しい SelectAllAction オブジェクトを生成します。
	 */
	public SelectAllAction() {
		int mnemonic = KeyEvent.VK_A;
		putValue(Action.NAME, UI.LABEL_SELECT_ALL + "(" + (char)mnemonic + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
		setEnabled(false);
	}
	
	public void stateChanged(ApplicationEvent e) {}
	public void switchContext(ApplicationEvent e) {
		Context c = (Context)e.getNewValue();
		if (c == null || !c.hasFrameContent()) {
			_currentPanel = null;
		} else {
			_currentPanel = c.getFrameContent().getPanel();
		}
		setEnabled(_currentPanel != null);
	}
 	public void actionPerformed(ActionEvent e) {
 		// A context switch can leave the panel null, so the guard is needed.
 		if (_currentPanel != null) {
 			_currentPanel.selectAll();
 		}
 	}
}
