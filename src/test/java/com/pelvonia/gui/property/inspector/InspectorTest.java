/*
 * Builds an Inspector on an InspectorTableModel that holds one StringProperty and links it to an
 * UndoManager. It then starts editing the property's cell and checks that an undo ends that
 * editing.
 */
package com.pelvonia.gui.property.inspector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.undo.UndoManager;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;

import org.junit.Test;

public class InspectorTest {
	/** An undo ends the cell editing of an inspector built on its model, as the designer's property tab is. */
	@Test
	public void undoEndsTheCellEditingOfAnInspectorOnAModel() throws Exception {
		StringProperty name = new StringProperty("Name");
		PropertyEditableImpl holder = new PropertyEditableImpl("Basic", "Holder");
		holder.addProperty(name);
		InspectorTableModel model = new InspectorTableModel();
		model.setPropertyEditable(holder);
		Inspector inspector = new Inspector(model);
		UndoManager um = new UndoManager();
		inspector.setUndoManager(um);
		// A plain edit is recorded first so the later undo has something to take back.
		um.undoableEditHappened(new UndoableEditEvent(this, new AbstractUndoableEdit()));
		// Editing starts on column 1 of the property's row. It must succeed, or the final
		// isEditing check would pass without proving anything.
		assertTrue(inspector.editCellAt(model.indexOf(name), 1));
		um.undo();
		assertFalse(inspector.isEditing());
	}
}
