/*
 * Mirrors the monitor controller's worker requests as table rows of RequestInfo, with columns from
 * the shared WorkerInfoColumns instance. refresh() filters them by the parent TargetNode, merges
 * the rest into _infoList in order, and fires one change event only when a row changed.
 * getRequestID and the row queries read that list.
 */
package com.pelvonia.asteria.tm.monitor;

import com.pelvonia.asteria.flowengine2.framework.RequestInfo;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.tm.table.ConfigurableColumnInfo;
import com.pelvonia.asteria.tm.trigger.tree.TriggerTreeNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * worker table model
 */
public class WorkerTableModel extends MonitorTableModel {
	private static final long serialVersionUID = 1L;
	
	private List _infoList = new ArrayList();

	public WorkerTableModel() {
		super();
		// Each model listens to the shared column info and rebuilds its columns on each change;
		// the constructor then builds once.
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
	@Override
	public ConfigurableColumnInfo getColumnConfigurable() {
		return WorkerInfoColumns.getInstance();
	}

	/* (1-2)
	 * @see com.pelvonia.asteria.tm.monitor.MonitorTableModel#refreshable()
	 */
	@Override
	public boolean refreshable() {
		return getMonitorController() != null;
	}

	/* (1-3)
	 * @see com.pelvonia.asteria.tm.monitor.MonitorTableModel#refresh()
	 */
	@Override
	public void refresh() {
		MonitorController ctrl = getMonitorController();
		if (ctrl == null)
			return;

		// 변경된 행만 교체하고, 변경이 있을 때만 이벤트를 발생시킨다.
		boolean modified = false;
		int n = 0;
		// n is the next slot to fill. After the first mismatch, later slots are replaced without
		// comparing. Example: list [A,B], controller gives C: C replaces A, B is removed below,
		// and one event fires.
		for (int i = 0; i < ctrl.getWorkerCount(); i++) {
			RequestInfo ri = ctrl.getWorkerInfo(i);
			// A worker is kept if it has no project id, or if the parent is not a TargetNode.
			if (ri.getProjectId() != null
					&& (getParentNode() instanceof TriggerTreeNode.TargetNode)) {
				TriggerObject to = new TriggerObject(ri.getProjectId(), ri.getFlowName());
				if (!((TriggerTreeNode.TargetNode)getParentNode()).matchTarget(to))
					continue;
			}
			if (n >= _infoList.size()) {
				modified = true;
				_infoList.add(ri);
			} else if (modified || !_infoList.get(n).equals(ri)) {
				modified = true;
				_infoList.set(n, ri);
			}
			// Every kept worker takes a slot, whether it matched or not.
			n += 1;
		}
		if (n < _infoList.size()) {
			modified = true;
			while (n < _infoList.size())
				_infoList.remove(n);
		}

		if (modified)
			fireTableDataChanged();
	}

	/* (1-4)
	 * @see com.pelvonia.asteria.tm.table.ConfigurableTableModel#getRowCount()
	 */
	public int getRowCount() {
		return _infoList.size();
	}

	/* (1-5)
	 * @see com.pelvonia.asteria.tm.monitor.MonitorTableModel#getRowObject(int)
	 */
	@Override
	public Object getRowObject(int row) {
		return (row >= 0 && row < _infoList.size()) ? _infoList.get(row) : null;
	}

	///////////////////////////////////////////////////////////////////////////
	// Public Methods

	/**
	 * 요청 ID (request id)를 반환한다.
	 */
	public String getRequestID(int row) {
		// Rows at or past the end give null.
		if (row >= _infoList.size())
			return null;
		RequestInfo ri = (RequestInfo)_infoList.get(row);
		return ri.getRequestId();
	}

}
