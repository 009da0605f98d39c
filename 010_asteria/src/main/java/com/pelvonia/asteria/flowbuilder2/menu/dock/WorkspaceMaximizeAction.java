/*
 * Maximizes by saving the docking manager's raw layout bytes and hiding docked frames, and
 * restores by reapplying those bytes. The saved array doubles as the on/off state read by
 * isMaximized and setMaximized. Frames floating at restore time keep their current screen bounds.
 */
package com.pelvonia.asteria.flowbuilder2.menu.dock;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

/**
 * Toggles between a maximized workspace and the saved docking layout.
 */
public class WorkspaceMaximizeAction extends AbstractAction {
	private DockingManager _dm;

	/**
	 * Layout saved before maximizing; null when not maximized.
	 */
	private byte[] _savedLayout = null;

	/**
	 * Title-bar flag of the "Inspector" frame, captured when maximizing.
	 */
	private boolean _bShowTitle = false;

	public WorkspaceMaximizeAction(DockingManager dm) {
		_dm = dm;
		putValue("Selected", Boolean.FALSE);
		putValue("MenuItem", "CheckBox");

		putValue(NAME, UI.LABEL_MAXIMIZE_WORKSPACE);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		doAction();
	}

	private void doAction() {
		// Frame bounds and frame state use are switched off for the whole toggle and switched back
		// on in the finally block, even if a step throws.
		_dm.setUseFrameBounds(false);
		_dm.setUseFrameState(false);
		try {
			if (_savedLayout == null) {
				_savedLayout = _dm.getLayoutRawData();

				for (Iterator it = _dm.getAllFrameNames().iterator(); it.hasNext();) {
					String key = (String) it.next();
					DockableFrame f = _dm.getFrame(key);
					// The "Palette" frame is left untouched, and a docked "Inspector" is passed to
					// toggleState instead of being hidden. Every other visible, non-floating frame
					// is hidden.
					if (key.equals("Palette")) continue;
					if (key.equals("Inspector")) {
						_bShowTitle = f.isShowTitleBar();
						if (f.isDocked()) {
							_dm.toggleState(f, true);
						}
						continue;
					}
					if (f.isHidden() || f.isFloated()) continue;
					_dm.hideFrame(key);
				}
			} else {
				Map floatMap = new HashMap();

				for (Iterator it = _dm.getAllFrameNames().iterator(); it.hasNext();) {
					String key = (String) it.next();
					DockableFrame f = _dm.getFrame(key);
					// Floating frames' bounds are converted to screen coordinates before the raw
					// layout is reapplied, so they can be put back where they are now rather than
					// where they were saved.
					if (f.isFloated()) {
						Rectangle r = f.getBounds();
						Point p = r.getLocation();
						SwingUtilities.convertPointToScreen(p, f);
						r.setLocation(p);
						floatMap.put(key, r);
					}
				}

				_dm.setLayoutRawData(_savedLayout);

				for (Iterator it = floatMap.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry entry = (Map.Entry) it.next();
					String key = (String) entry.getKey();
					Rectangle r = (Rectangle) entry.getValue();

					DockableFrame f = _dm.getFrame(key);
					f.setUndockedBounds(r);
					if (f.isFloated()) {
						f.setBounds(r);
					} else {
						if (key.equals("Inspector")) {
							f.setShowTitleBar(_bShowTitle);
						}
					}
				}

				_savedLayout = null;
			}
		} finally {
			_dm.setUseFrameBounds(true);
			_dm.setUseFrameState(true);
		}
		putValue("Selected", _savedLayout != null);
	}


	public boolean isMaximized() {
		return _savedLayout != null;
	}

	public void setMaximized(boolean b) {
		if (isMaximized() == b) return;
		doAction();
	}
}
