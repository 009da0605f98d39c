/*
 * Editor entry point for the component's application ARN. It prepares a Context with either
 * explicit access properties or a connection name, then shows a modal ApplicationListPane
 * preselected with the current ARN. Validation failures show an error and return before any dialog
 * is built. Once the dialog exists, the finally block disposes it whether initPane fails or the
 * user closes it.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AmazonWebServiceConstants;
import com.pelvonia.asteria.flowlibrary2.component.amazon.sns.SNSConstants;
import com.pelvonia.asteria.util.StringUtil;

import java.awt.Dimension;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import javax.swing.JDialog;

public class ApplicationPropertyAdapter extends ComponentEditor implements
		AmazonWebServiceConstants, SNSConstants {

	@Override
	protected void doAction(BaseObjectUndoableEvent event, boolean bEditable) {
		com.pelvonia.asteria.flowbuilder2.Application app = com.pelvonia.asteria.flowbuilder2.Application.getInstance();

		// コンテキストの設定
		Component c = (Component) event.getBaseObject();
		Context context = new Context(c, event, bEditable);

		// Application Arnを取得
		String appArn = context.getProperty("PlatformApplicationArn");

		// Any UseConnection value other than "true" in any letter case, including a missing one,
		// takes the access-key path.
		if (!Boolean.TRUE.toString().equalsIgnoreCase(context.getProperty("UseConnection"))) {
			try {
				// アクセス情報をセットする
				String props = getAccessInformatinPropertiesString(context);
				if (props == null) {
					MessageDialog.showError(context
							.getString(300));
					return;
				}
				context.setAccessInformationProperties(props);
			} catch (IOException e) {
				MessageDialog.showError(e);
				return;
			}
		} else {
			context.setConnectionName(context.getProperty("Connection"));
			// コネクション名が空ならエラーを出す
			if (StringUtil.isEmpty(context.getConnectionName())) {
				MessageDialog.showError(context
						.getString(305));
				return;
			}
		}

		JDialog dlg = new JDialog(app.getMainFrame(),
				context.getString(101), true);
		try {
			context.setParentDialog(dlg);

			ApplicationListPane pane = new ApplicationListPane(context);
			dlg.setContentPane(pane);
			dlg.setSize(new Dimension(450, 350));
			dlg.setLocationRelativeTo(app.getMainFrame());

			// The busy cursor covers only the initial list load. The catch resets it because an
			// IOException skips the reset below.
			context.changeCursor(true);
			pane.initPane(appArn);
			context.changeCursor(false);

			// The dialog is modal, so this call blocks until a button hides it, and the finally
			// block then disposes it.
			dlg.setVisible(true);
		} catch (IOException e) {
			context.changeCursor(false);
			MessageDialog.showError(e);
			return;
		} finally {
			dlg.dispose();
		}
	}

	/**
	 * Returns null when AccessKey or SecretKey is empty, which the caller reports as an error.
	 * Unset optional values take defaults: with no Protocol, Timeout, RequestTimeout or
	 * DurationSeconds, the text holds protocol=https, timeout=60, requestTimeout=0 and
	 * durationSeconds=3600. useProxy is written only when it is non-empty. The result is the
	 * Properties.store text, headed by the class's simple name.
	 */
	private String getAccessInformatinPropertiesString(Context context)
			throws IOException {
		Properties props = new Properties();

		String value;

		value = context.getProperty("AccessKey");
		if (StringUtil.isEmpty(value)) {
			return null;
		} else {
			props.setProperty("accessKey", value);
		}

		value = context.getProperty("SecretKey");
		if (StringUtil.isEmpty(value)) {
			return null;
		} else {
			props.setProperty("secretKey", value);
		}
		props.setProperty("protocol", context.getProperty(
				"Protocol", "https"));
		props.setProperty("timeout", context.getProperty(
				"Timeout", "60"));
		props.setProperty("requestTimeout", context.getProperty(
				"RequestTimeout", "0"));
		props.setProperty("region", context.getProperty("Region"));
		props.setProperty("assumeRoleArn", context.getProperty("AssumeRoleArn", ""));
		props.setProperty("durationSeconds", context.getProperty("DurationSeconds", "3600"));

		value = context.getProperty("UseProxy");
		if (!StringUtil.isEmpty(value)) {
			props.setProperty("useProxy", value);
		}

		StringWriter writer = new StringWriter();
		try {
			props.store(writer, this.getClass().getSimpleName());
			return writer.toString();
		} finally {
			writer.close();
		}
	}
}
