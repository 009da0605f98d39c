/*
 * A page item whose value is a TableInfo holding a chosen table and connection name. createPage
 * passes that same TableInfo and the root context's connection provider to a TableWizardPage, so
 * choices made on the page become this item's value.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.jidesoft.wizard.AbstractWizardPage;

public class TablePageItem extends PageItem {
	public static class TableInfo {
		private Table _table 	= null;
		private String 	_connection = null;
	
		public Table getTable() { return _table; }
		public void setTable(Table t) { _table = t; }
		public String getConnectionName() { return _connection; }
		public void setConnectionName(String s) { _connection = s; }
	}

	private TableInfo 	_info = new TableInfo();
	
	public Object getValue() { return _info; }

	public AbstractWizardPage createPage(RootContext rc, boolean bFirst, boolean bLast) {
		return new TableWizardPage(getTitle(),getDescription(),bFirst,bLast,rc.getConnectionProvider(),_info);
	}
}
