/*
 * Text-dialog cell editor for condition expressions that adds flow-aware code completion to the
 * dialog's text component.
 */
package com.pelvonia.asteria.flowbuilder2.property.editor;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.gui.util.CodeComplete;
import com.pelvonia.swing.table.TextDialogCellEditor;
import com.pelvonia.swing.table.dialog.AbstractTextDialog;

import java.awt.Window;

public class ConditionPropertyEditor extends TextDialogCellEditor {

	public ConditionPropertyEditor() {
		super(false);

	}
	public ConditionPropertyEditor(
			Window owner, String title) {
		super(owner, title, false);
	}

	/**
	 * Without a current flow, the dialog opens with no completion. A Component owner gets
	 * setupComponent with sdPrev false: "record." comes from its own output stream, and "prev."
	 * and "stream." come from the nearest upstream component.
	 */
	protected void setupDialog(AbstractTextDialog dlg) {
		Flow flow = AppUtil.getCurrentFlow();
		if (flow != null) {
			FlowCodeComplete fcc = new FlowCodeComplete(flow);
			if (getProperty().getOwner() instanceof Component) {
				Component c = (Component)getProperty().getOwner();
				fcc.setupComponent(c, false);
			}
			new CodeComplete(dlg.getTextComponent(), fcc);
		}
	}
}
