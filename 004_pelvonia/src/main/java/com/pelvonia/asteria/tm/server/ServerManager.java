package com.pelvonia.asteria.tm.server;

import com.pelvonia.asteria.gui.login.LoginDialog;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.gui.util.ReconnectHandler;
import com.pelvonia.asteria.tm.monitor.MonitorController;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;

/**
 * Holds the server the trigger manager works on. showSelectDialog asks for a server and a login;
 * after a successful login the same controller serves the trigger setting and the monitor panes.
 */
public class ServerManager {

	private static ServerManager _instance = null;

	private ControllerImpl _controller = null;

	public static synchronized ServerManager getInstance() {
		if (_instance == null) {
			_instance = new ServerManager();
		}
		return _instance;
	}

	private ServerManager() {
	}

	/**
	 * Shows the login dialog and logs in to the chosen server. Returns false, keeping the current
	 * controller, when the dialog is cancelled or the login fails (the failure is reported by the
	 * controller).
	 */
	public boolean showSelectDialog() {
		LoginDialog dlg = LoginDialog.createDialog(null);
		// blank entries, as the trigger settings tool starts its login: the typed address and user
		// then enable OK
		dlg.setAddress("", false);
		dlg.setUserName("");
		dlg.setVisible(true);
		if (!dlg.isOK()) {
			return false;
		}
		ControllerImpl controller = new ControllerImpl(dlg.getServerInfo(), dlg.getPassword());
		if (!controller.login(new ReconnectHandler(UI.APPLICATION_NAME, LoginUtil.getDefaultLifetime()))) {
			return false;
		}
		_controller = controller;
		return true;
	}

	public TriggerSettingController getTriggerSettingController() {
		return _controller;
	}

	public MonitorController getMonitorController() {
		return _controller;
	}
}
