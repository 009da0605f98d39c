/*
 * Menu action that closes the file behind the current context through a FileCloseAction. On every
 * state change or context switch it updates its label and enabled flag to match that file.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * 파일메뉴의 Close Current 동작을 구현한 클래스이다.
 */
public class CloseCurrentAction extends AbstractAction implements ApplicationListener {
	public CloseCurrentAction() {
		int mnemonicKey = KeyEvent.VK_C;

		putValue(Action.NAME, UI.POPUPMENU_CLOSE
				+ "(" + (char) mnemonicKey + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonicKey));
		
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		Application app = Application.getInstance();
		
		FileNode node = ContextUtil.getRelatedFileNode(app.getCurrentContext());
		// FileCloseAction.calcEnabled is checked again so an invocation with no closable current
		// file does nothing.
		if (node != null && FileCloseAction.calcEnabled(node))
			new FileCloseAction(node).actionPerformed(e);
	}

	public void stateChanged(ApplicationEvent e) {
		switchContext(e);
	}

	public void switchContext(ApplicationEvent e) {
		Application app = e.getApplication();
		FileNode node = ContextUtil.getRelatedFileNode(app.getCurrentContext());
		
		// Close Action 의 Name 에 파일 이름을 넣는다.
		if (node != null && node.isOpened()) {
			// The caption carries the open file's label; when no open file is current, the name
			// keeps whatever it was last set to.
			String caption = BuilderInfo.getInstance().getFormatString(1013, node.getLabel());
			putValue(Action.NAME, caption
					+ "(" + 'C' + ")");
		}
		
		// Disabled during debugging, with no current file, when the file is closed, or for an
		// external variables node still referenced.
		setEnabled(!app.isDebugging() && node != null && FileCloseAction.calcEnabled(node));
	}
}
