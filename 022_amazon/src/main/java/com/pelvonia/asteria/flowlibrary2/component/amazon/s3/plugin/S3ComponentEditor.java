/*
 * Opens a modal S3 object browser for a flow component after working out how it connects. doAction
 * reads the component's properties through a Context. Unless UseConnection is "true", it
 * serializes the access settings into a properties string and stores it on the context; otherwise
 * it takes the named connection. A missing key or connection name shows an error and returns
 * before any dialog is built. The browser is a BucketTreePane hosted in a JDialog that is disposed
 * in finally.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AmazonWebServiceConstants;
import com.pelvonia.asteria.flowlibrary2.component.amazon.s3.S3Constants;
import com.pelvonia.asteria.util.StringUtil;

import java.awt.Dimension;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import javax.swing.JDialog;

/**
 * Plugin Bridge 편집기 
 */
public class S3ComponentEditor extends ComponentEditor
		implements AmazonWebServiceConstants, S3Constants {

	protected void doAction(BaseObjectUndoableEvent event, boolean bEditable) {
		Application app = Application.getInstance();
		Component c = (Component) event.getBaseObject();
		Context context = new Context(c, event, bEditable);

		// Any value other than "true", ignoring case and including an absent property, takes the
		// direct key path.
		if (!Boolean.TRUE.toString().equalsIgnoreCase(context.getProperty("UseConnection"))) {
			try {
				String props = getAccessInformatinPropertiesString(context);
				if (props == null) {
					MessageDialog.showError(context.getString(PluginUI.RC_INVALID_CONNECTION));
					return;
				}

				context.setAccessInformationProperties(props);
			} catch (IOException e) {
				MessageDialog.showError(e);
				return;
			}
		} else {
			context.setConnectionName(context.getProperty("Connection"));

			if (StringUtil.isEmpty(context.getConnectionName())) {
				MessageDialog.showError(context.getString(PluginUI.RC_CONNECTION_NOT_FOUND));
				return;
			}

		}

		JDialog dlg = new JDialog(app.getMainFrame(), context.getString(PluginUI.RC_OBJECT_BROWSER_NAME), true);

		try {
			// The context gets the dialog before BucketTreePane is built from that same context.
			context.setParentDialog(dlg);

			BucketTreePane pane = new BucketTreePane(context);

			dlg.setContentPane(pane);
			dlg.setSize(new Dimension(800, 650));
			dlg.setLocationRelativeTo(app.getMainFrame());
			context.changeCursor(true);
			context.changeCursor(false);
			// The dialog is modal, so setVisible blocks until the browser closes; the finally
			// block then disposes it, even after an exception.
			dlg.setVisible(true);

		} catch (Exception e) {
			MessageDialog.showError(e);
		} finally {
			dlg.dispose();
		}
	}

	/**
	 * Returns null when AccessKey or SecretKey is empty, which doAction reports as an invalid
	 * connection. Otherwise it returns the settings in Properties text format, with defaults
	 * protocol https, timeout 60, requestTimeout 0, an empty assumeRoleArn and durationSeconds
	 * 3600.
	 */
	private String getAccessInformatinPropertiesString(Context context) throws IOException {
		Properties props = new Properties();
		String value;

		value = context.getProperty("AccessKey");

		if (StringUtil.isEmpty(value)) {
			return null;
		}

		props.setProperty("accessKey", value);

		value = context.getProperty("SecretKey");

		if (StringUtil.isEmpty(value)) {
			return null;
		}

		props.setProperty("secretKey", value);
		props.setProperty("protocol", context.getProperty("Protocol", "https"));
		props.setProperty("timeout", context.getProperty("Timeout", "60"));

		props.setProperty("requestTimeout", context.getProperty("RequestTimeout", "0"));
		props.setProperty("region", context.getProperty("Region"));

		props.setProperty("assumeRoleArn", context.getProperty("AssumeRoleArn", ""));
		props.setProperty("durationSeconds", context.getProperty("DurationSeconds", "3600"));

		value = context.getProperty("UseProxy");

		// useProxy is left out entirely when the property is empty.
		if (!StringUtil.isEmpty(value)) {
			props.setProperty("useProxy", value);
		}

		StringWriter writer = new StringWriter();

		try {
			// store writes escaped key=value lines after a header comment made from the class's
			// simple name.
			props.store(writer, this.getClass().getSimpleName());
			return writer.toString();
		} finally {
			writer.close();
		}
	}

}
