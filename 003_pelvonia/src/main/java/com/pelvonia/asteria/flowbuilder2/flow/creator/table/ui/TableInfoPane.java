/*
 * Panel that wraps a scrollable JTable over a TableInfoModel and forwards loading, clearing and
 * checkbox calls to that model.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator.table.ui;

import com.pelvonia.asteria.flowbuilder2.flow.creator.table.model.TableInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class TableInfoPane extends JPanel {
	private TableInfoModel _model;

	public TableInfoPane(String tableLabel, String[] fieldLabels) {
		// Builds the pane without a checkbox column.
		this(tableLabel, fieldLabels, false);
	}
	
	public TableInfoPane(String tableLabel, String[] fieldLabels, boolean canSelect) {
		super(new BorderLayout());
		
		_model = new TableInfoModel(fieldLabels, canSelect);
		JTable table = new JTable(_model);
		table.getTableHeader().setReorderingAllowed(false);
		// Pins the checkbox column to the preferred width of the Boolean renderer so that it does
		// not grow when the panel is resized.
		if (canSelect) {
			TableColumn selCol = table.getColumnModel().getColumn(0);
			int w = ((Component) table.getDefaultRenderer(Boolean.class)).getPreferredSize().width;
			selCol.setPreferredWidth(w);
			selCol.setMaxWidth(w);
			selCol.setMinWidth(w);
		}
		add(new JScrollPane(table));
	}
	
	public TableInfo getTableInfo() {
		return _model.getTableInfo();
	}

	public void setTableInfo(TableInfo tableInfo) {
		_model.setTableInfo(tableInfo);
	}
	
	public void clear() {
		_model.clear();
	}
	
	public void selectAll(boolean b) {
		_model.selectAll(b);
	}
	
	public TableInfo getSelectedSubset() {
		return _model.getSelectedSubset();
	}
	
	@Override
	public void setBackground(Color c) {
		super.setBackground(c);
		
		for (int i = 0; i < getComponentCount(); i++) {
			getComponent(i).setBackground(c);
		}
	}
	
	public void setColumnSelected(String name, boolean b) {
		_model.setColumnSelected(name, b);
	}

}
