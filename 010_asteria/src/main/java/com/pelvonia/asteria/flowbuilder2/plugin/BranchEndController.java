/*
 * Keeps a branch-end component's output connector in step with the streams arriving on its default
 * input connector. On creation, the output gets an empty variable set and a read-only stream
 * definition. Adding or removing a link that ends at the component, or choosing the popup menu
 * action, runs doAction. doAction rebuilds both the stream definition and the merged stream
 * variables from every incoming link. Each rebuild returns an undoable edit, or null if nothing
 * changed; non-null edits are combined and sent to the current undo manager unless the component
 * is loading.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentUtil;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.event.LinkEvent;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamVariables;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public class BranchEndController extends BaseObjectAdapter {
	
	public BranchEndController() {
	}

	public void created(BaseObjectEvent e) {
		Component c = (Component)e.getBaseObject();
		ComponentOutputConnector con = (ComponentOutputConnector)c.getDefaultOutputConnector();
		con.setStreamVariables(new FieldDefinition());
		StreamDefinition sd = con.getStreamDefinition();
		sd.setReadOnly(true);
	}
	
	public void linked(final LinkEvent e) {
		doLinked(e);
	}

	public void unlinked(final LinkEvent e) {
		doLinked(e);
	}

	private void doLinked(final LinkEvent e) {
		UndoManager um = UndoManager.getCurrentUndoManager();
		// While the undo manager is replaying edits, the replayed edits already restore the
		// output, so rebuilding here would record extra edits in the middle of an undo.
		if (um != null && um.inProcess()) 
			return;
		
		Component c = (Component)e.getObject();
		// Only links that end at this component change its inputs; links leaving its output are
		// ignored.
		if (e.getLink().getEndConnector().getOwnerObject() != c) return;
		doAction(c);
	}
	
	private void doAction(Component c) {
		UndoableEdit undo1 = setupStreamDefinition(c);
		UndoableEdit undo2 = setupStreamVariables(c);

		// During loading the changes are still applied, but no undo edit is recorded.
		if (!c.isLoading() && (undo1 != null || undo2 != null)) {
			UndoableEdit undo = null;
			if (undo1 != null) {
				if (undo2 != null) {
					CompoundEdit ce = new CompoundEdit();
					ce.addEdit(undo1);
					ce.addEdit(undo2);
					ce.end();
					undo = ce;
				} else {
					undo = undo1;
				}
			} else {
				undo = undo2;
			}
			fireUndoableEditHappened(undo);
		}
	}
	
	public void menuPopup(final BaseObjectMenuEvent e) {
		final Component c = (Component)e.getBaseObject();
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				doAction(c);
			}
		};
		a.putValue(Action.NAME, c.getMetaData().getResource("MenuCaption"));
		// The action is still added to the menu when the holder is not editable, just disabled.
		a.setEnabled(e.isBaseHolderEditable());
		e.addAction(a);
	}
	
	private UndoableEdit setupStreamDefinition(Component c) {
		StreamDefinition targetSd = ((ComponentOutputConnector)c.getDefaultOutputConnector()).getStreamDefinition();
		Connector icon = c.getInputConnectorSet().getDefaultConnector();

		boolean bCopySd = true;
		StreamDefinition sd = null;

		// The first non-null linked definition becomes the reference. Each later non-null one must
		// compare to it as 1 or 4, otherwise copying is abandoned for the rest of the loop.
		for (int i = 0; i < icon.getLinkCount(); i++) {
			ComponentOutputConnector ocon = 
				(ComponentOutputConnector)icon.getLink(i).getStartConnector();
			if (bCopySd) {
				StreamDefinition linkedSd = ocon.getStreamDefinition();
				if (sd == null) {
					sd = linkedSd;
				} else if (linkedSd != null) {
					int n = ComponentUtil.compareStreamDefinition(sd, linkedSd);
					if (n != 1 &&
						n != 4) {
						bCopySd = false;
					}
				}
			}
		}

		if (bCopySd) {
			// With no links, or only null definitions, the output is left unchanged.
			if (sd == null) return null;
			if (ComponentUtil.compareStreamDefinition(targetSd, sd) 
					== 1) return null;
			return targetSd.importStreamDefinition(sd);
		} else {
			// On a mismatch the stream type becomes -1; if it is already -1, no empty edit is
			// produced.
			if (targetSd.getStreamType() == -1) return null;
			return targetSd.setStreamType(-1);
		}
	}
	
	private UndoableEdit setupStreamVariables(Component c) {
		Connector icon = c.getInputConnectorSet().getDefaultConnector();
		StreamVariables sv = new StreamVariables();
		try {
			for (int i = 0; i < icon.getLinkCount(); i++) {
				ComponentOutputConnector ocon = 
					(ComponentOutputConnector)icon.getLink(i).getStartConnector();
				ocon.mergeStreamVariables(sv);
			}
			// The finally block releases sv on every path, including the early return when nothing
			// changed.
			sv.setup();

			FieldDefinition fd = 
				((ComponentOutputConnector)c.getDefaultOutputConnector()).getStreamVariables();
			// Fields are compared in order, ignoring ids, so the same fields in a different order
			// count as a change.
			if (compare(sv, fd)) return null;
			FieldDefinition newFD = new FieldDefinition();
			for (int i = 0; i < sv.size(); i++) {
				Field f = sv.getField(i);
				// Cloning gives the output its own Field instances rather than the ones held by
				// sv.
				newFD.add((Field)f.clone());
			}
			return fd.importFieldDefinition(newFD);
		} finally {
			sv.release();
		}
	}
	
	private boolean compare(StreamVariables sv, FieldDefinition fd) {
		if (sv.size() != fd.size()) return false;
		for (int i = 0; i < sv.size(); i++) {
			if (!sv.getField(i).equalsIgnoreId(fd.getField(i))) return false;
		}
		return true;
	}
	
	private void fireUndoableEditHappened(UndoableEdit undo) {
		UndoManager um = UndoManager.getCurrentUndoManager();
		// Without a current undo manager the edit is dropped, but the change stays applied.
		if (um != null) {
			um.undoableEditHappened(new UndoableEditEvent(this, undo));
		}
	}

}
