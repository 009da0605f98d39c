/*
 * Shows a Table's schema and name in read-only fields above a column table backed by
 * TableInfoModel. The default constructor builds the view without checkboxes, while select mode
 * adds a narrow checkbox column. setTable fills both header fields and the model, and the select
 * and subset methods simply delegate to the model.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.table.TableColumn;

/**
 * 테이블컬럼정보 패널 
 */
public class TableInfoPane extends JPanel {

	private TableInfoModel _model;
	private JTextField _txtSchema;
	private JTextField _txtName;
	
	public TableInfoPane() {
		this(false);
	}
	public TableInfoPane(boolean bSelect) {
		super(new BorderLayout());
		
		SpringLayout layout = new SpringLayout();
		JPanel pnlHead = new JPanel(layout);
		// 스키마명
		pnlHead.add(new JLabel(Resource.getString("Common.SCHEMA_NAME")));
		_txtSchema = new JTextField();
		_txtSchema.setEditable(false);
		pnlHead.add(_txtSchema);
		// 테이블명
		pnlHead.add(new JLabel(Resource.getString("Common.TABLE_NAME")));
		_txtName = new JTextField();
		_txtName.setEditable(false);
		pnlHead.add(_txtName);
		// Arranges the two label and field pairs as a 2 by 2 grid with 15 pixels of horizontal and
		// 5 of vertical offset and padding.
		SpringLayoutUtil.makeCompactGrid(layout, pnlHead, 2, 2, 15, 5, 15, 5);
		
		_model = new TableInfoModel(bSelect);
		JTable table = new JTable(_model);
		table.getTableHeader().setReorderingAllowed(false);
		// The checkbox column is pinned to the Boolean renderer's preferred width (min = max =
		// preferred), so the user cannot resize it.
		if (bSelect) {
			TableColumn selCol = table.getColumnModel().getColumn(0);
			int w = ((Component)table.getDefaultRenderer(Boolean.class)).getPreferredSize().width;
			selCol.setPreferredWidth(w);
			selCol.setMaxWidth(w);
			selCol.setMinWidth(w);
		}
		
		add(pnlHead, BorderLayout.NORTH);
		add(new JScrollPane(table));
	}
	public Table getTable() {
		return _model.getTable();
	}
	/**
	 * t must not be null, since its schema and name are read before the model is updated.
	 */
	public void setTable(Table t) {
		_txtSchema.setText(t.getSchema());
		_txtName.setText(t.getName());
		_model.setTable(t);
	}
	public void selectAll(boolean b) {
		_model.selectAll(b);
	}
	public Table getSelectedSubset() {
		return _model.getSelectedSubset();
	}
	/**
	 * The colour is passed only to direct children, the header panel and the scroll pane, not to
	 * components nested inside them.
	 */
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
