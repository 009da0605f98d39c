/*
 * Mirrors the monitor controller's flow sessions as table rows, with columns from the shared
 * SessionInfoColumns instance. refresh() drops sessions belonging to another user when the parent
 * is an ExecUserNode, merges the rest into _infoList in order, and fires one change event only
 * when a row changed.
 */
package com.pelvonia.asteria.tm.monitor;

import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.tm.table.ConfigurableColumnInfo;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * session table model
 */
public class SessionTableModel extends MonitorTableModel {
	private static final long serialVersionUID = 1L;

	private List _infoList = new ArrayList();

	public SessionTableModel() {
		super();
		// Rebuilds columns whenever the shared column selection changes; the constructor then
		// builds once for the initial columns.
		this.getColumnConfigurable().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				reconstruct();
			}
		});
		reconstruct();
	}

	/* (1-1)
	 * @see com.pelvonia.asteria.tm.table.ConfigurableTableModel#getColumnConfigurable()
	 */
	public ConfigurableColumnInfo getColumnConfigurable() {
		return SessionInfoColumns.getInstance();
	}

	/* (1-2)
	 * @see com.pelvonia.asteria.tm.monitor.MonitorTableModel#refreshable()
	 */
	public boolean refreshable() {
		return getMonitorController() != null;	
	}

	/* (1-3)
	 * @see com.pelvonia.asteria.tm.monitor.MonitorTableModel#refresh()
	 */
	public void refresh() {
		MonitorController ctrl = getMonitorController();
		if (ctrl == null)
			return;
		
		// 변경된 행만 교체하고, 변경이 있을 때만 이벤트를 발생시킨다.
		boolean modified = false;
		int n = 0;
		// n is the next slot to fill; after the first mismatch every later slot is overwritten
		// without comparing. Example: list [S1,S2], controller gives S1,S2,S3: S3 is appended and
		// one event fires.
		for (int i = 0; i < ctrl.getSessionCount(); i++) {
			FlowSession fs = ctrl.getFlowSession(i);
			// A session is kept if its user is null, or if the parent is not an ExecUserNode.
			if (fs.getUser() != null
					&& (getParentNode() instanceof TriggerTreeNode.ExecUserNode)
					&& !fs.getUser().equals(((TriggerTreeNode.ExecUserNode)getParentNode()).getExecUser())) {
				continue;
			}
			
			if (n >= _infoList.size()) {
				modified = true;
				_infoList.add(fs);
				n += 1;
			} else if (modified || !_infoList.get(n).equals(fs)) {
				modified = true;
				_infoList.set(n, fs);
				n += 1;
			} else {
				n += 1;
			}
		}
		// Drops trailing rows the controller no longer supplies.
		if (n < _infoList.size()) {
			modified = true;
			while (n < _infoList.size())
				_infoList.remove(n);
		}

		if (modified)
			fireTableDataChanged();
	}

	/* (2-1)
	 * @see com.pelvonia.asteria.tm.table.ConfigurableTableModel#getRowCount()
	 */
	public int getRowCount() {
		return _infoList.size();
	}

	/* (2-2)
	 * @see com.pelvonia.asteria.tm.monitor.MonitorTableModel#getRowObject(int)
	 */
	@Override
	public Object getRowObject(int row) {
		return (row >= 0 && row < _infoList.size()) ? _infoList.get(row) : null;
	}

}
