/*
 * Swing list showing an undo manager's history through an UndoManagerListModel, and drawn with
 * that model's renderer.
 */
package com.pelvonia.gui.undo;

import javax.swing.JList;

public class JUndoList extends JList {
	public JUndoList(UndoManager manager) {
		this(new UndoManagerListModel(manager));
	}
	public JUndoList(UndoManagerListModel model) {
		super(model);
		setCellRenderer(model.getCellRenderer());
	}

	public void setManager(UndoManager manager) {
		// This cast holds only while the list's model is still an UndoManagerListModel.
		UndoManagerListModel model = (UndoManagerListModel) getModel();
		model.setManager(manager);
	}
	public UndoManager getManager() {
		UndoManagerListModel model = (UndoManagerListModel) getModel();
		return model.getManager();
	}
}
