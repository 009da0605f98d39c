/*
 * Wraps a trigger setting pane in a dialog with a toolbar of the pane's actions and a close action
 * bound to Escape. The dialog's size is kept across openings in static fields. setupProfile must
 * run before any dialog is built, because jbInit sizes the dialog from those fields. Closing goes
 * through doExit, which asks the pane about unsaved edits, records the current size for
 * collectProfile, and stops the pane's automatic refresh. main logs in to a server, then opens the
 * dialog in the state named by its arguments.
 */
package com.pelvonia.asteria.tm;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.gui.login.LoginDialog;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.network.ProxySetting;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.tm.gui.Util;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.server.ControllerImpl;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;
import com.pelvonia.asteria.tm.trigger.TriggerSettingPane;
import com.pelvonia.asteria.tm.trigger.TriggerTypeManager;
import com.pelvonia.asteria.tm.trigger.schedule.ScheduleTriggerType;

import java.awt.BorderLayout;
import java.awt.Dialog;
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
 * <p>
 * Dialog to edit trigger.
 * </p>
 * <p>
 * <h3>Usage</h3>
 * <ol>
 * <li>Create instance
 * <li>setController
 * <li>setInitialState
 * <li>setVisible
 * </ol>
 * </p>
 * <p>
 * <h3>Sample program</h3><br>
 * Command-line parameters specify initial state.<br>
 * example:<br>
 * $ TriggerSettingDialog<br>
 * Show blank trigger list dialog with no trigger type.<br>
 * <br>
 * $ TriggerSettingDialog new SOAP<br>
 * Show new SOAP trigger setting dialog at startup.<br>
 * <br>
 * $ TriggerSettingDialog list FTP sample/Test2 ds11<br>
 * Show ftp trigger list dialog which is associated with flow name
 * "ds11" at startup.<br>
 * <br>
 * Usage:<br>
 * TriggerSettingDialog
 * [list|new [{trigger_type|NULL} [{project_name [{flow_name}]}]]]
 * </p>
 */
public class TriggerSettingDialog extends JDialog {

	/**
	 * Import profile
	 */
	public static void setupProfile(UserProfile profile) {
		// The pane's own settings are loaded before the dialog size.
		TriggerSettingPane.setupProfile(profile);
		String[] sizes = profile.getArray("TriggerDialog.size");
		int width = 935;
		int height = 727;
		// A missing array or an array of fewer than two entries keeps 935 by 727. Parsing stops at
		// the first bad value, so ["800","x"] gives 800 by 727.
		if (sizes != null && sizes.length >= 2) {
			try {
				width = Integer.parseInt(sizes[0]);
				height = Integer.parseInt(sizes[1]);
			} catch (NumberFormatException e) {
			}
		}
		_dialogWidth = width;
		_dialogHeight = height;
	}
	/**
	 * Export profile
	 */
	public static void collectProfile(UserProfile profile) {
		TriggerSettingPane.collectProfile(profile);
		String[] sizes = new String[] {
				String.valueOf(_dialogWidth), String.valueOf(_dialogHeight)
		};
		profile.set("TriggerDialog.size",sizes);
	}
	/**
	 * These stay zero until setupProfile runs, and a dialog built before then is sized 0 by 0.
	 */
	private static int _dialogWidth;
	private static int _dialogHeight;

	// constants for Trigger Type
	// Application
	public static final String URL_TRIGGER_TYPE = "url";
	public static final String SOAP_TRIGGER_TYPE = "soap";
	// Filesystem
	public static final String FTP_TRIGGER_TYPE = "ftp";
	// Polling
	public static final String POP3_TRIGGER_TYPE = "Polling.pop";
	public static final String QUEUE_TRIGGER_TYPE = "Polling.queue";
	// Schedule
	public static final String ONE_TIME_TRIGGER_TYPE =
		ScheduleTriggerType.PREFIX + "." + "OneTime";
	/**
	 * Like ONE_TIME_TRIGGER_TYPE, each schedule id is ScheduleTriggerType.PREFIX, a dot, and the
	 * kind name.
	 */
	public static final String INTERVAL_TRIGGER_TYPE =
		ScheduleTriggerType.PREFIX + "." + "Interval";
	public static final String DAILY_TRIGGER_TYPE =
		ScheduleTriggerType.PREFIX + "." + "Daily";
	public static final String WEEKLY_TRIGGER_TYPE =
		ScheduleTriggerType.PREFIX + "." + "Weekly";
	public static final String MONTHLY_TRIGGER_TYPE =
		ScheduleTriggerType.PREFIX + "." + "Monthly";

	// constants for initial state
	public static final int LIST_STATE = 0;
	/**
	 * These values are passed to setInitialState. main maps the word "list" to LIST_STATE and
	 * "new" to NEW_STATE.
	 */
	public static final int NEW_STATE = 1;

	// tool bar
	private JToolBar _toolBar = new JToolBar(UI.APPLICATION_NAME);	//!< tool bar

	private TriggerSettingPane _settingPane;

	/**
	 * Constructor.
	 */
	public TriggerSettingDialog(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		// Field initializers have run by now, so _exitAction and _toolBar exist when jbInit uses
		// them.
		jbInit();
	}

	public TriggerSettingDialog(Dialog dialog, String title, boolean modal) {
		super(dialog, title, modal);
		jbInit();
	}
	
	private void doExit() {
		// The dialog stays open when the user does not agree to leave unsaved edits.
		if (!_settingPane.checkEditing()) {
			return;
		}
		// The size is recorded only on a completed close, so collectProfile saves the size the
		// dialog last had.
		_dialogWidth = getWidth();
		_dialogHeight = getHeight();
		// Stops the pane's automatic refresh before the dialog is hidden.
		_settingPane.stopAutoRefresh();
		setVisible(false);
	}
	
	protected void processWindowEvent(WindowEvent e) {
		// With DO_NOTHING_ON_CLOSE, the superclass call does not hide the dialog, so closing
		// happens only through doExit's checks.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			doExit();
		}
		super.processWindowEvent(e);
	}
	
	/**
	 * setup dialog.
	 */
	private void jbInit() {
		// create pane
		_settingPane = new TriggerSettingPane(null, _exitAction);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		Action[] newTriggerActions;
		newTriggerActions = _settingPane.getNewTriggerActions();
		for (int i=0; i<newTriggerActions.length; i++) {
			JButton button = Util.createButton(newTriggerActions[i]);
			_toolBar.add(button);
		}
		_toolBar.addSeparator();
		Action[] controlActions;
		controlActions = _settingPane.getControlActions();
		for (int i=0; i<controlActions.length; i++) {
			JButton button = Util.createButton(controlActions[i]);
			_toolBar.add(button);
		}
		_toolBar.addSeparator();
		Action[] triggerActions;
		triggerActions = _settingPane.getTriggerActions();
		for (int i=0; i<triggerActions.length; i++) {
			JButton button = Util.createButton(triggerActions[i]);
			_toolBar.add(button);
		}
		getContentPane().add(_toolBar,BorderLayout.NORTH);
		_settingPane.setVisible(true);
		getContentPane().add(_settingPane,BorderLayout.CENTER);

		// Binding Escape on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets it close
		// the dialog from whichever child has focus.
		InputMap imap = getRootPane().getInputMap(JComponent.
				WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
		ActionMap amap = getRootPane().getActionMap();
		amap.put("Close", _exitAction);
		
		// set size
		setSize(_dialogWidth, _dialogHeight);
		// The size comes from the static fields: 935 by 727 after setupProfile with an empty
		// profile.
		validate();
	}

	// closing process
	private Action _exitAction = new AbstractAction(UI.LABEL_CLOSE) {
		{
			putValue(Action.MNEMONIC_KEY, new Integer('X'));
			// This accelerator matches the Escape binding that jbInit puts in the root pane's
			// input map.
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
					KeyEvent.VK_ESCAPE, 0));
		}
		public void actionPerformed(ActionEvent e) {
			doExit();
		}
	};

	/**
	 * Restore divider location.
	 */
	public void setVisible(boolean b) {
		super.setVisible(b);
		if (b) {
			_settingPane.loadDividerLocation();
		}
	}

	/**
	 * Starts connection.
	 */
	public void setServerInfo(ServerInfo info, FlowDeployClient client) {
		// Wraps the server info and the logged-in client in a ControllerImpl for the pane.
		setController(new ControllerImpl(info, client));
	}

	/**
	 * Starts connection.
	 */
	public void setController(TriggerSettingController ctrl) {
		_settingPane.setController(ctrl);
	}

	/**
	 * Set initial state.
	 */
	public void setInitialState(
			int state, String triggerType, String projectName, String flowName) {
		_settingPane.setInitialState(state, triggerType, projectName, flowName);
	}

	public static void main(String[] args) throws AsteriaClientException {
		// setup profile
		setupProfile(new UserProfile());
		
		// create dialog
		TriggerSettingDialog settingDlg =
			new TriggerSettingDialog((Frame)null, "TriggerSetting", true);

		// show login dialog
		LoginDialog loginDlg = LoginDialog.createDialog(settingDlg);
		// The login fields start blank, with the domain set to "/", and the address is editable.
		loginDlg.setFixedMode(false);
		loginDlg.setAddress("", false);
		loginDlg.setUserName("");
		loginDlg.setPassword(null);
		loginDlg.setDomain("/");
		loginDlg.setVisible(true);
		// If the login is not confirmed, the program ends here before any connection is made.
		if (!loginDlg.isOK()) {
			System.exit(1);
		}
		ServerInfo info = loginDlg.getServerInfo();
		
		// The URL is built from the address and the SSL flag, and the default proxy setting is
		// applied before logging in.
		FlowDeployClient client = new FlowDeployClient(
				LoginUtil.getURLfromAddress(
						info.getAddress(), info.isConnectWithSsl()
						));
		ProxySetting.getDefaultProxySetting().applyTo(client);
		// A failed login throws AsteriaClientException out of main.
		client.login(LoginUtil.getCanonicalUserName(
				info.getDomain(), info.getUserName()),
				loginDlg.getPassword(),
				LoginUtil.getDefaultLifetime());
		settingDlg.setServerInfo(info, client);
		
		if (args.length > 0) {
			int state = LIST_STATE;
			String triggerType = null;
			String projectName = null;
			String flowName = null;
			// The first argument picks the state, ignoring case. Any other word is rejected.
			if (args[0].equalsIgnoreCase("list")) {
				state = LIST_STATE;
			} else if (args[0].equalsIgnoreCase("new")) {
				state = NEW_STATE;
			} else {
				throw new IllegalArgumentException(args[0]);
			}
			// A type of "null", in any case, leaves the type unset. Any other type must be known
			// to TriggerTypeManager. For example, "list null proj" gives LIST_STATE, no type,
			// project "proj" and no flow.
			if (args.length > 1 && !args[1].equalsIgnoreCase("null")) {
				triggerType = args[1];
				if (TriggerTypeManager.getTriggerType(triggerType) == null) {
					throw new IllegalArgumentException(args[1]);
				}
			}
			if (args.length > 2) {
				projectName = args[2];
			}
			if (args.length > 3) {
				flowName = args[3];
			}
			settingDlg.setInitialState(state, triggerType, projectName, flowName);
		}
		// The dialog is modal, so this call returns once it is hidden, and the program then ends.
		settingDlg.setVisible(true);
		System.exit(1);
	}
}
