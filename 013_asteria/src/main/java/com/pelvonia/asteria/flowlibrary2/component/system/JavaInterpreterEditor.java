/*
 * Multiline editor for the JavaInterpreter Source property that adds a Test button to the text
 * dialog. Pressing it sends the dialog text and each user property's default value as a
 * ComponentTest plugin request. The reply text is then shown in a dialog whose title reports
 * success or failure.
 */
package com.pelvonia.asteria.flowlibrary2.component.system;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dialog.TextDialog;
import com.pelvonia.asteria.flowbuilder2.dialog.TextViewDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.plugin.PluginUtil;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.property.editor.MultilineStringPropertyEditor;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;

public class JavaInterpreterEditor extends MultilineStringPropertyEditor {

	public String getLicenseStr() {
		return "plan-standard";
	}

	protected void setup(final TextDialog dlg) {
		super.setup(dlg);

		JButton btn = new JButton(UI.LABEL_TEST);

		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doTest(dlg);
			}
		});

		// The button stays disabled unless the current root context is a HomeNode.
		RootContext rc = Application.getInstance().getCurrentRootContext();
		if (!(rc instanceof HomeNode)) {
			btn.setEnabled(false);
		}
		dlg.addOption(btn);
	}

	private void doTest(TextDialog dlg) {
		Component c = (Component) getProperty().getOwner();
		PluginRequest request = new PluginRequest(c.getObjectName());
		request.setParamString(JavaInterpreterComponent.PARAM_METHOD,
				JavaInterpreterComponent.COMPONENT_TEST);
		request.setParamString(JavaInterpreterComponent.PROPERTY_SOURCE,
				dlg.getText());

		// Each row of the UserProperties table becomes a PARAM_ parameter built from its Name and
		// Default columns, matching the prefix doComponentTest strips. A missing default is sent
		// as null.
		CategoryProperty paramProp = (CategoryProperty) c.getAdditionalProperty(
				JavaInterpreterComponent.PROPERTY_PARAMETER);
		for (int i = 0; i < paramProp.getRowCount(); i++) {
			CategoryItem item = paramProp.getItem(i);
			String name = (String) item.getValue("Name");
			Object value = item.getValue("Default");
			request.setParamString(JavaInterpreterComponent.PREFIX_PARAM + name,
					value == null ? null : value.toString());
		}
		try {
			PluginResponse ret = PluginUtil.pluginCall(request);
			// The reply's result attribute decides the title. DOM getAttribute returns an empty
			// string for a missing attribute, so a reply without it counts as failed.
			boolean bOK = ret.getDocument().getDocumentElement().getAttribute("result").equals("OK");
			String title = UI.LABEL_TEST_RESULT + " - "
					+ (bOK ? UI.LABEL_SUCCEED : UI.LABEL_FAILED);
			TextViewDialog dlg2 = new TextViewDialog(Application.getInstance().getMainFrame(),
					title, ret.getString());
			dlg2.setVisible(true);
			dlg2.dispose();
		} catch (IOException e) {
			MessageDialog.showError(e);
		}
	}
}
