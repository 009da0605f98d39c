/*
 * Shows the table names of a TableProvider as a schema-grouped tree and turns the tree selection
 * back into a Table object. The constructor builds a TableListModel from provider.getTableNames(),
 * hides its root and, when dragging is enabled, registers itself as the drag gesture listener.
 * getSelectedTable is shared by callers and by dragGestureRecognized, which wraps the chosen table
 * in a TableTransferable to start a drag.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.model.TableProvider;
import com.pelvonia.asteria.util.NamedList;
import com.pelvonia.gui.util.DefaultDragSourceListener;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public class TableListPane extends JScrollPane implements DragGestureListener {
	/**
	 * Source of both the names shown and the Table objects returned for a selection.
	 */
	private TableProvider _provider;

	public TableListPane(TableProvider provider) {
		this(provider, true);
	}

	public TableListPane(TableProvider provider, boolean bDrag) {
		_provider = provider;

		JTree tree = new JTree(new TableListModel(provider.getTableNames()));
		// With the root hidden, schema nodes are the top rows, so row 0 below is the first schema.
		tree.setRootVisible(false);
		tree.setCellRenderer(new Renderer());
		setViewportView(tree);
		// Dialogs pass false so the tree is only used for picking; the drag recognizer is not
		// installed then.
		if (bDrag) {
			DragSource ds = DragSource.getDefaultDragSource();
			ds.createDefaultDragGestureRecognizer(
				tree, DnDConstants.ACTION_COPY_OR_MOVE, this);
		}

		// expand the first visible row (the first schema node)
		TreePath path = tree.getPathForRow(0);
		if (path != null) tree.expandPath(path);
	}

	public Table getSelectedTable() {
		JTree tree = (JTree) getViewport().getView();
		TreePath path = tree.getSelectionPath();
		if (path == null) return null;
		Object[] objs = path.getPath();
		// A table path has exactly three nodes (root, schema, table); selecting a schema node
		// gives two and returns null.
		if (objs == null || objs.length != 3) return null;

		String schema = ((NamedList) objs[1]).getName();
		String name = ((TableListModel.Info) objs[2]).name;
		// Rebuilds the name as it came from the provider: "HR" and "EMP" become "HR.EMP", while
		// tables under NO_SCHEMA keep the bare name.
		if (!TableListModel.NO_SCHEMA.equals(schema)) name = schema + "." + name;

		return _provider.getTable(name);
	}

	public JTree getTree()   { return (JTree) getViewport().getView(); }

	// Implementation of DragGestureListener interface
	public void dragGestureRecognized(DragGestureEvent dge) {
		Table table = getSelectedTable();
		// Ignores gestures on schema nodes or with no selection, so only table rows can be
		// dragged.
		if (table == null) return;

		TableTransferable tt = new TableTransferable(table);
		dge.startDrag(DragSource.DefaultCopyDrop, tt, new DefaultDragSourceListener());
	}

	/**
	 * Schema nodes show their name, table nodes the bare table name.
	 */
	private static class Renderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
				boolean expanded, boolean leaf, int row, boolean hasFocus) {
			if (value instanceof NamedList) value = ((NamedList) value).getName();
			else if (value instanceof TableListModel.Info) value = ((TableListModel.Info) value).name;
			return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		}
	}
}
