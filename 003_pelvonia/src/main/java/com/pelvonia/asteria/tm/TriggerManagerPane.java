/*
 * Builds the content of the trigger manager window. It has a toolbar and a menu bar shared by two
 * views: a trigger setting pane and a monitor pane, only one of which sits in the center at a
 * time. Two toggle actions switch the view; each hides the other view's pane, menu and toolbar
 * buttons, shows its own, and records the choice in the static _displayMode. setupProfile reads
 * that value before the pane is constructed, so the constructor can reopen the last view, and
 * collectProfile writes it back when main's frame is hidden on exit. Connecting to a server passes
 * new controllers to both panes.
 */
package com.pelvonia.asteria.tm;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.profile.UserProfileParser;
import com.pelvonia.asteria.gui.profile.UserProfileSerializer;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.tm.gui.Util;
import com.pelvonia.asteria.tm.monitor.MonitorController;
import com.pelvonia.asteria.tm.monitor.MonitorPane;
import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.asteria.tm.server.ServerManager;
import com.pelvonia.asteria.tm.trigger.TriggerSettingController;
import com.pelvonia.asteria.tm.trigger.TriggerSettingPane;
import com.pelvonia.swing.menu.ButtonSelectedAction;
import com.pelvonia.swing.menu.MenuUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The top pane of Asteria TriggerManager Window. 
 */
public class TriggerManagerPane extends JPanel {
	// constants of display mode
	private static final int V_DISPLAY_TRIGGER_SETTING = 1;
	private static final int V_DISPLAY_MONITOR = 2;

	/**
	 * Import profile
	 */
	public static void setupProfile(UserProfile profile) {
		// A profile with no display mode gives the setting view. The constructor opens the setting
		// view only for V_DISPLAY_TRIGGER_SETTING, so any other stored number, such as 3, opens
		// the monitor view.
		_displayMode = profile.getInt("MainFrame.displayMode",V_DISPLAY_TRIGGER_SETTING);
		TriggerSettingPane.setupProfile(profile);
		MonitorPane.setupProfile(profile);
	}
	/**
	 * Export profile
	 */
	public static void collectProfile(UserProfile profile) {
		// The two display actions keep _displayMode current, so this saves the view that was last
		// shown.
		profile.set("MainFrame.displayMode",_displayMode);
		TriggerSettingPane.collectProfile(profile);
		MonitorPane.collectProfile(profile);
	}
	
	// store current display mode
	private static int _displayMode = V_DISPLAY_TRIGGER_SETTING;

	/**
	 * The trigger manager window: this pane and its menu bar in a frame (look and feel as the
	 * designer sets it up), its profile kept in the user profile's triggermanager.xconf. File >
	 * Connect Server asks for the server's login; closing the window (File > Exit) saves the
	 * profile and ends the program.
	 */
	public static void main(String[] args) throws IOException {
		Application.setupUI(null);
		final File file = new File(ClientPathManager.getUserProfileDir(), ClientPathManager.TRIGGERAPP_USERPROFILE_FILENAME);
		// When no profile file exists yet, an empty profile is used and every setting takes its
		// default.
		final UserProfile profile = file.exists() ? new UserProfileParser(PROFILE_NAMESPACE).loadFromFile(file) : new UserProfile();
		// This must run before the pane is built, because the constructor reads _displayMode to
		// pick the starting view.
		setupProfile(profile);
		final TriggerManagerPane pane = new TriggerManagerPane();
		JFrame frame = new JFrame(UI.APPLICATION_NAME);
		frame.setJMenuBar(pane.getMenuBar());
		frame.getContentPane().add(pane);
		// Closing goes through doExit, so unsaved trigger edits can cancel it. The frame never
		// closes by itself.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				pane.doExit();
			}
		});
		// doExit hides the window once no edit is left unsaved
		frame.addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				// The profile is gathered only at this point, so it holds the view and pane
				// settings as they are at exit.
				collectProfile(profile);
				try {
					UserProfileSerializer ser = new UserProfileSerializer(PROFILE_NAMESPACE, "TriggerManager");
					ser.serialize(profile);
					// The profile directory may not exist yet, so it is created after serializing
					// and before the file is written.
					file.getParentFile().mkdirs();
					ser.saveToFile(file);
				} catch (IOException ignore) {
				}
				// This is reached even when saving fails, since the IOException above is ignored.
				System.exit(0);
			}
		});
		frame.setSize(935, 727);
		frame.setVisible(true);
		// This runs after setVisible, so the setting pane's divider is restored once the frame has
		// been laid out.
		pane.loadDividerLocation();
	}

	/**
	 * The same namespace is used to parse the profile file in main and to serialize it on exit.
	 */
	private static final String PROFILE_NAMESPACE = "http://www.pelvonia.com/asteria/flowengine/definition";

	private JMenuBar _menuBar = new JMenuBar();
	private JToolBar _toolBar = new JToolBar(UI.APPLICATION_NAME);
	/**
	 * Both panes are created once and kept; switching views only moves them in and out of the
	 * center.
	 */
	private TriggerSettingPane _settingPane;
	private MonitorPane _monitorPane;

	/**
	 * Constructor.
	 */
	public TriggerManagerPane() {
		// set panel layout
		setLayout(new BorderLayout());
		// create pane
		_settingPane = new TriggerSettingPane(_newServerAction,null);
		_monitorPane = new MonitorPane(null);

		// create view mode radio button group
		ButtonGroup bg = new ButtonGroup();
		// The two View menu radio items share one group, so only one shows as selected. The
		// toolbar toggle buttons get a separate group below.
		bg.add(_displaySettingMenu);
		bg.add(_displayMonitorMenu);

		// create menu bar
		// File menu
		JMenu fileMenu = MenuUtil.createJMenu(UI.LABEL_FILE,'F');
		JMenuItem m = MenuUtil.createJMenuItem(_newServerAction);
		fileMenu.add(m);
		fileMenu.addSeparator();
		m = MenuUtil.createJMenuItem(_exitAction);
		fileMenu.add(m);
		_menuBar.add(fileMenu);
		// Setting menu
		_settingMenu = MenuUtil.createJMenu(UI.LABEL_TRIGGER_SETTING,'T');
		Action[] newTriggerActions = _settingPane.getNewTriggerActions();
		JMenu newMenu = MenuUtil.createJMenu(UI.LABEL_NEW,'N');
		_settingMenu.add(newMenu);
		for (int i=0; i<newTriggerActions.length; i++) {
			newMenu.add(MenuUtil.createJMenuItem(newTriggerActions[i]));
		}
		_settingMenu.addSeparator();
		Action[] controlActions = _settingPane.getControlActions();
		for (int i=0; i<controlActions.length; i++) {
			_settingMenu.add(MenuUtil.createJMenuItem(controlActions[i]));
		}
		_settingMenu.addSeparator();
		Action[] triggerActions = _settingPane.getTriggerActions();
		for (int i=0; i<triggerActions.length; i++) {
			_settingMenu.add(MenuUtil.createJMenuItem(triggerActions[i]));
		}
		_menuBar.add(_settingMenu);
		// Monitor menu
		_monitorMenu = MenuUtil.createJMenu(UI.LABEL_MONITOR,'M');
		Action[] monitorActions = _monitorPane.getControlActions();
		for (int i=0; i<monitorActions.length; i++) {
			_monitorMenu.add(MenuUtil.createJMenuItem(monitorActions[i]));
		}
		_menuBar.add(_monitorMenu);
		// View menu
		JMenu viewMenu = MenuUtil.createJMenu(UI.LABEL_VIEW,'V');
		viewMenu.add(_displaySettingMenu);
		viewMenu.add(_displayMonitorMenu);
		_menuBar.add(viewMenu);

		// create tool bar
		// connect
		_toolBar.add(Util.createButton(_newServerAction));
		_toolBar.addSeparator();
		// toggle buttons
		_displaySettingButton = Util.createToggleButton(_displaySettingAction);
		_displayMonitorButton = Util.createToggleButton(_displayMonitorAction);
		bg = new ButtonGroup();
		bg.add(_displaySettingButton);
		bg.add(_displayMonitorButton);
		_toolBar.add(_displaySettingButton);
		_toolBar.add(_displayMonitorButton);
		_toolBar.addSeparator();
		// new trigger
		List triggerControls = new ArrayList();
		for (int i=0; i<newTriggerActions.length; i++) {
			JButton button = Util.createButton(newTriggerActions[i]);
			_toolBar.add(button);
			triggerControls.add(button);
		}
		_toolBar.addSeparator();
		// After addSeparator, the last component is that separator, so it is recorded and hides
		// together with the setting buttons. The separator after the toggle buttons is not
		// recorded and stays visible in both views.
		triggerControls.add(_toolBar.getComponent(_toolBar.getComponentCount()-1));
		// control actions
		for (int i=0; i<controlActions.length; i++) {
			JButton button = Util.createButton(controlActions[i]);
			_toolBar.add(button);
			triggerControls.add(button);
		}
		_toolBar.addSeparator();
		triggerControls.add(_toolBar.getComponent(_toolBar.getComponentCount()-1));
		// trigger actions
		for (int i=0; i<triggerActions.length; i++) {
			JButton button = Util.createButton(triggerActions[i]);
			_toolBar.add(button);
			triggerControls.add(button);
		}
		_triggerControls = (JComponent[])triggerControls.toArray(new JComponent[triggerControls.size()]);
		// The monitor buttons go at the very end of the toolbar with no separator of their own,
		// and each display action shows them only in the monitor view.
		_monitorControls = new JComponent[monitorActions.length];
		for (int i=0; i<monitorActions.length; i++) {
			JButton button = Util.createButton(monitorActions[i]);
			_monitorControls[i] = button;
			_toolBar.add(button);
		}
		add(_toolBar,BorderLayout.NORTH);

		// display detail panel
		if (_displayMode == V_DISPLAY_TRIGGER_SETTING) {
			_displaySettingButton.doClick();
		}
		else {
			_displayMonitorButton.doClick();
		}
	}

	// closing process
	public void doExit() {
		// checkEditing returns false when the user does not agree to leave unsaved edits, and the
		// window then stays open.
		if (!checkEditing()) {
			return;
		}
		
		// In main's frame, hiding the root window fires the componentHidden listener, which saves
		// the profile and ends the program.
		UIUtil.hideRootWindow(this);
	}

	/**
	 * Confirm saving editing information.
	 */
	private boolean checkEditing() {
		// Only the trigger setting view can hold unsaved edits. It keeps them while the monitor
		// view is shown, so it is asked in either view.
		return _settingPane.checkEditing();
	}

	/**
	 * Get menu bar.
	 */
	public JMenuBar getMenuBar() {
		return _menuBar;
	}

	/**
	 * Restore divider location.
	 */
	public void loadDividerLocation() {
		_settingPane.loadDividerLocation();
	}

	/**
	 * Start connection.
	 */
	public void setControllers(
			TriggerSettingController settingController,
			MonitorController monitorController) {
		// A null controller leaves that pane's current controller in place, so one pane can be
		// updated on its own.
		if (settingController != null) {
			_settingPane.setController(settingController);
		}
		if (monitorController != null) {
			_monitorPane.setController(monitorController);
		}
	}

	// New Server
	private Action _newServerAction = new AbstractAction(
			UI.LABEL_CONNECT_SERVER) {
		{
			putValue(Action.MNEMONIC_KEY, new Integer('C'));
			putValue(Action.SMALL_ICON,IconConstants.getImageIcon("newserver.png"));
			putValue(Action.SHORT_DESCRIPTION,UI.TOOLTIP_CONNECT_SERVER);
			putValue(UI.ACTION_SHORTNAME, UI.SHORTNAME_CONNECT_SERVER);
		}
		public void actionPerformed(ActionEvent e) {
			// Switching to another server is refused while unsaved edits are being kept.
			if (!checkEditing()) {
				return;
			}
			ServerManager sm = ServerManager.getInstance();
			// When the dialog returns true, the chosen server's two controllers replace both
			// panes' controllers. Otherwise nothing changes.
			if (sm.showSelectDialog()) {
				setControllers(sm.getTriggerSettingController(),
						sm.getMonitorController());
			}
		}
	};
	// Exit
	private Action _exitAction = new AbstractAction(UI.LABEL_EXIT) {
		{
			putValue(Action.MNEMONIC_KEY, new Integer('X'));
		}
		public void actionPerformed(ActionEvent e) {
			// This takes the same path as the window's close button, including the unsaved-edit
			// check.
			doExit();
		}
	};
	
	// Display Trigger Setting Pane
	private JMenu _settingMenu;
	private ButtonSelectedAction _displaySettingAction = new ButtonSelectedAction(
			UI.LABEL_VIEW_TRIGGER_SETTING, false) {
		{
			putValue(Action.MNEMONIC_KEY, new Integer('S'));
			putValue(Action.SMALL_ICON,IconConstants.getImageIcon("tm_setting24.png"));
			putValue(Action.SHORT_DESCRIPTION,UI.TOOLTIP_VIEW_TRIGGER_SETTING);
			putValue(UI.ACTION_SHORTNAME, UI.LABEL_VIEW_TRIGGER_SETTING);
		}
		public void actionPerformed(ActionEvent e) {
			// hide monitor pane
			_monitorPane.setVisible(false);
			// hide monitor menu
			_monitorMenu.setVisible(false);
			// hide monitor controls
			for (int i=0; i<_monitorControls.length; i++) {
				_monitorControls[i].setVisible(false);
			}

			// Removing a component that is not a child has no effect, so the first call from the
			// constructor does nothing here.
			remove(_monitorPane);
			// display trigger setting pane
			_settingPane.setVisible(true);
			// show trigger setting menu
			_settingMenu.setVisible(true);
			// show trigger setting controls
			for (int i=0; i<_triggerControls.length; i++) {
				_triggerControls[i].setVisible(true);
			}
			add(_settingPane,BorderLayout.CENTER);
			// The center child has changed, so layout and painting are redone. Without this the
			// old pane could stay on screen.
			revalidate();
			repaint();

			// selected this
			setSelected(true);
			// remember this display mode
			_displayMode = V_DISPLAY_TRIGGER_SETTING;
		}
	};
	/**
	 * Built from the same action as the toolbar toggle, so either control runs the same switch. It
	 * is declared after _displaySettingAction so that action already exists when this initializer
	 * runs.
	 */
	private JRadioButtonMenuItem _displaySettingMenu =
		MenuUtil.createJRadioButtonMenuItem(_displaySettingAction);
	private JToggleButton _displaySettingButton;

	// Display Monitor Pane
	private JMenu _monitorMenu;
	private JComponent[] _triggerControls;	//!< trigger setting controls
	private JComponent[] _monitorControls;	//!< monitor controls
	private ButtonSelectedAction _displayMonitorAction = new ButtonSelectedAction(
			UI.LABEL_VIEW_MONITOR) {
		{
			putValue(Action.MNEMONIC_KEY, new Integer('M'));
			putValue(Action.SMALL_ICON,IconConstants.getImageIcon("tm_monitor24.png"));
			putValue(Action.SHORT_DESCRIPTION,UI.TOOLTIP_VIEW_MONITOR);
			putValue(UI.ACTION_SHORTNAME, UI.LABEL_VIEW_MONITOR);
		}
		public void actionPerformed(ActionEvent e) {
			// hide trigger setting pane
			_settingPane.setVisible(false);
			// hide trigger setting menu
			_settingMenu.setVisible(false);
			// hide trigger setting controls
			for (int i=0; i<_triggerControls.length; i++) {
				_triggerControls[i].setVisible(false);
			}

			// The mirror of the setting action: the setting pane leaves the center before the
			// monitor pane is added.
			remove(_settingPane);
			// display monitor pane
			_monitorPane.setVisible(true);
			// show monitor menu
			_monitorMenu.setVisible(true);
			// show monitor controls
			for (int i=0; i<_monitorControls.length; i++) {
				_monitorControls[i].setVisible(true);
			}
			add(_monitorPane,BorderLayout.CENTER);
			revalidate();
			repaint();

			// selected this
			setSelected(true);
			// remember this display mode
			_displayMode = V_DISPLAY_MONITOR;
		}
	};
	/**
	 * Shares _displayMonitorAction with the toolbar toggle button and is declared after it for the
	 * same field-order reason.
	 */
	private JRadioButtonMenuItem _displayMonitorMenu =
		MenuUtil.createJRadioButtonMenuItem(_displayMonitorAction);
	private JToggleButton _displayMonitorButton;

}
