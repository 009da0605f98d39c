package com.pelvonia.swing.menu;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Mouse listener that shows the popup menu its provider gives for the clicked component at the
 * clicked point, when the platform's popup trigger happens. Nothing is shown while disabled or when
 * the provider gives no menu.
 */
public class PopupMenuAdapter extends MouseAdapter {
	private PopupMenuProvider _provider;
	private boolean _bEnabled = true;

	public PopupMenuAdapter(PopupMenuProvider provider) {
		_provider = provider;
	}

	public boolean isEnabled() {
		return _bEnabled;
	}

	public void setEnabled(boolean b) {
		_bEnabled = b;
	}

	public void mousePressed(MouseEvent e) {
		showPopup(e);
	}

	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	private void showPopup(MouseEvent e) {
		if (!_bEnabled || !e.isPopupTrigger() || !(e.getSource() instanceof Component)) {
			return;
		}
		JPopupMenu menu = _provider.getPopupMenu(e.getSource(), e.getPoint());
		if (menu != null) {
			menu.show((Component)e.getSource(), e.getX(), e.getY());
		}
	}
}
