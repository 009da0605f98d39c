/*
 * Menu action that lets the user choose which of the application-wide system variable definitions
 * the current flow uses. Listener events re-evaluate it, and it is enabled only while a flow or
 * flow-mapping context is current and no debugging is running. When run, it sets the shared
 * definition list to show the flow's current choice and opens it in a table dialog. On OK it
 * writes the selected definitions back to the flow and records the old and new arrays as one
 * undoable edit.
 */
package com.pelvonia.asteria.flowbuilder2.menu.edit;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.dialog.DialogBase;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationListener;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappingContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.gui.namedef.NameDefList;
import com.pelvonia.gui.namedef.NameDefTable;
import com.pelvonia.gui.undo.SetValueCommand;
import com.pelvonia.gui.undo.UndoManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.UndoableEditEvent;

public class EditSystemVariablesAction extends AbstractAction
		implements ApplicationListener {
	
	public EditSystemVariablesAction() {
		// VK_Y equals the character code of 'Y', so the menu label ends in "(Y)".
		int mnemonic = KeyEvent.VK_Y;
		putValue(NAME, UI.LABEL_EDIT_SYSTEM_VARIABLES + "(" + (char)mnemonic + ")");
		putValue(MNEMONIC_KEY, new Integer(mnemonic));
		setEnabled(false);
	}

// ApplicationListener	
	public void stateChanged(ApplicationEvent e) {
		calcEnabled();
	}
	public void switchContext(ApplicationEvent e) {
		calcEnabled();
	}
	private void calcEnabled() {
		Application app = Application.getInstance();
		Context ctx = app.getCurrentContext();
		boolean enabled = (ctx instanceof FlowContext)
							|| (ctx instanceof FlowMappingContext);
		if (app.isDebugging())
			enabled = false;
	    setEnabled(enabled);
	}

// AbstractAction
	public void actionPerformed(ActionEvent e) {
		Flow flow = AppUtil.getCurrentFlow();
		if (flow == null)
			return;
		
		NameDefList varDef =
			Application.getInstance().getSystemVarDef();
		// The definition list is shared by the whole application, so selection flags left by an
		// earlier run are cleared before this flow's choice is marked.
		Iterator it = varDef.getNameDefinitions();
		while (it.hasNext()) {
			NameDef def = (NameDef)it.next();
			def.setEditable(true);
			def.setSelected(false);
		}
		
		NameDef[] sysVars = flow.getSystemVariables();
		if (sysVars != null) {
			for (int i = 0; i < sysVars.length; i++) {
				// Matching is by name: a flow variable with no definition in the shared list shows
				// as unselected, so it is dropped if the user confirms.
				NameDef def = 
					varDef.getNameDef(sysVars[i].getName());
				if (def != null)
					def.setSelected(true);
			}
		}
			
	    SysVarDialog dlg = new SysVarDialog(
					Application.getInstance().getMainFrame(), varDef);
		UIUtil.showWindowFitOntoScreen(dlg);
	    // The finally block disposes the dialog on every exit, including the early returns below
	    // when nothing changed.
	    try {
		if (dlg.isOK()) {
			List list = new ArrayList();
			it = varDef.getNameDefinitions();
			while (it.hasNext()) {
				NameDef def = (NameDef)it.next();
				if (def.isSelected()) {
					list.add(def);
				}
			}
			// An empty selection is stored as null rather than as an empty array, the same null
			// the flow can report when it has no system variables.
			NameDef[] newvalue = null;
			if (list.size() > 0) {
				newvalue = new NameDef[list.size()];
				list.toArray(newvalue);
			}

			// Compares element by element in order, so confirming the same definitions in the same
			// order leaves the flow untouched and adds no undo entry.
			if (Arrays.equals(sysVars, newvalue))
				return;
			if (sysVars == null && newvalue == null)
				return;

			flow.setSystemVariables(newvalue);
			UndoManager undoManager = flow.getContext().getUndoManager();
			// The command keeps the setter name with both arrays, so undo and redo can restore
			// either selection.
			if (undoManager != null) {
				SetValueCommand undo = new SetValueCommand(flow, "setSystemVariables",
					sysVars, newvalue);
				UndoableEditEvent ev = new UndoableEditEvent(this, undo);
				undoManager.undoableEditHappened(ev); 
			}

		}
		} finally {
			dlg.dispose();
		}
	}
	
	private static class SysVarDialog extends DialogBase {
		public SysVarDialog(JFrame frame, NameDefList list) {
			super(frame, UI.LABEL_EDIT_SYSTEM_VARIABLES);
			NameDefTable table = new NameDefTable(list);
			table.setGridColor(UIProfile.TABLE_LINE_COLOR);
			
			getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
			
			setup();
		}
		
		/**
		 * No check is made here; the caller reads the selections straight from the shared list
		 * after the dialog closes.
		 */
		protected boolean doOkAction(ActionEvent e) {
			return true;
		}

	}

}
