/*
 * Hosts a TriggerSettingPane in a dialog with a toolbar built from the pane's new-trigger, control
 * and trigger action groups. The dialog size is static and shared by all instances. setupProfile
 * loads the size from a UserProfile, doExit records the current size, and collectProfile writes it
 * back. The constructors size the window from those static fields, so setupProfile should run
 * first, otherwise the dialog opens at 0 by 0. Closing goes only through doExit, which lets the
 * pane refuse while an edit is in progress. main runs the dialog as a standalone tool: it logs in
 * through a REST FlowDeployClient, reads an optional start state from the command line and exits
 * once the modal dialog returns.
 */
package com.pelvonia.asteria.tm;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.gui.login.LoginDialog;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.network.ProxySetting;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.resource.Resource;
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

public class TriggerSettingDialog extends JDialog {

	/**
	 * The state values passed on to setInitialState; main maps "list" and "new" to them.
	 */
	public static final int LIST_STATE = 0;
	public static final int NEW_STATE = 1;

	public static final String URL_TRIGGER_TYPE = "url";
	public static final String SOAP_TRIGGER_TYPE = "soap";
	public static final String FTP_TRIGGER_TYPE = "ftp";
	public static final String POP3_TRIGGER_TYPE = "Polling.pop";
	public static final String QUEUE_TRIGGER_TYPE = "Polling.queue";
	
	/**
	 * Schedule trigger types are named by the schedule prefix, a dot, and a kind.
	 */
	public static final String ONE_TIME_TRIGGER_TYPE = ScheduleTriggerType.PREFIX + "." + "OneTime";
	public static final String INTERVAL_TRIGGER_TYPE = ScheduleTriggerType.PREFIX + "." + "Interval";
	public static final String DAILY_TRIGGER_TYPE = ScheduleTriggerType.PREFIX + "." + "Daily";
	public static final String WEEKLY_TRIGGER_TYPE = ScheduleTriggerType.PREFIX + "." + "Weekly";
	public static final String MONTHLY_TRIGGER_TYPE = ScheduleTriggerType.PREFIX + "." + "Monthly";
	
	private static int _dialogWidth;
	private static int _dialogHeight;
	
	public static void setupProfile(UserProfile profile) {
		TriggerSettingPane.setupProfile(profile);

		String[] sizes = profile.getArray("TriggerDialog.size");
		// Default size used when the profile has no stored entry, has fewer than two elements, or
		// holds values that do not parse.
		int width = 935;
		int height = 727;
		if (sizes != null && sizes.length >= 2) {
			try {
				// If the width parses but the height does not, the parsed width is kept with the
				// default height of 727.
				width = Integer.parseInt(sizes[0]);
				height = Integer.parseInt(sizes[1]);
			} catch (NumberFormatException e) {
			}
		}
		_dialogWidth = width;
		_dialogHeight = height;
	}
	
	public static void collectProfile(UserProfile profile) {
		TriggerSettingPane.collectProfile(profile);
		// Writes the size last recorded by doExit, or the loaded one if no dialog has closed.
		String[] sizes = {
				String.valueOf(_dialogWidth),
				String.valueOf(_dialogHeight)
		};
		profile.set("TriggerDialog.size", sizes);
	}
	
	private TriggerSettingPane _settingPane;
    private Action _exitAction = new AbstractAction(UI.LABEL_CLOSE) {
        {
            // Escape is set here as the accelerator and is also bound in the root pane's input map
            // in jbInit, so it closes the dialog wherever the focus is.
            putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_X));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        }

        public void actionPerformed(ActionEvent e) {
        	doExit();
        }
    };
	private JToolBar _toolBar = new JToolBar(UI.APPLICATION_NAME);
	
	public TriggerSettingDialog(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		// The pane receives the exit action, so its own close control follows the same path as the
		// toolbar and window close.
		_settingPane = new TriggerSettingPane(null, _exitAction);
		jbInit();
	}
	public TriggerSettingDialog(Dialog dialog, String title, boolean modal) {
		super(dialog, title, modal);
		_settingPane = new TriggerSettingPane(null, _exitAction);
		jbInit();
	}
	private void doExit() {
		// When the pane reports that unfinished editing must stay, the dialog remains open and the
		// size is not saved.
		if (!_settingPane.checkEditing()) {
			return;
		}
		_dialogWidth = getWidth();
		_dialogHeight = getHeight();
		// Auto refresh is stopped before hiding, so no refresh runs while the dialog is invisible.
		_settingPane.stopAutoRefresh();
        setVisible(false);
	}
    @Override
    protected void processWindowEvent(WindowEvent e) {
    	// With DO_NOTHING_ON_CLOSE, the window close button has effect only through this call to
    	// doExit; the event is still passed to the superclass afterwards.
    	if (e.getID() == WindowEvent.WINDOW_CLOSING) {
    		doExit();
    	}
        super.processWindowEvent(e);
    }
	private void jbInit() {
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// Three action groups are added in order, separated by toolbar separators.
		Action[] newTriggerActions = _settingPane.getNewTriggerActions();
		for (int i = 0; i < newTriggerActions.length; i++) {
			JButton button = Util.createButton(newTriggerActions[i]);
			_toolBar.add(button);
        }
        _toolBar.addSeparator();

        Action[] controlActions = _settingPane.getControlActions();
        for (int i = 0; i< controlActions.length; i++) {
        	JButton button = Util.createButton(controlActions[i]);
        	_toolBar.add(button);
        }
        _toolBar.addSeparator();
        
        Action[] triggerActions = _settingPane.getTriggerActions();
        for (int i = 0; i< triggerActions.length; i++) {
        	JButton button = Util.createButton(triggerActions[i]);
        	_toolBar.add(button);
        }
        getContentPane().add(_toolBar, BorderLayout.NORTH);

        _settingPane.setVisible(true);
        getContentPane().add(_settingPane, BorderLayout.CENTER);
        
        InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE , 0), "Close");
        ActionMap amap = getRootPane().getActionMap();
        amap.put("Close", _exitAction);

        // Uses the static size, which setupProfile is expected to have set already.
        setSize(_dialogWidth, _dialogHeight);
		validate();
	}
	
	// Restores the divider location once the dialog is shown.
	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		// Only showing the dialog loads the saved divider location; hiding it does not.
		if (b) {
			_settingPane.loadDividerLocation();
		}
	}
	
	public void setServerInfo(ServerInfo info, FlowDeployClient client) {
		// Wraps the server info and an already logged-in client in a ControllerImpl and hands it
		// to the pane.
		setController(new ControllerImpl(info, client));
	}
	
	public void setController(TriggerSettingController ctrl) {
		_settingPane.setController(ctrl);
	}
	
	public void setInitialState(int state, String triggerType, String projectName, String flowName) {
		_settingPane.setInitialState(state, triggerType, projectName, flowName);
	}

	public void setInitialNewState(String triggerType, String triggerType2, String scheduleId, String triggerName,
			String projectName, String flowName) {
		_settingPane.setNewTrigger(triggerType, triggerType2, scheduleId, triggerName, projectName, flowName);
	}
	
	
	// For Trigger Setting Tool
	public static void main(String[] args) throws AsteriaClientException {
		// A fresh profile means the default 935 by 727 size, unless the profile supplies its own
		// values.
		setupProfile(new UserProfile());
		
		TriggerSettingDialog settingDlg = new TriggerSettingDialog((Frame)null, "TriggerSetting", true);
		
		LoginDialog loginDlg = LoginDialog.createDialog(settingDlg);
		loginDlg.setFixedMode(false);
		loginDlg.setAddress("", false);
		loginDlg.setUserName("");
		loginDlg.setPassword(null);
		loginDlg.setDomain("/");
		loginDlg.setVisible(true);
		if (!loginDlg.isOK()) {
			System.exit(1);
		}
		ServerInfo info = loginDlg.getServerInfo();
		FlowDeployClient client = new FlowDeployClient(new RestCallHandler(LoginUtil.getRESTBaseURLfromAddress(info
				.getAddress(), info.isConnectWithSsl())));
		ProxySetting.getDefaultProxySetting().applyTo(client);
		// A failing login throws AsteriaClientException straight out of main.
		client.login(LoginUtil.getCanonicalUserName(
				info.getDomain(), info.getUserName()),
				loginDlg.getPassword(),
				LoginUtil.getDefaultLifetime());

		// A version result of -1 shows the old-version message and ends the process.
		if (client.validateServerVersion() == -1) {
			MessageDialog.showError(Resource.getString("LoginDialog.VERSION.OLD"));
			System.exit(1);
		}
		settingDlg.setServerInfo(info, client);
		
		// Arguments are: state ("list" or "new", any case), then a trigger type or "null", then a
		// project name, then a flow name. For example, "new url proj f1" gives NEW_STATE with type
		// "url", project "proj" and flow "f1".
		if (args.length > 0) {
			int state = 0;
			String triggerType = null;
			String projectName = null;
			String flowName = null;
		
			if (args[0].equalsIgnoreCase("list")) {
				state = LIST_STATE;
			} else if (args[0].equalsIgnoreCase("new")) {
				state = NEW_STATE;
			} else {
				throw new IllegalArgumentException(args[0]);
			}
			if (args.length > 1) {
				if (!args[1].equalsIgnoreCase("null")) {
					// A trigger type that TriggerTypeManager does not know stops startup with
					// IllegalArgumentException.
					if (TriggerTypeManager.getTriggerType(args[1]) == null) {
						throw new IllegalArgumentException(args[1]);
					}
					triggerType = args[1];
				}
			}
			if (args.length > 2) {
				projectName = args[2];;
			}
			if (args.length > 3) {
				flowName = args[3];
			}
			settingDlg.setInitialState(state, triggerType, projectName, flowName);
		}
		
		settingDlg.setVisible(true);
		// The modal setVisible returns only after the dialog is hidden, and the process then ends
		// with status 1.
		System.exit(1);
	}
}
