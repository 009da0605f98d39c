/*
 * Backs a Swing table in which each row is a ReferenceStatus, which pairs a search TargetResult
 * with a check flag. Column 0 is the only editable cell, the checkbox, and columns 1 to 6 show
 * status, project, flow, component, definition name and file path. The owning SynchronizeListPane
 * supplies the source whose includes() can override which projects are reported. Row edits and
 * bulk selection fire table events, so model listeners can re-evaluate whether anything is
 * checked. getComponentMap groups matching rows by project and then by flow.
 */
package com.pelvonia.asteria.flowbuilder2.aspect;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel;
import com.pelvonia.asteria.flowengine2.aspect.Format;
import com.pelvonia.asteria.flowengine2.search.AspectOrientatedHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * 定義の同期テーブルモデルです.
 */
class SyncTableModel extends AbstractTableModel {
	/**
	 * Rows shown by the table, replaced as a whole by setData; row indexes passed to the model
	 * index straight into this list.
	 */
	private List<ReferenceStatus> data;
	private SynchronizeListPane listPane;

	SyncTableModel(List<ReferenceStatus> data, SynchronizeListPane slp) {
		this.data = data;
		this.listPane = slp;
	}

	/**
	 * データを設定します.
	 */
	public void setData(List<ReferenceStatus> dat) {
		this.data = dat;
		fireTableDataChanged();
	}

	/**
	 * チェック状態が指定の値と一致するコンポーネント情報を取得します.
	 *
	 * @return プロジェクト,フロー,コンポーネント名などのマップ. 該当がない場合はnull
	 */
	public Map<String, Map<String, String[]>> getComponentMap(boolean flg) {
		// Groups rows whose check equals flg as project -> flow -> component names, growing each
		// array by one copy per hit; e.g. checked components A then B in flow F of project P give
		// {P={F=[A,B]}}.
		HashMap<String, Map<String, String[]>> excmp = new HashMap<String, Map<String, String[]>>();
		for (ReferenceStatus sts : data) {
			if (sts.check == flg) {
				AspectOrientatedHandler.TargetResult r = sts.result;
				String pnm = r.getProjectName();
				Map<String, String[]> map = excmp.get(pnm);
				if (map == null) {
					map = new HashMap<String, String[]>();
					excmp.put(pnm, map);
				}
				String[] data = map.get(r.getFlowName());
				String[] newVal = null;
				if (data == null) {
					newVal = new String[1];
					newVal[0] = r.getComponentName();
				} else {
					newVal = new String[data.length + 1];
					System.arraycopy(data, 0, newVal, 0, data.length);
					newVal[data.length] = r.getComponentName();
				}
				map.put(r.getFlowName(), newVal);
			}
		}
		// An empty result becomes null, so callers must test for null rather than for emptiness.
		return excmp.size() == 0 ? null : excmp;
	}

	/**
	 * プロジェクト名を取得します.
	 */
	public List<String> getProjectNames() {
		List<String> lst = new ArrayList<String>();
		// When the source declares includes, its project names are returned as they are and the
		// checked rows are ignored.
		Map<String, String> includes = listPane.getSource().includes();
		if (includes != null) {
			lst.addAll(includes.keySet());
			return lst;
		}

		// Only when includes() is null are names gathered from checked rows, each once, in
		// first-seen order.
		for (ReferenceStatus sts : data) {
			if (sts.check) {
				AspectOrientatedHandler.TargetResult r = sts.result;
				String pnm = r.getProjectName();
				if (!lst.contains(pnm)) {
					lst.add(pnm);
				}
			}
		}
		return lst;
	}

	/**
	 * 選択を設定します.
	 */
	public void setSelected(boolean flg) {
		// Every row is changed first, then one full data-changed event is fired instead of one
		// event per cell.
		for (ReferenceStatus sts : data) {
			sts.setChecked(flg);
		}
		fireTableDataChanged();
	}

	/**
	 * 選択項目が存在するか判定します.
	 */
	public boolean hasSelectedItem() {
		if (data == null || data.isEmpty()) {
			return false;
		}

		for (ReferenceStatus sts : data) {
			if (sts.isChecked()) {
				return true;
			}
		}
		return false;
	}

	public int getColumnCount() {
		// Column count follows the labels array, so adding a label adds a column that getValueAt
		// must also handle.
		return labels.length;
	}

	/**
	 * Headers in display order; index 0 is blank because that column holds the checkbox, and
	 * getValueAt's column numbers must match this order.
	 */
	protected String[] labels = {
			"", //$NON-NLS-1$
			UI.LABEL_STATUS,
			UI.LABEL_PROJECT,
			UI.LABEL_FLOW,
			UI.LABEL_COMPONENT,
			UI.STREAM_DEFINITION_NAME,
			UI.FILENAME
	};

	public String getColumnName(int col) {
		return labels[col];
	}

	public int getRowCount() {
		return data.size();
	}

	public boolean isCellEditable(int r, int c) {
		return c == 0;
	}

	public void setValueAt(Object value, int r, int c) {
		// Values that are not Boolean, and any column other than 0, are ignored without an event.
		if (c == 0 && value instanceof Boolean) {
			ReferenceStatus sts = data.get(r);
			sts.setChecked(((Boolean) value).booleanValue());
			// The cell event reaches model listeners, which can recheck whether any row is still
			// selected.
			fireTableCellUpdated(r, c);
		}
	}

	public Object getValueAt(int row, int col) {
		ReferenceStatus sts = data.get(row);
		AspectOrientatedHandler.TargetResult r = sts.result;
		if (col == 1) {
			// Any status other than Latest, NotFoundComponent or UnKnown is shown as the
			// old-definition label.
			if (r.getStatus() == AspectModel.Status.Latest) {
				return UI.DEFSET_STATUS_LATEST;
			} else if (r.getStatus() == AspectModel.Status.NotFoundComponent) {
				return UI.DEFSET_STATUS_NOTFOUNDCOMPONENT;
			} else if (r.getStatus() == AspectModel.Status.UnKnown) {
				return UI.DEFSET_STATUS_UNKNOWN;
			}
			return UI.DEFSET_STATUS_OLD;
		} else if (col == 2) {
			return r.getProjectName();
		} else if (col == 3) {
			return r.getFlowName();
		} else if (col == 4) {
			return r.getComponentName();
		} else if (col == 5) {
			return r.getDefinitionName();
		} else if (col == 6) {
			// The file path is derived from the definition id through Format rather than read from
			// the result.
			return Format.getXsfFilePath(r.getDefinitionId());
		} else if (col == 0) {
			return sts.bool();
		}
		// A column index outside 0 to 6 yields null.
		return null;
	}

	public ReferenceStatus getRowValue(int row) {
		return data.get(row);
	}

}
