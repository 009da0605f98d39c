/*
 * Wraps a JTable over SelectTestModel in a scroll pane, with auto-resize off so that wide results
 * scroll sideways instead of shrinking their columns.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * SELECT test
 */
public class SelectTestPane extends JPanel {
	public SelectTestPane(String sql, List list) {
		super(new BorderLayout());
		JTable table = new JTable(new SelectTestModel(sql, list));
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		add(new JScrollPane(table));
	}
}
