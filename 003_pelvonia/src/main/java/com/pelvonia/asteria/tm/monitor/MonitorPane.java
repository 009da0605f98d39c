/*
 * Places a MonitorTablePane in the center of a border layout and ties its auto refresh to this
 * panel's visibility: showing the panel starts it and hiding the panel stops it. The static
 * profile methods pass the loading and saving of user settings on to the table pane and to the
 * request and worker column sets. The remaining methods delegate to the table pane.
 */
package com.pelvonia.asteria.tm.monitor;

import com.pelvonia.asteria.gui.profile.UserProfile;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Action;
import javax.swing.JPanel;

public class MonitorPane extends JPanel
{
	public static void setupProfile(UserProfile profile)
	{
		MonitorTablePane.setupProfile(profile);
		RequestInfoColumns.getInstance().setupProfile(profile);
		WorkerInfoColumns.getInstance().setupProfile(profile);
	}
	
	public static void collectProfile(UserProfile profile)
	{
		MonitorTablePane.collectProfile(profile);
		RequestInfoColumns.getInstance().collectProfile(profile);
		WorkerInfoColumns.getInstance().collectProfile(profile);
	}
	
	private MonitorTablePane _pnlMain;
	
	public MonitorPane(Action exitAction)
	{
		super(new BorderLayout());

		// Starting hidden means the first setVisible(true) fires componentShown, which starts auto
		// refresh.
		setVisible(false);
		
		_pnlMain = new MonitorTablePane(exitAction);
		
		add(_pnlMain,BorderLayout.CENTER);
		
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent evt)
			{
				_pnlMain.startAutoRefresh();
			}

			public void componentHidden(ComponentEvent evt)
			{
				_pnlMain.stopAutoRefresh();
			}
		});
	}
	
	public void startAutoRefresh()
	{
		_pnlMain.startAutoRefresh();
	}
	
	public void stopAutoRefresh()
	{
		_pnlMain.stopAutoRefresh();
	}
	
	public void setController(MonitorController ctrl)
	{
		_pnlMain.setController(ctrl);
	}
	
	public Action[] getControlActions()
	{
		return _pnlMain.getControlActions();
	}
	
}
