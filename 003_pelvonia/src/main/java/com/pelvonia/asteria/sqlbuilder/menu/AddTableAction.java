/*
 * Menu action that asks for a table name and gets the table from a TableProvider. It places the
 * table at the point given when the action was built, adds it to the builder, and records a
 * TableCommand for undo.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.sqlbuilder.command.TableCommand;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;

public class AddTableAction extends UndoableAction {
	private TableProvider _provider;
	private SQLBuilder _builder;
	private Point _point;
	
	public AddTableAction(UndoManager um, TableProvider provider, SQLBuilder builder, Point p) {
		super(um);
		
		putValue(Action.NAME, Resource.getString("Menu.ADD_TABLE"));
		_provider = provider;
		_builder = builder;
		_point = p;
	}
	
	public void actionPerformed(ActionEvent e) {
		String tableName = showInputDialog();
		// A null or empty name ends the action, and so does a null table from the provider.
		if (tableName == null || tableName.length() == 0)
			return;
		
		Table table = _provider.getTable(tableName);
		if (table == null)
			return;
			
		// Only the position is set here. Width and height are given as zero.
		table.setBounds(new Rectangle(_point.x, _point.y, 0, 0));
		_builder.addTable(table);
		undoableEditHappened(new TableCommand(_builder, table, true));
	}
	
	public static String showInputDialog() {
		return MessageDialog.showInputDialog(
			null, 
			Resource.getString("Common.TABLE_NAME"),
			Resource.getString("Menu.ADD_TABLE"),
			JOptionPane.PLAIN_MESSAGE);
	}
}
