/*
 * Shows the conditions of one compound condition in a table backed by ConditionModel and offers
 * add, edit, move and remove. Every command is delegated to a menu action class built from the
 * pane's undo manager, the builder and the selected condition, and the table picks up the results
 * through the model's condition listener. Commands arrive from a footer button, a double click, a
 * popup menu, and the Delete, Ctrl+Up and Ctrl+Down keys. release() forwards to the model so it
 * stops listening.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.menu.AddConditionAction;
import com.pelvonia.asteria.sqlbuilder.menu.EditConditionAction;
import com.pelvonia.asteria.sqlbuilder.menu.MoveConditionAction;
import com.pelvonia.asteria.sqlbuilder.menu.RemoveConditionAction;
import com.pelvonia.asteria.sqlbuilder.model.CompoundCondition;
import com.pelvonia.asteria.sqlbuilder.model.Condition;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.swing.menu.PopupMenuAdapter;
import com.pelvonia.swing.menu.PopupMenuProvider;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

public class ConditionPane extends JPanel
	implements PopupMenuProvider
{
	private ConditionModel _model;
	private JTable _jtable;
	
	public ConditionPane(UndoManager um, SQLBuilder builder, CompoundCondition cond) {
		super(new BorderLayout());
		_model = new ConditionModel(um, builder, cond);

		_jtable = new JTable(_model);
		_jtable.getTableHeader().setReorderingAllowed(false);
		// Single selection lets getSelectedCondition map the one selected row to exactly one
		// condition.
		_jtable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// These strings must match the "AND" that ConditionModel.setValueAt tests; any other text
		// is treated as OR.
		JComboBox combo = new JComboBox(
			new String[] { "AND", "OR" });	//$NON-NLS-1$ //$NON-NLS-2$
		combo.setEditable(false);
		TableColumn rCol = _jtable.getColumnModel().getColumn(0);
		rCol.setCellEditor(new DefaultCellEditor(combo));
		// The relation column is pinned at 50 pixels: its minimum, maximum and preferred widths
		// are equal and it cannot be resized.
		int rcw = 50;
		rCol.setMinWidth(rcw);
		rCol.setMaxWidth(rcw);
		rCol.setPreferredWidth(rcw);
		rCol.setResizable(false);

		JScrollPane sc = new JScrollPane(_jtable);
		add(sc);

		// ˜¦ƒTƒ‹ƒgŠO•”Œ`Ž®ó‚ÌÝ’è (Free Format Condition)
		JPanel pnlFoot = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		JButton btnAdd = new JButton(Resource.getString("ConditionDialog.AddFreeFormat"));	//$NON-NLS-1$
		btnAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doAddCondition(e);
			}
		});
		pnlFoot.add(btnAdd);
		add(pnlFoot, BorderLayout.SOUTH);

		// The adapter is given this pane as its PopupMenuProvider; mouseClicked is overridden only
		// to route double clicks to doMouseClicked.
		PopupMenuAdapter ma = new PopupMenuAdapter(this) {
			@Override
			public void mouseClicked(MouseEvent e) {
				ConditionPane.this.doMouseClicked(e);
			}
		};
		_jtable.addMouseListener(ma);
		// The same adapter is registered on the table and on the scroll pane; with no row
		// selected, getPopupMenu returns null.
		sc.addMouseListener(ma);

		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT keeps these keys working while a child of the table,
		// such as the combo editor, holds focus. Delete fires on key release, and the move keys
		// need Ctrl.
		InputMap imap = _jtable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true), "Delete"); //$NON-NLS-1$
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_MASK), "MoveUp"); //$NON-NLS-1$
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_MASK), "MoveDown"); //$NON-NLS-1$
		ActionMap amap = _jtable.getActionMap();
		amap.put("Delete", //$NON-NLS-1$
			new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Condition c = getSelectedCondition();
					if (c == null) return;
					// Any open cell edit is cancelled first, so its value is discarded rather than
					// committed after the row has been removed.
					TableCellEditor editor = _jtable.getCellEditor();
					if (editor != null)
						editor.cancelCellEditing();
					new RemoveConditionAction(getUndoManager(), _model.getSQLBuilder(), c).actionPerformed(e);
				}
			}
		);
		amap.put("MoveUp", //$NON-NLS-1$
			new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Condition c = getSelectedCondition();
					if (c == null) return;
					// doAction returns the condition's new row index; re-selecting that row lets
					// repeated Ctrl+Up keep moving the same condition. A result of -1 leaves the
					// selection unchanged.
					int idx = new MoveConditionAction(getUndoManager(), _model.getSQLBuilder(), c, true).doAction();
					if (idx != -1)
						_jtable.setRowSelectionInterval(idx, idx);
				}
			}
		);
		amap.put("MoveDown", //$NON-NLS-1$
			new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Condition c = getSelectedCondition();
					if (c == null) return;
					int idx = new MoveConditionAction(getUndoManager(), _model.getSQLBuilder(), c, false).doAction();
					if (idx != -1)
						_jtable.setRowSelectionInterval(idx, idx);
				}
			}
		);
	}
	
	private void doMouseClicked(MouseEvent e) {
		// Only double clicks open the editor; single clicks are left to the table's own selection
		// handling.
		if (e.getClickCount() != 2) return;
		Condition c = getSelectedCondition();
		if (c == null) return;
		// The pane must sit inside a JDialog; otherwise this cast throws ClassCastException. The
		// same holds in getPopupMenu and doAddCondition.
		JDialog owner = (JDialog)SwingUtilities.getWindowAncestor(this);
		new EditConditionAction(getUndoManager(), owner, _model.getSQLBuilder(), c).actionPerformed(null);
	}
	
	private Condition getSelectedCondition() {
		int idx = _jtable.getSelectedRow();
		// Returns null when no row is selected, and every caller returns early on null.
		if (idx == -1) return null;
		return getCondition().getCondition(idx);
	}
	
	public CompoundCondition getCondition() {
		return _model.getCondition();
	}
	
	public UndoManager getUndoManager() {
		return _model.getUndoManager();
	}
	
	public void release() {
		_model.release();
	}
	
	@Override
	public JPopupMenu getPopupMenu(Object sender, Point p) {
		Condition c = getSelectedCondition();
		if (c == null) return null;
		_jtable.getSelectedRow();

		JPopupMenu menu = new JPopupMenu();
		JDialog owner = (JDialog)SwingUtilities.getWindowAncestor(this);
		menu.add(new EditConditionAction(getUndoManager(), owner, _model.getSQLBuilder(), c));
		menu.addSeparator();
		menu.add(new MoveConditionAction(getUndoManager(), _model.getSQLBuilder(), c, true));
		menu.add(new MoveConditionAction(getUndoManager(), _model.getSQLBuilder(), c, false));
		menu.addSeparator();
		menu.add(new RemoveConditionAction(getUndoManager(), _model.getSQLBuilder(), c));
		return menu;
	}
	
	private void doAddCondition(ActionEvent e) {
		JDialog owner = (JDialog)SwingUtilities.getWindowAncestor(this);
		new AddConditionAction(getUndoManager(), owner, _model.getSQLBuilder(), null).actionPerformed(e);
	}
}
