/*
 * Table model behind the queue list: column 0 shows each Queue's display name under the RC_QUEUE
 * label, and column 1 shows its URL. The rows are an in-memory list filled from the context's
 * sender. Every mutator fires a full data-changed event, so the table redraws all rows.
 * getColumnName and getValueAt throw IllegalArgumentException for any column other than 0 or 1.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class QueueTableModel extends AbstractTableModel {
	private List<Queue> _data = new ArrayList<Queue>();
	private Context _context;

	public QueueTableModel(Context context) {
		_context = context;
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return _context.getString(PluginUI.RC_QUEUE);
		case 1:
			return "URL";
		default:
			throw new IllegalArgumentException();
		}
	}

	protected Object getDataObject(int row, int column) {
		switch (column) {
		case 0:
			return _data.get(row).getDisplayName();
		case 1:
			return _data.get(row).getUrl();
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * true replaces the rows with the sender's list; false appends them, and nothing removes
	 * duplicates.
	 */
	public void loadData(boolean refresh) throws IOException {
		Sender sender = _context.getSender();
		List<Queue> list = sender.getQueues();

		if (refresh)
			setData(list);
		else
			addData(list);
	}

	public void clear() {
		_data.clear();
		fireTableDataChanged();
	}

	public void setData(List<Queue> list) {
		_data.clear();
		_data.addAll(list);
		fireTableDataChanged();
	}

	public void addData(List<Queue> list) {
		_data.addAll(list);
		fireTableDataChanged();
	}

	public void addData(Queue e) {
		_data.add(e);
		fireTableDataChanged();
	}

	public int size() {
		return _data.size();
	}

	/**
	 * Unlike getValueAt, returns null rather than throwing for an empty list or a row outside
	 * 0..size-1. QueueListPane relies on this to detect a stale selection.
	 */
	public Queue getData(int row) {
		if (_data.isEmpty()) {
			return null;
		} else if (row < 0 || row >= _data.size()) {
			return null;
		} else {
			return _data.get(row);
		}
	}

	public void removeData(int row) {
		_data.remove(row);
		fireTableDataChanged();
	}

	/**
	 * Queue does not override equals, so this and containsData match only the same instance.
	 */
	public void removeData(Queue data) {
		_data.remove(data);
		fireTableDataChanged();
	}

	public boolean containsData(Queue data) {
		return _data.contains(data);
	}

	@Override
	public int getRowCount() {
		return _data.size();
	}

	@Override
	public Object getValueAt(int row, int column) {
		return getDataObject(row, column);
	}
}
