/*
 * A refresh action that can also repeat itself on a Swing timer at a chosen interval. Five radio
 * actions in a submenu (off, high, normal, low, custom) each call setAutoRefreshMode, which turns
 * the mode string into an interval in seconds, marks the matching radio item and restarts or stops
 * the timer. Each timer tick calls the subclass's actionPerformed, so a timed refresh runs the
 * same code as a manual one. startAutoRefresh and stopAutoRefresh pause and resume the timer and
 * enable or disable the submenu to match.
 */
package com.pelvonia.asteria.tm.gui;

import com.pelvonia.asteria.tm.resource.UI;
import com.pelvonia.swing.menu.ButtonSelectedAction;
import com.pelvonia.swing.menu.MenuUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.Timer;

public abstract class AutoRefreshAction extends RefreshAction {

    /**
     * Any mode that matches none of these is read as a number of seconds: a positive number
     * selects the custom item, and anything else, including null, selects normal at 2 seconds.
     */
    final public static String V_AUTO_REFRESH_OFF	= "off";
    final public static String V_AUTO_REFRESH_HIGH	= "high";
    final public static String V_AUTO_REFRESH_LOW	= "low";

	/**
	 * Seconds between timer ticks, where 0 means off. It is set by setAutoRefreshMode and by the
	 * custom dialog.
	 */
	private int _refreshInterval;
	/**
	 * Created with a 1000 ms delay, which _startAutoRefresh replaces with the current interval
	 * before it starts the timer.
	 */
	private Timer _refreshTimer;

    private class AutoRefreshButtonSelectedAction extends ButtonSelectedAction {

		private static final long serialVersionUID = 1L;

		/**
		 * Each submenu action marks itself selected only after its subclass override has applied
		 * the mode.
		 */
		AutoRefreshButtonSelectedAction(String name, int mnemonic) {
			super(name, false);
			this.putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
		}

		public void actionPerformed(ActionEvent e) {
			setSelected(true);
		}
    }

	private ButtonSelectedAction _autoRefreshOffAction = new AutoRefreshButtonSelectedAction(UI.LABEL_AUTO_REFRESH_OFF, 'O') {

    	private static final long serialVersionUID = 1L;

    	public void actionPerformed(ActionEvent e) {
			setAutoRefreshMode(V_AUTO_REFRESH_OFF);
			super.actionPerformed(e);
		}
	};

	private ButtonSelectedAction _autoRefreshHighAction = new AutoRefreshButtonSelectedAction(UI.LABEL_AUTO_REFRESH_HIGH, 'H') {

		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			setAutoRefreshMode(V_AUTO_REFRESH_HIGH);
			super.actionPerformed(e);
		}
	};

	private ButtonSelectedAction _autoRefreshNormalAction = new AutoRefreshButtonSelectedAction(UI.LABEL_AUTO_REFRESH_NORMAL, 'N') {

		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			// Null matches no named mode, and Integer.parseInt(null) throws NumberFormatException,
			// so the default branch chooses the 2-second normal rate.
			setAutoRefreshMode(null);
			super.actionPerformed(e);
		}
	};

	private ButtonSelectedAction _autoRefreshLowAction = new AutoRefreshButtonSelectedAction(UI.LABEL_AUTO_REFRESH_LOW, 'L') {

		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			setAutoRefreshMode(V_AUTO_REFRESH_LOW);
			super.actionPerformed(e);
		}
	};

	private ButtonSelectedAction _autoRefreshCustomAction = new AutoRefreshButtonSelectedAction(UI.LABEL_AUTO_REFRESH_CUSTOM, 'C') {

		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			// The dialog starts with the current interval filled in. Cancel returns null and
			// leaves everything unchanged, and text that is not a number is ignored.
			String value = JOptionPane.showInputDialog(UI.LABEL_REFRESH_INTERVAL, String.valueOf(_refreshInterval));
			if(value == null) {
				return;
			}
			try {
				_refreshInterval = Integer.parseInt(value);
			} catch(NumberFormatException ex) {
				return; // invalid input
			}
			// The typed text itself becomes the mode, so entering 10 stores the mode "10", gives a
			// 10-second interval and selects the custom item.
			setAutoRefreshMode(value);
			super.actionPerformed(e);
		}
	};

	private ActionListener _refreshTimerListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Ticks arrive on the Swing event thread and run the subclass's refresh, exactly as a
			// click on the action would.
			AutoRefreshAction.this.actionPerformed(e);
		}
	};

	public AutoRefreshAction(String autoRefreshMode) {
		// The timer must exist before setAutoRefreshMode runs, because that method queries and
		// stops it. The radio actions are field initializers, so they already exist at this point.
		_refreshTimer = new Timer(1000, _refreshTimerListener);

		setAutoRefreshMode(autoRefreshMode);
	}

	/**
	 * Enabling or disabling the action also updates every submenu item, so the items cannot be
	 * used while the action itself is disabled.
	 */
	public void setEnabled(boolean newValue) {
		super.setEnabled(newValue);

		setSubmenuEnabled(newValue);
	}

	private void setSubmenuEnabled(boolean newValue) {
		_autoRefreshOffAction.setEnabled(newValue);
		_autoRefreshHighAction.setEnabled(newValue);
		_autoRefreshNormalAction.setEnabled(newValue);
		_autoRefreshLowAction.setEnabled(newValue);
		_autoRefreshCustomAction.setEnabled(newValue);
	}

	/**
	 * Each call builds new menu items and a new button group, which allows only one item to be
	 * selected. All the items wrap the same action objects held in the fields.
	 */
	public JMenuItem createAutoRefreshMenu() {
		JRadioButtonMenuItem menuAutoRefreshOff = MenuUtil.createJRadioButtonMenuItem(_autoRefreshOffAction);
		JRadioButtonMenuItem menuAutoRefreshHigh = MenuUtil.createJRadioButtonMenuItem(_autoRefreshHighAction);
		JRadioButtonMenuItem menuAutoRefreshNormal = MenuUtil.createJRadioButtonMenuItem(_autoRefreshNormalAction);
		JRadioButtonMenuItem menuAutoRefreshLow = MenuUtil.createJRadioButtonMenuItem(_autoRefreshLowAction);
		JRadioButtonMenuItem menuAutoRefreshCustom = MenuUtil.createJRadioButtonMenuItem(_autoRefreshCustomAction);

		ButtonGroup bg = new ButtonGroup();
		bg.add(menuAutoRefreshOff);
		bg.add(menuAutoRefreshHigh);
		bg.add(menuAutoRefreshNormal);
		bg.add(menuAutoRefreshLow);
		bg.add(menuAutoRefreshCustom);

		// Auto refresh
		JMenu menuAutoRefresh = MenuUtil.createJMenu(UI.LABEL_AUTO_REFRESH, 'A');
		menuAutoRefresh.add(menuAutoRefreshOff);
		menuAutoRefresh.add(menuAutoRefreshHigh);
		menuAutoRefresh.add(menuAutoRefreshNormal);
		menuAutoRefresh.add(menuAutoRefreshLow);
		menuAutoRefresh.add(menuAutoRefreshCustom);

		return menuAutoRefresh;
	}

	public String getAutoRefreshMode() {
		// The mode is stored as an action property. putValue notifies the action's property change
		// listeners whenever it changes.
		return (String)getValue("autoRefreshMode");	//$NON-NLS-1$
	}

	public void setAutoRefreshMode(String autoRefreshMode) {
		putValue("autoRefreshMode", autoRefreshMode);	//$NON-NLS-1$

		// The timer is stopped first so that the new delay takes effect from a fresh start. Each
		// branch then sets whether it restarts: off leaves it stopped, and every other mode starts
		// it.
		boolean isRunning = _refreshTimer.isRunning();
		_stopAutoRefresh();

		// The comparisons ignore case, so "HIGH" selects the high rate, and they are called on the
		// constant, so a null mode reaches the final branch without an exception.
		if(V_AUTO_REFRESH_OFF.equalsIgnoreCase(autoRefreshMode)) {
			_refreshInterval = 0;
			isRunning = false;

			_autoRefreshOffAction.setSelected(true);
		} else if(V_AUTO_REFRESH_HIGH.equalsIgnoreCase(autoRefreshMode)) {
			_refreshInterval = 1;	// 1 sec
			isRunning = true;

			_autoRefreshHighAction.setSelected(true);
		} else if(V_AUTO_REFRESH_LOW.equalsIgnoreCase(autoRefreshMode)) {
			_refreshInterval = 5;	// 5 sec
			isRunning = true;

			_autoRefreshLowAction.setSelected(true);
		} else {
			// Worked cases: "10" gives 10 seconds and selects custom, while "abc", "0", "-3" or
			// null give 2 seconds and select normal.
			int interval = 0;
			try {
				interval = Integer.parseInt(autoRefreshMode);
			} catch(NumberFormatException e) {
				;
			}
			if(interval > 0) {
				_refreshInterval = interval;
				_autoRefreshCustomAction.setSelected(true);
			} else {
				_refreshInterval = 2;	// 2 sec
				_autoRefreshNormalAction.setSelected(true);
			}
			isRunning = true;
		}

		if(isRunning) {
			_startAutoRefresh();
		}

	}

	private void _startAutoRefresh() {

		if(_refreshInterval == 0) {
			if(_refreshTimer.isRunning()) {
				_refreshTimer.stop();
			}
		} else {
			// The interval is in seconds and the timer works in milliseconds, so for example 5
			// becomes a 5000 ms delay.
			_refreshTimer.setDelay(1000*_refreshInterval);
			if(!_refreshTimer.isRunning()) {
				_refreshTimer.start();
			}
		}
	}

	/**
	 * Resumes at the current interval, or keeps the timer stopped when the mode is off, and
	 * re-enables the submenu.
	 */
	public void startAutoRefresh() {
		_startAutoRefresh();

		setSubmenuEnabled(true);
	}

	private void _stopAutoRefresh() {

		if(_refreshTimer.isRunning()) {
			_refreshTimer.stop();
		}

	}

	/**
	 * The mode and interval are kept, so a later startAutoRefresh resumes at the same rate.
	 */
	public void stopAutoRefresh() {
		_stopAutoRefresh();

		setSubmenuEnabled(false);
	}
}
