package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Mapper container with a field table at its right: column 0 is a Boolean check, column 1 the
 * field name. The check box above the table checks or clears every row as one change; while it
 * does so isHeaderEditting is true, and the table listener is told once at the end.
 */
public class MultiFieldMapperContainer extends MapperContainer {
	private JTable _fieldTable = new JTable(new DefaultTableModel());
	private JCheckBox _chkAll = new JCheckBox(UI.LABEL_FIELD_NAME);
	private TableModelListener _tableListener;
	private boolean _bHeaderEditting = false;

	public MultiFieldMapperContainer(Mappings mappings) {
		super(mappings);
		_chkAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkAll(_chkAll.isSelected());
			}
		});
		_fieldTable.getTableHeader().setReorderingAllowed(false);
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(_chkAll, BorderLayout.NORTH);
		JScrollPane sc = new JScrollPane(_fieldTable);
		sc.setPreferredSize(new Dimension(200, 100));
		pnl.add(sc, BorderLayout.CENTER);
		add(pnl, BorderLayout.EAST);
	}

	public TableModel getTableModel() {
		return _fieldTable.getModel();
	}

	/**
	 * Shows the model; the table listener moves to it.
	 */
	public void setTableModel(TableModel model) {
		TableModel old = _fieldTable.getModel();
		if (_tableListener != null) {
			old.removeTableModelListener(_tableListener);
		}
		_fieldTable.setModel(model);
		if (model.getColumnCount() > 0) {
			_fieldTable.getColumnModel().getColumn(0).setMaxWidth(40);
		}
		if (_tableListener != null) {
			model.addTableModelListener(_tableListener);
		}
	}

	/**
	 * The listener told of every change of the check column; it replaces the previous one.
	 */
	public void setTableListener(TableModelListener l) {
		if (_tableListener != null) {
			getTableModel().removeTableModelListener(_tableListener);
		}
		_tableListener = l;
		if (l != null) {
			getTableModel().addTableModelListener(l);
		}
	}

	public boolean isHeaderEditting() {
		return _bHeaderEditting;
	}

	/**
	 * The names of the checked rows, in table order.
	 */
	public List<String> getSelectedFields() {
		TableModel model = getTableModel();
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < model.getRowCount(); i++) {
			if (Boolean.TRUE.equals(model.getValueAt(i, 0))) {
				ret.add((String)model.getValueAt(i, 1));
			}
		}
		return ret;
	}

	/**
	 * Checks exactly the rows whose names are in the list.
	 */
	public void selectFields(List<String> names) {
		TableModel model = getTableModel();
		for (int i = 0; i < model.getRowCount(); i++) {
			Boolean b = Boolean.valueOf(names != null && names.contains(model.getValueAt(i, 1)));
			if (!b.equals(model.getValueAt(i, 0))) {
				model.setValueAt(b, i, 0);
			}
		}
	}

	private void checkAll(boolean b) {
		TableModel model = getTableModel();
		if (model.getRowCount() == 0) {
			return;
		}
		_bHeaderEditting = true;
		try {
			for (int i = 0; i < model.getRowCount(); i++) {
				model.setValueAt(Boolean.valueOf(b), i, 0);
			}
		} finally {
			_bHeaderEditting = false;
		}
		if (_tableListener != null) {
			_tableListener.tableChanged(new TableModelEvent(model, 0, model.getRowCount() - 1, 0));
		}
	}
}
