/*
 * Menu action that switches a Relation to a given type. It is disabled when the relation already
 * has that type, and it repaints the panel after the change.
 */
package com.pelvonia.asteria.sqlbuilder.menu;

import com.pelvonia.asteria.sqlbuilder.model.Relation;
import com.pelvonia.asteria.sqlbuilder.ui.RDBPanel;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.undo.UndoableAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.undo.StateEdit;
import javax.swing.undo.UndoableEdit;

public class ChangeRelationTypeAction extends UndoableAction {
	private RDBPanel _panel;
	private Relation _relation;
	private int _type;
	
	public ChangeRelationTypeAction(UndoManager um, RDBPanel panel, Relation r, int type, String caption) {
		super(um);
		
		putValue(Action.NAME, caption);
		_panel = panel;
		_relation = r;
		_type = type;
		setEnabled(r.getRelationType() != type);
	}
	
	public void actionPerformed(ActionEvent e) {
		undoableEditHappened(doAction());
	}
	
	public UndoableEdit doAction() {
		// StateEdit takes a StateEditable and stores the relation's state before the change and at
		// end. Undo restores the stored earlier state.
		StateEdit undo = new StateEdit(_relation);
		_relation.setRelationType(_type);
		undo.end();
		_panel.repaint();
		return undo;
	}
}
