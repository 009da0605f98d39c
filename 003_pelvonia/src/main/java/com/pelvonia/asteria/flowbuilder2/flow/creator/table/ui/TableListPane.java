/*
 * Loads all tables from the TableProvider once, at construction, and lists them sorted by name in
 * a single-selection list with a table icon beside each name. A map from table id to name is
 * filled in the same loop, so its key order matches the list rows and an id's position doubles as
 * its row index. When loading fails, an error dialog is shown and the list stays null, which
 * callers check through getTableList.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator.table.ui;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.creator.table.model.TableInfo;
import com.pelvonia.asteria.flowbuilder2.flow.creator.table.model.TableProvider;
import com.pelvonia.asteria.flowlibrary2.plugin.Table;
import com.pelvonia.asteria.flowlibrary2.plugin.Tables;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.Component;
import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class TableListPane extends JScrollPane {

	private JList<Table> _tableList;
	private TableProvider _provider;
	private Map<String, String> _tableMap = new LinkedHashMap<String, String>();

	public TableListPane(TableProvider provider) {
		_provider = provider;
		
		try {
			Tables tables = provider.getTables();
			List<Table> tableList = tables.getTables();
			// Sorts the list returned by the provider in place, by name, before it fills the
			// model.
			tableList.sort(Comparator.comparing(Table::getName));
			
			ListModel<Table> model = new DefaultListModel<>();
			for (Table table : tableList) {
				((DefaultListModel<Table>) model).addElement(table);
				_tableMap.put(table.getId(), table.getName());
			}
			_tableList = new JList<>(model);
			_tableList.setCellRenderer(new TableListCellRenderer());
			_tableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			setViewportView(_tableList);
		} catch (IOException e) {
			MessageDialog.showError(e);
		}
	}
	
	public JList<Table> getTableList() {
		return _tableList;
	}

	/**
	 * Selects the row of the table whose id equals the given string; an unknown id leaves the
	 * selection unchanged.
	 */
	public void setSelected(String name) {
		int index = getIndex(name);
		if (index >= 0) _tableList.setSelectedIndex(index);
	}

	private int getIndex(String id) {
		int index = 0;
		for (String key : _tableMap.keySet()) {
			if (key.equals(id)) return index;
			index++;
		}
		return -1;
	}

	/**
	 * Fetches the full table info for the selected table from the provider on each call.
	 */
	public TableInfo getSelectedTableInfo() throws IOException {
		Table table = _tableList.getSelectedValue();
		return _provider.getTableInfo(table);
	}

	private class TableListCellRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = -2541576914322700296L;
		Icon TABLE_ICON = IconConstants.getImageIcon("sql_table16.png");

		public TableListCellRenderer() {
			super();
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The superclass call sets the selection colors and focus; the text is then replaced
			// with the table name.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			this.setIcon(TABLE_ICON);
			this.setText(((Table) value).getName());
			return this;
		}
	}
}
