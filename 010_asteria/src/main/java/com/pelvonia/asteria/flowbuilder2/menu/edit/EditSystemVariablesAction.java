/*
 * Lets the user choose which application-wide system variables the current flow uses, through a
 * dialog that shows the shared definition list as a selectable table. The action enables itself
 * only when the current context is a flow or flow-mapping context and the application is not
 * debugging, and it recomputes this on every state change and context switch. When run, it resets
 * the shared list's selection flags, marks the ones the flow already has, shows the dialog and
 * then reads its result. On OK it writes the selected definitions back to the flow and registers
 * an undo record.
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
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.UndoableEditEvent;

/**
 * ASTERIA システム変数の編集を行うアクションです。
 * 
 */
public class EditSystemVariablesAction extends AbstractAction implements ApplicationListener {

	/**
	 * 新しい EditSystemVariablesAction オブジェクトを生成します。
	 * 
	 */
	public EditSystemVariablesAction() {		
		int mnemonic = KeyEvent.VK_Y;
		putValue(Action.NAME, UI.LABEL_EDIT_SYSTEM_VARIABLES + "(" + (char)mnemonic + ")");
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
		// Stays disabled until the first application event reaches calcEnabled.
		setEnabled(false);
	}

	public void stateChanged(ApplicationEvent e) {
		calcEnabled();
	}
	public void switchContext(ApplicationEvent e) {
		calcEnabled();
	}
	
	private void calcEnabled() {
		Application app = Application.getInstance();
		Context context = app.getCurrentContext();
		boolean enabled = (     context instanceof FlowContext   ||
						   		context instanceof FlowMappingContext );
		if (app.isDebugging()) {
			enabled = false;
		}
		setEnabled(enabled);
	}

	public void actionPerformed(ActionEvent e) {
		Flow flow = AppUtil.getCurrentFlow();
		if (flow == null) {
			return;
		}
		
		// The list belongs to the application, not to the flow, so its flags keep whatever an
		// earlier run left; the loop below resets every entry before this run uses it.
		NameDefList varDef = Application.getInstance().getSystemVarDef();

		// clear state
		// 一度選択を解除
		for (Iterator it = varDef.getNameDefinitions(); it.hasNext();) {
			NameDef def = (NameDef)it.next();
			def.setEditable(true);
			def.setSelected(false);
		}

		// set selected system variables
		// 選択をもとに戻す
		NameDef[] sysvar = flow.getSystemVariables();
		if (sysvar != null) {
			for (int i = 0; i < sysvar.length; i++) {
				// Matching is by name. A flow variable whose name is not in the shared list stays
				// unselected, so it is dropped if the user presses OK.
				NameDef def = varDef.getNameDef(sysvar[i].getName());
				if (def != null) {
					def.setSelected(true);
				}
			}
		}
		
		SysVarDialog dlg = new SysVarDialog(Application.getInstance().getMainFrame(), varDef);
		dlg.setVisible(true);
		
		// The finally block disposes the dialog even when setting the variables or registering the
		// undo edit throws.
		try {
			// 選択された項目を取得
			if (dlg.isOK()) {
				// set selected system variables
				List list = new ArrayList();
				for (Iterator it = varDef.getNameDefinitions(); it.hasNext();) {
					NameDef def = (NameDef)it.next();
					if (def.isSelected()) {
						list.add(def);
					}
				}
				// An empty selection becomes null rather than a zero-length array.
				NameDef[] newvalue = null;
				if (list.size() > 0) {
					newvalue = new NameDef[list.size()];
					list.toArray(newvalue);
				}
	
				// システム変数に変更がない場合はなにもしない
				if (!Arrays.equals(sysvar, newvalue) && !(sysvar == null && newvalue == null)) {
					flow.setSystemVariables(newvalue);
	
					// アンドゥ情報を登録
					UndoManager um = flow.getContext().getUndoManager();
					if (um != null) {
							SetValueCommand undo;
							// The command is given the setter name with the pre-dialog array and
							// the new one, so undo can bring back sysvar.
							undo = new SetValueCommand(flow, "setSystemVariables", sysvar, newvalue);
							um.undoableEditHappened(new UndoableEditEvent(this, undo));
					}
				}
			}
		} finally {
			dlg.dispose();
		}
	}

	
	/**
	 * Shows the list in a NameDefTable inside a scroll pane; doOkAction returns true, so OK is
	 * accepted unconditionally.
	 */
	private static class SysVarDialog extends DialogBase {
		public SysVarDialog(JFrame frame, NameDefList list) {
			super(frame, UI.LABEL_EDIT_SYSTEM_VARIABLES);

			NameDefTable table = new NameDefTable(list);
			table.setGridColor(UIProfile.TABLE_LINE_COLOR);
			getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

			setup();
		}
		
		protected boolean doOkAction(ActionEvent e) {
			return true;
		}
	};
}
