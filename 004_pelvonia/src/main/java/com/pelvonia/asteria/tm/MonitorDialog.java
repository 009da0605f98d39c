/*
 * Puts a MonitorPane in a dialog, with one toolbar button for each of the pane's control actions.
 * The dialog size is kept in static fields that all instances share. setupProfile loads that size
 * from the user profile, jbInit applies it to each new dialog, doExit stores the current size when
 * the dialog closes, and collectProfile writes it back to the profile. The Close action, the
 * Escape key and the window's close button all end in doExit, which stops the pane's auto refresh
 * before hiding the dialog.
 */
package com.pelvonia.asteria.tm;

import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.tm.gui.Util;
import com.pelvonia.asteria.tm.monitor.MonitorController;
import com.pelvonia.asteria.tm.monitor.MonitorPane;
import com.pelvonia.asteria.tm.resource.UI;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * Dialog around a MonitorPane, with the pane's control actions in a toolbar. Auto refresh runs
 * while the dialog is shown.
 */
public class MonitorDialog extends JDialog {

	/**
	 * Both fields stay 0 until setupProfile runs; jbInit then uses 800x600.
	 */
	private static int _dialogWidth;
	private static int _dialogHeight;

	/**
	 * The size is static and shared by every dialog; it falls back to 800x600 when the entry is
	 * missing or unparsable.
	 */
	public static void setupProfile(UserProfile profile) {
		MonitorPane.setupProfile(profile);

		String[] sizes = profile.getArray("MonitorDialog.size");
		int width = 800;
		int height = 600;
		// An entry with fewer than two values keeps the 800x600 default.
		if (sizes != null && sizes.length >= 2) {
			try {
				// Width is assigned before height is parsed, so {"1024", "x"} gives 1024x600.
				width = Integer.parseInt(sizes[0]);
				height = Integer.parseInt(sizes[1]);
			} catch (NumberFormatException e) {
			}
		}
		_dialogWidth = width;
		_dialogHeight = height;
	}

	public static void collectProfile(UserProfile profile) {
		MonitorPane.collectProfile(profile);
		String[] sizes = {
				String.valueOf(_dialogWidth),
				String.valueOf(_dialogHeight)
		};
		profile.set("MonitorDialog.size", sizes);
	}

	private MonitorPane _monitorPane;
	/**
	 * The pane also gets this action, so the pane's own close control goes through doExit as well.
	 * Escape is set as the accelerator and is also bound on the root pane in jbInit.
	 */
	private Action _exitAction = new AbstractAction(UI.LABEL_CLOSE) {
		{
			putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_X));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		}

		public void actionPerformed(ActionEvent e) {
			doExit();
		}
	};
	private JToolBar _toolBar = new JToolBar(UI.APPLICATION_NAME);

	public MonitorDialog(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		// Field initializers run before the constructor body, so _exitAction already exists when
		// it is handed to the pane.
		_monitorPane = new MonitorPane(_exitAction);
		jbInit();
	}

	private void doExit() {
		// A dialog that was never laid out reports a zero size; this check keeps it from
		// overwriting the stored size with zeros.
		if (getWidth() > 0 && getHeight() > 0) {
			_dialogWidth = getWidth();
			_dialogHeight = getHeight();
		}
		_monitorPane.stopAutoRefresh();
		setVisible(false);
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		// The close button closes through doExit, so the size is kept and refresh stops.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			doExit();
		}
		// The event is still passed on, so the dialog's default close operation runs after doExit.
		super.processWindowEvent(e);
	}

	private void jbInit() {
		Action[] controlActions = _monitorPane.getControlActions();
		for (int i = 0; i < controlActions.length; i++) {
			JButton button = Util.createButton(controlActions[i]);
			_toolBar.add(button);
		}
		getContentPane().add(_toolBar, BorderLayout.NORTH);

		// Showing the pane starts its auto refresh.
		_monitorPane.setVisible(true);
		getContentPane().add(_monitorPane, BorderLayout.CENTER);

		// The binding is placed on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so
		// Escape works whichever child has focus.
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", _exitAction);

		// A stored size with a zero or negative side falls back to 800x600.
		if (_dialogWidth > 0 && _dialogHeight > 0) {
			setSize(_dialogWidth, _dialogHeight);
		} else {
			setSize(800, 600);
		}
		validate();
	}

	public void setController(MonitorController ctrl) {
		_monitorPane.setController(ctrl);
	}
}
