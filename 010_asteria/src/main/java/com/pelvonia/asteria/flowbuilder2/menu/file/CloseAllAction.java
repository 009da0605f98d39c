/*
 * Menu action that closes every opened file under every root in the tree. It gathers open file
 * nodes root by root and places external variables nodes after the other files of the same root.
 * It then closes each file through a FileCloseAction whose check runs when that file's turn comes.
 * It is enabled when not debugging and at least one file is open, recomputed on state changes and
 * context switches.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesNode;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNodeIterator;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * 파일메뉴의 Close All 동작을 구현한 클래스이다.
 */
public class CloseAllAction extends AbstractAction implements ApplicationListener {
	public CloseAllAction() {
		int mnemonicKey = KeyEvent.VK_A;

		putValue(Action.NAME, UI.POPUPMENU_CLOSE_ALL
				+ "(" + (char) mnemonicKey + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonicKey));
		
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		// Guards direct calls made while the action is disabled, for example during debugging.
		if (!isEnabled())
			return;
		
		DesignerApp app = (DesignerApp)Application.getInstance();
		List list = getOpenFileList(app);
		for (int i = 0; i < list.size(); i++) {
			FileNode node = (FileNode) list.get(i);
			// Evaluated per file at its turn, so an external variables node still referenced by an
			// open file is skipped; running last lets it find its referrers already closed.
			// Example: a root with binders A and B and variables V yields A, B, V, and V is tested
			// only after A and B were closed.
			if (FileCloseAction.calcEnabled(node))
				new FileCloseAction(node).actionPerformed(e);
		}
	}

	public void stateChanged(ApplicationEvent e) {
		switchContext(e);
	}

	public void switchContext(ApplicationEvent e) {
		DesignerApp app = (DesignerApp)Application.getInstance();
		List list = getOpenFileList(app);
		setEnabled(!app.isDebugging() && list.size() > 0);
	}
	
    /**
     * 열린 FileNode 들의 List 를 생성한다.
     * External Variables 는 다른 파일들이 참조할 수 있으므로 각 루트 노드의 파일들 중 마지막에 위치시킨다.
     */
	private List getOpenFileList(DesignerApp app) {
		FlowTreeModel model = app.getTreeModel();
		List ret = new ArrayList();
		for (int i = 0; i < model.getChildCount(); i++) {
			FlowTreeNode node = (FlowTreeNode)model.getChild(i);
			// Kept per root so external variables nodes go to the end of their own root's files,
			// not to the end of the whole list.
			List evList = null;
			for (Iterator it = new FlowTreeNodeIterator(node); it.hasNext();) {
				Object o = it.next();
				if (o instanceof FileNode) {
					FileNode fn = (FileNode)o;
					if (fn.isOpened()) {
						if (fn instanceof ExternalVariablesNode) {
							if (evList == null)
								evList = new ArrayList();
							evList.add(fn);
						} else {
							ret.add(fn);
						}
					}
				}
			}
			if (evList != null)
				ret.addAll(evList);
		}
		return ret;
	}
}
