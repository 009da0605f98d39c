/*
 * Presents a compound condition as a two-column Swing table. The first column holds the AND/OR
 * that joins each condition to the one before it, and the second holds the condition's SQL text,
 * rendered through a context built from the builder. The constructor registers the model as a
 * listener on the condition, any change redraws the whole table, and release() must be called to
 * unregister it. Edits to the relation column are written back to the condition and, when an undo
 * manager exists, reported to it as a change command.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.command.ConditionCommand;
import com.pelvonia.asteria.sqlbuilder.event.ConditionEvent;
import com.pelvonia.asteria.sqlbuilder.event.ConditionListener;
import com.pelvonia.asteria.sqlbuilder.model.CompoundCondition;
import com.pelvonia.asteria.sqlbuilder.model.Condition;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.SQLContext;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.undo.UndoManager;

import javax.swing.event.UndoableEditEvent;
import javax.swing.table.AbstractTableModel;

class ConditionModel extends AbstractTableModel
	implements ConditionListener
{
	private static final String[] COLUMN_NAMES =
		new String[] {
			Resource.getString("Table.Relation"),
			Resource.getString("Tab.Condition")
		};
	
	/**
	 * Wraps the builder and is passed to each condition so getValueAt can render its SQL string.
	 */
	private SQLContext _context;
	private CompoundCondition _cond;
	private UndoManager _undoManager;

	public ConditionModel(UndoManager um, SQLBuilder builder, CompoundCondition cond) {
		_context = new SQLContext(builder);
		_undoManager = um;
		_cond = cond;
		// Listening starts here and lasts until release(), so a discarded model must be released
		// or the condition keeps a reference to it.
		_cond.addConditionListener(this);
	}
	
	public void release() {
		_cond.removeConditionListener(this);
	}
	
	public CompoundCondition getCondition() {
		return _cond;
	}
	
	public UndoManager getUndoManager() {
		return _undoManager;
	}

	public SQLBuilder getSQLBuilder() {
		return _context.getSQLBuilder();
	}
	
	@Override
	public int getRowCount() {
		return _cond.size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}
	
	@Override
	public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	@Override
	public Object getValueAt(int row, int col) {
		Condition c = _cond.getCondition(row);
		if (col == 0) {
			// Row 0 has no predecessor, so its relation cell is blank; isCellEditable also locks
			// this cell.
			if (row == 0) return null;
			// A null relation inherits the compound's default: with isAnd() true and a null
			// relation, the cell shows "AND".
			boolean b = (c.getRelationWithPrev() == null)?
				_cond.isAnd(): c.getRelationWithPrev();
			return (b)? "AND": "OR";	//$NON-NLS-1$ //$NON-NLS-2$
		}
		return c.getString(_context);
	}

	@Override
	public void conditionChanged(ConditionEvent e) {
		fireTableDataChanged();
	}
	
	@Override
	public boolean isCellEditable(int row, int col) {
		return (row != 0 && col == 0);
	}
	
	@Override
	public void setValueAt(Object aValue, int row, int col) {
		// Only the relation column is editable; a null value from a cancelled editor is ignored.
		if (col != 0 || aValue == null) return;
		Condition c = _cond.getCondition(row);
		Boolean bOld = c.getRelationWithPrev();
		Boolean bNew = (aValue.toString().equals("AND"))? Boolean.TRUE: Boolean.FALSE; //$NON-NLS-1$
		// A relation equal to the compound's default is stored as null
		if (bNew == _cond.isAnd())
			bNew = null;
		// Example: in an AND compound where the row's relation is already null, choosing "AND"
		// yields null again, so nothing is stored or recorded.
		if (bOld == bNew) return;
		c.setRelationWithPrev(bNew);
		// The undo manager may be null, as MainPanel's two-argument constructor passes; the change
		// is then applied without undo.
		if (_undoManager != null) {
			UndoableEditEvent e = new UndoableEditEvent(this,
				ConditionCommand.getChangeCommand(c, 1, bOld, bNew));
			_undoManager.undoableEditHappened(e);
		}
	}
}
