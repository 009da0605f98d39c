/*
 * Modal dialog for picking a table and choosing which of its fields to keep. When a sub-table
 * label is given, choosing a table in the left list fills the sub-table list and clears the field
 * pane; otherwise it loads the table's fields straight into the field pane. Clicking a sub-table
 * then fills the field pane. The field pane has checkboxes plus select-all and clear-all buttons;
 * after the dialog closes, getSelectedTableInfo returns only the checked fields and isOK tells
 * whether the choice was confirmed.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator.table.ui;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.creator.table.model.TableInfo;
import com.pelvonia.asteria.flowbuilder2.flow.creator.table.model.TableProvider;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowlibrary2.plugin.Field;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.util.DialogCloser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TableSelectDialog extends JDialog implements ListSelectionListener {
	private TableProvider _provider;
	private TableListPane _tableListPane;
	private SubTableListPane _subTableListPane;
	private DialogCloser _closer;
	private TableInfoPane _tableInfoPane;
	
	public TableSelectDialog(JFrame parent, String title, TableProvider provider, String tableLabel, String subTableLabel, String[] fieldLabels) {
		super(parent, title, true);
		init(provider, tableLabel, subTableLabel, fieldLabels);
		setLocationRelativeTo(parent);
	}
	
	public TableSelectDialog(JDialog parent, String title, TableProvider provider, String tableLabel, String subTableLabel, String[] fieldLabels) {
		super(parent, title, true);
		init(provider, tableLabel, subTableLabel, fieldLabels);
		setLocationRelativeTo(parent);
	}

	private void init (TableProvider provider, String tableLabel, String subTableLabel, String[] fieldLabels) {
		_provider = provider;
		_tableListPane = new TableListPane(_provider);
		// The list is null when loading the tables failed, so the listener is attached only to a
		// real list.
		if (_tableListPane.getTableList() != null) _tableListPane.getTableList().addListSelectionListener(this);
		
		JPanel pnlMain = new JPanel(new BorderLayout());

		JPanel pnlHead = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton btnSelectAll = new JButton(UI.LABEL_SELECT_ALL);
		btnSelectAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				_tableInfoPane.selectAll(true);
			}
		});
		JButton btnClearAll = new JButton(UI.LABEL_CLEAR_ALL);
		btnClearAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				_tableInfoPane.selectAll(false);
			}
		});
		pnlHead.add(btnSelectAll);
		pnlHead.add(btnClearAll);
		_tableInfoPane = new TableInfoPane(tableLabel, fieldLabels, true);
		pnlMain.add(pnlHead, BorderLayout.NORTH);
		pnlMain.add(_tableInfoPane);
		
		// With a sub-table label the layout nests two splits: the table list, then the sub-table
		// list beside the field panel.
		if (subTableLabel != null) {
			_subTableListPane = new SubTableListPane(_tableInfoPane, provider, subTableLabel);
			_subTableListPane.setPreferredSize(new Dimension(200, 0));
			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, _subTableListPane, pnlMain);
			JSplitPane split2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, _tableListPane, split);
			getContentPane().add(split2);
		} else {
			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, _tableListPane, pnlMain);
			getContentPane().add(split);
		}

		_closer = new DialogCloser(this, true, true);
		getContentPane().add(_closer, BorderLayout.SOUTH);
		pack();
	}
	
	public boolean isOK() {
		return _closer.isOK();
	}

	public TableInfo getSelectedTableInfo() {
		return _tableInfoPane.getSelectedSubset();
	}
	
	/**
	 * Restores an earlier choice by reloading that table or sub-table from the provider, selecting
	 * it in the lists, showing its fields and then checking only the fields named in the earlier
	 * choice. Returns with no change when the earlier info has an empty name.
	 */
	public void setup(TableInfo selectedTableInfo) {
		if (StringUtil.isEmpty(selectedTableInfo.getName())) return;
		
		try {
			TableInfo tableInfo = null;
			if (_subTableListPane != null) 
				tableInfo = _provider.getSubTableInfo(selectedTableInfo.getTable(), selectedTableInfo.getSubTable());
			else
				tableInfo = _provider.getTableInfo(selectedTableInfo.getTable());
			// When the list selection changes, valueChanged fires; it refills the sub-table list
			// and clears the field pane, so the sub-table row is picked and the fields are loaded
			// only after this step.
			_tableListPane.setSelected(String.valueOf(selectedTableInfo.getId()));
			if (_subTableListPane != null) _subTableListPane.setSelectedSubTable(tableInfo.getSubTable());
			_tableInfoPane.setTableInfo(tableInfo);
			
			
			List<Field> selectedFields = selectedTableInfo.getFields();
			// Without earlier fields, every checkbox stays set as setTableInfo left it.
			if (selectedFields == null) return;
			
			List<String> selectedFieldNames = new ArrayList<>();
			for (Field field : selectedFields) {
				selectedFieldNames.add(field.getName());
			}
			
			// setTableInfo has just set every flag to true, so each flag is now reset by name
			// match; for example, an earlier choice of id and name over fields id, name, date
			// unchecks only date.
			for (Field field : tableInfo.getFields()) {
				_tableInfoPane.setColumnSelected(field.getName(), selectedFieldNames.contains(field.getName()));
			}
			
		} catch (IOException e) {
			MessageDialog.showError(e);
		}
	}

	/**
	 * Disabling the OK button keeps the dialog from being confirmed; isEditable reads the same
	 * button state.
	 */
	public void setEditable(boolean b) {
		_closer.getOKButton().setEnabled(b);
	}
	
	public boolean isEditable() {
		return _closer.getOKButton().isEnabled();
	}

	@Override
	public void valueChanged(ListSelectionEvent arg0) {
		try {
			TableInfo tableInfo = _tableListPane.getSelectedTableInfo();
			if (tableInfo != null) {
				if (_subTableListPane != null) {
					_subTableListPane.setTableInfo(tableInfo);
					_tableInfoPane.clear();
				} else {
					_tableInfoPane.setTableInfo(tableInfo);
				}
			}
		} catch (IOException e) {
			MessageDialog.showError(e);
		}
	}
}
