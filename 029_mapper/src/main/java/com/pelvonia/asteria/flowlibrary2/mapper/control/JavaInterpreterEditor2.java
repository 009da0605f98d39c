/*
 * Adds a Test button to the multiline text dialog that runs the edited source through a plugin
 * call and shows the outcome. The button works only when the application's current root context is
 * a HomeNode. Pressing it first asks for one value per link on the owning function's default input
 * connector and keeps them in a static list that every editor instance shares. It then sends the
 * source, the Count property and those inputs as a "FunctionTest" request, and shows the returned
 * items in a ParamDialog or the response text on failure.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.control;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dialog.TextDialog;
import com.pelvonia.asteria.flowbuilder2.dialog.TextViewDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.plugin.PluginUtil;
import com.pelvonia.asteria.flowbuilder2.property.editor.MultilineStringPropertyEditor;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.value.Value;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;

public class JavaInterpreterEditor2 extends MultilineStringPropertyEditor {
	protected void setup(final TextDialog dlg) {
		super.setup(dlg);
		JButton btn = new JButton(UI.LABEL_TEST);
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doTest(dlg);
			}
		});
		// The button is always added to the dialog, but it is disabled outside a HomeNode root
		// context.
		RootContext rc = Application.getInstance().getCurrentRootContext();
		if (!(rc instanceof HomeNode)) {
			btn.setEnabled(false);
		}
		dlg.addOption(btn);
	}
	/**
	 * Holds the last confirmed inputs in order and prefills the next input dialog; being static,
	 * it outlives any one dialog and is shared by all instances.
	 */
	private static List<String> INPUT_CACHE = new ArrayList<String>();
	private void doTest(TextDialog dlg) {
		// The property's owner must be a Function, otherwise the cast throws ClassCastException.
		Function f = (Function)getProperty().getOwner();

		Frame ownerFrame = Application.getInstance().getMainFrame();

		// One input row per link; with no links, no input dialog opens and no INPUT_n parameters
		// are sent.
		int inCount = f.getDefaultInputConnector().getLinkCount();
		if (inCount > 0) {
			ParamDialog inputDlg = new ParamDialog(ownerFrame, inCount, true);
			try {
				inputDlg.setValues(INPUT_CACHE);
				inputDlg.setVisible(true);
				// Cancel returns here, so the cache keeps its old values and no request is made.
				if (!inputDlg.isOK()) {
					return;
				}
				//キャッシュ更新
				INPUT_CACHE = inputDlg.getValues();
			} finally {
				// Disposing in finally also releases the dialog's editor component on the early
				// return.
				inputDlg.dispose();
			}
		}

		PluginRequest request = new PluginRequest(f.getObjectName());
		request.setParamString("Method", "FunctionTest");
		request.setParamString("Source", dlg.getText());
		request.setParamString("Count", f.getProperty("Count").getValueAsString());
		if (inCount > 0) {
			// Names start at 1: a cache of [a, b] sends INPUT_1=a and INPUT_2=b.
			for (int i = 0; i < INPUT_CACHE.size(); i++) {
				request.getParams().putValue("INPUT_"+Integer.toString(i + 1), new Value(INPUT_CACHE.get(i)));
			}
		}

		try {
			PluginResponse ret = PluginUtil.pluginCall(request);
			// Success means the response root element's "result" attribute equals "OK" exactly;
			// any other value, including a missing attribute, takes the failure branch.
			boolean bOK = ret.getDocument().getDocumentElement().getAttribute("result").equals("OK");
			if (bOK) {
				// The output dialog has as many rows as the Count value sent, and setValues fills
				// only min(items, rows) of them.
				ParamDialog outputDlg = new ParamDialog(ownerFrame, request.getParamInt("Count"), false);
				outputDlg.setValues(Arrays.asList(ret.getItems()));
				outputDlg.setVisible(true);
				outputDlg.dispose();
			} else {
				String title = UI.LABEL_TEST_RESULT+" - "+UI.LABEL_FAILED;
				TextViewDialog resultDlg = new TextViewDialog(Application.getInstance().getMainFrame(), title, ret.getString());
				resultDlg.setVisible(true);
				resultDlg.dispose();
			}
		} catch(IOException e) {
			// Only IOException from the plugin call is reported here; other exceptions propagate.
			MessageDialog.showError(e);
		}
	}
	public static final String PARAM_METHOD = "Method";
}
