package com.pelvonia.asteria.flowbuilder2.util;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * Pressing and releasing Alt alone opens the first menu of the menu bar, and does so again to
 * close it. Any other key pressed while Alt is down cancels the toggle.
 */
public class MenuActiveByAlt implements KeyEventDispatcher {

	private JMenuBar _menuBar;
	private boolean _bAltAlone = false;

	public MenuActiveByAlt(JMenuBar menuBar) {
		_menuBar = menuBar;
	}

	public boolean dispatchKeyEvent(KeyEvent e) {
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			_bAltAlone = e.getKeyCode() == KeyEvent.VK_ALT && e.getModifiersEx() == KeyEvent.ALT_DOWN_MASK;
		} else if (e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_ALT) {
			if (_bAltAlone) {
				_bAltAlone = false;
				return toggleMenu();
			}
		}
		return false;
	}

	/**
	 * Only the menu bar of the focused window reacts.
	 */
	private boolean toggleMenu() {
		if (!_menuBar.isShowing() || _menuBar.getMenuCount() == 0) {
			return false;
		}
		if (SwingUtilities.getWindowAncestor(_menuBar) == null || !SwingUtilities.getWindowAncestor(_menuBar).isFocused()) {
			return false;
		}
		MenuSelectionManager msm = MenuSelectionManager.defaultManager();
		if (msm.getSelectedPath().length > 0) {
			msm.clearSelectedPath();
			return true;
		}
		JMenu menu = _menuBar.getMenu(0);
		if (menu == null) {
			return false;
		}
		msm.setSelectedPath(new MenuElement[] { _menuBar, menu });
		return true;
	}
}
