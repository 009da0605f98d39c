package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * BaseObjectEvent.menuPopup 이벤트 처리 시 사용
 */
public class BaseObjectMenuEvent extends BaseObjectUndoableEvent {

	private JPopupMenu _menu;
	
	/**
	 * menu must be non-null, since every add method writes straight into it; items appear in the
	 * order they are added.
	 */
	public BaseObjectMenuEvent(BaseHolder holder, BaseObject obj, boolean bEditable, JPopupMenu menu) {
		
		super(holder, obj, bEditable, BaseObjectEvent.MENU_POPUP);

		_menu = menu;
	}
	
	/**
	 * JPopupMenu 에 메뉴 아이템 추가
	 * 
	 * @param item
	 */
	public void addMenuItem(JMenuItem item) {
		
		_menu.add(item);
	}
	
	/**
	 * JPopupMenu 에 액션 추가(메뉴 아이템이 자동 추가된다.)
	 * 
	 * @param a
	 */
	public void addAction(Action a) {
		
		// Swing creates the menu item from the action's properties.
		_menu.add(a);
	}
	
    /**
     * A popup menu-specific separator.
     */
	public void addSeparator() {
		
		_menu.addSeparator();
	}
}
