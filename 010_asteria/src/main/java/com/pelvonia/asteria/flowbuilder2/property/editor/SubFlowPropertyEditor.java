/*
 * Button cell editor for a sub-flow property that opens FlowSelectDialog below the button and
 * stores the user's choice as the cell value. A flow in the current project is stored as its bare
 * name, and a flow in another project as "project\tflow". A non-flow choice stores null for
 * SubFlowProperty.NONE, or "@$@system@$@\t" followed by the handler's serialized name.
 * SubFlowPropertyRenderer parses the same tab-separated format for display. Confirming with OK
 * stops editing and any other close cancels it.
 */
package com.pelvonia.asteria.flowbuilder2.property.editor;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.property.ExceptionProperty;
import com.pelvonia.asteria.flowbuilder2.property.SubFlowProperty;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.gui.dialog.FlowSelectDialog;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.editor.PropertyEditor;
import com.pelvonia.swing.table.ButtonCellEditor;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.EventObject;

import javax.swing.SwingUtilities;

public class SubFlowPropertyEditor
	extends ButtonCellEditor
	implements PropertyEditor {
	private Property _prop;

	public SubFlowPropertyEditor() {
	}

	public void setProperty(Property prop) {
		_prop = prop;
	}

	public Property getProperty() {
		return _prop;
	}

	protected void doButtonAction(EventObject e) {
		Context context = Application.getInstance().getCurrentContext();
		ProjectContext pc = ContextUtil.getProjectContext(context);
		if (pc == null) {
			return;
		}

		FlowSelectDialog dlg;
		// The project context is the default list provider; the project manager's provider
		// replaces it when one is present.
		ProjectListProvider pp = pc;
		ProjectManager pm = pc.getRootContext().getProjectManager();
		if (pm != null && pm.getProjectListProvider() != null) {
			pp = pm.getProjectListProvider();
		}
		dlg =
			new FlowSelectDialog(
				Application.getInstance().getMainFrame(),
				pp);

		try {
			Property prop = PropertyUtil.getNakedProperty(getProperty());
			// Extra alternatives are offered only when the property returned by
			// PropertyUtil.getNakedProperty is a SubFlowProperty.
			if (prop instanceof SubFlowProperty) {
				dlg.setAdditionalAlternative(((SubFlowProperty) prop).getAdditions());
			}

			dlg.pack();
			calcPos(dlg);
			dlg.setVisible(true);
			if (dlg.isOK()) {
				if (dlg.isFlowSelected()) {
					String project = dlg.getSelectedProjectName();
					String flow = dlg.getSelectedFlowName();
					// Example: with current project "P", picking P's flow "f" stores "f", while
					// picking flow "g" of project "Q" stores "Q\tg".
					if (pc != null && project.equals(pc.getProject().getName())) {
						setCellEditorValue(flow);
					} else {
						setCellEditorValue(project + "\t" + flow);
					}
				}
				else {
					Object o = dlg.getSelectedObject();
					if (o == SubFlowProperty.NONE) {
						setCellEditorValue(null);
					}
					else {
						String h = ExceptionProperty.getHandlerSerializeName((String) o);
						setCellEditorValue("@$@system@$@" + "\t" + h);
					}
				}
				stopCellEditing();
			} else {
				cancelCellEditing();
			}

		} finally {
			// Sits in finally so the dialog is released even when a step above throws.
			dlg.dispose();
		}
	}

	private void calcPos(FlowSelectDialog dlg) {
		// The start point is the button's lower-left corner in screen coordinates, so the dialog
		// opens just below the button.
		Point p = new Point(0, this.getButton().getSize().height);
		SwingUtilities.convertPointToScreen(p, getButton());

		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Keeps the dialog on screen; for example, with screen width 1920, x 1800 and dialog width
		// 400, x becomes 1520.
		if (p.x + dlg.getWidth() > screen.width) {
			p.x = screen.width - dlg.getWidth();
		}
		if (p.y + dlg.getHeight() > screen.height) {
			p.y = screen.height - dlg.getHeight();
		}
		dlg.setLocation(p);
	}
}
