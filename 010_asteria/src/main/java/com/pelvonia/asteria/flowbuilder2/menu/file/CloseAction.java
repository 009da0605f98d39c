/*
 * Exits the whole application through the Application singleton when the menu item is chosen.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * 파일메뉴의 Exit 동작을 구현한 클래스이다.
 */
public class CloseAction extends AbstractAction {
	public void actionPerformed(ActionEvent e) {
		Application.getInstance().exit();
	}
}
