/*
 * Lists the places where a variable is used and lets the user jump to one of them. search runs a
 * SearchEngine over the flow of the application's current context and installs a new ResultModel
 * that holds both the results and the root context they came from. A double click passes the
 * clicked SearchResult and that root context to the designer's search result pane. clear empties
 * the rows but keeps the model.
 */
package com.pelvonia.asteria.flowbuilder2.variable;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.search.SearchEngine;
import com.pelvonia.asteria.flowbuilder2.search.SearchResult;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Lists where, in the current flow, the variable selected in a variable view is used. The kind is
 * the search event kind: 11 flow variable, 12 external variable ("group/name"), 13 system
 * variable. A double click shows the place found.
 */
public class VariableSearchView extends JPanel {

	private static final String[] COLUMN_NAMES = { UI.LABEL_OBJECT, UI.LABEL_TYPE, UI.LABEL_PROPERTY, UI.LABEL_VALUE };

	/**
	 * One row per search result: object name, object type, property name and value.
	 */
	private static class ResultModel extends AbstractTableModel {
		/**
		 * The root context of the flow that was searched, kept with the results so that a double
		 * click opens the place in that flow even after the current context has changed.
		 */
		private RootContext _rc;
		private List _list;

		ResultModel(RootContext rc, List list) {
			_rc = rc;
			_list = list;
		}

		RootContext getRootContext() {
			return _rc;
		}

		void setList(List list) {
			_list = list;
			fireTableDataChanged();
		}

		/**
		 * Typed accessor used by the column values and the double click; row must be between 0 and
		 * getRowCount() - 1.
		 */
		SearchResult getValueAt(int row) {
			return (SearchResult)_list.get(row);
		}

		public int getRowCount() {
			return _list.size();
		}

		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		public String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}

		public Object getValueAt(int row, int column) {
			SearchResult sr = getValueAt(row);
			switch (column) {
			case 0:
				// For example, the names "A" and "B" are shown as "A/B"; with no second name, only
				// "A" is shown.
				return sr.getObjectName2() == null ? sr.getObjectName1() : sr.getObjectName1() + "/" + sr.getObjectName2();
			case 1:
				return sr.getObjectType();
			case 2:
				return sr.getPropertyName();
			default:
				return sr.getValue();
			}
		}
	}

	private JTable _table;
	private ResultModel _model;

	public VariableSearchView() {
		super(new BorderLayout());
		// Starts with no root context and no rows, so a double click before the first search does
		// nothing.
		_model = new ResultModel(null, new ArrayList());
		_table = new JTable(_model);
		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.getTableHeader().setReorderingAllowed(false);
		_table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() != 2) return;
				int row = _table.rowAtPoint(e.getPoint());
				// rowAtPoint gives -1 for a click below the last row.
				if (row == -1) return;
				showResult(_model.getValueAt(row));
			}
		});
		add(new JScrollPane(_table), BorderLayout.CENTER);
	}

	public void setPropertyFont(Font f) {
		_table.setFont(f);
	}

	/**
	 * Searches the flow of the current context; outside a flow the list is emptied.
	 */
	public void search(int kind, String name) {
		Context c = Application.getInstance().getCurrentContext();
		FlowContext fc = ContextUtil.getFlowContext(c);
		List list = new ArrayList();
		RootContext rc = null;
		// A null name, or a released flow context, leaves the list empty and the root context
		// null, so double clicks on the cleared view are ignored.
		if (fc != null && name != null && !fc.isReleased()) {
			rc = fc.getRootContext();
			list = new SearchEngine(fc).searchVariables(fc.getFlow(), kind, name);
		}
		// A new model is installed rather than calling setList, because the root context changes
		// with each search.
		_model = new ResultModel(rc, list);
		_table.setModel(_model);
	}

	public void clear() {
		// The current root context is kept; only the rows are removed.
		_model.setList(new ArrayList());
	}

	private void showResult(SearchResult sr) {
		Application app = Application.getInstance();
		RootContext rc = _model.getRootContext();
		if (sr == null || rc == null || !(app instanceof DesignerApp)) return;
		((DesignerApp)app).getSearchResultPane().search(rc, sr);
	}
}
