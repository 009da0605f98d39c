/*
 * Base for the monitor's table models, holding the MonitorController given by
 * setMonitorController; it stays null until then.
 */
package com.pelvonia.asteria.tm.monitor;

import com.pelvonia.asteria.tm.table.RefreshableTableModel;

public abstract class MonitorTableModel extends RefreshableTableModel
{
	private MonitorController _ctrl;
	
	public void setMonitorController(MonitorController ctrl)
	{
		_ctrl=ctrl;
	}
	
	public MonitorController getMonitorController()
	{
		return _ctrl;
	}
}
