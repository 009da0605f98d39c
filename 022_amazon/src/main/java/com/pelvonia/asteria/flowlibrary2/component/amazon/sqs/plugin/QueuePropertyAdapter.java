/*
 * Opens the modal queue browser for the component carried by an editor event. doAction builds a
 * Context, then, depending on UseConnection, either stores the direct access settings as a
 * properties string or takes a named connection. It shows an error and stops when the keys or the
 * connection name are empty. Otherwise it puts a QueueListPane in a dialog, loads the list with
 * the current QueueName preselected, shows the dialog and disposes it afterwards.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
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

public class QueuePropertyAdapter extends ComponentEditor implements AmazonWebServiceConstants, SNSConstants{

	/* (非 Javadoc)
	 * @see com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor#doAction(com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent, boolean)
	 */
	protected void doAction(BaseObjectUndoableEvent event,
			boolean bEditable) {
		Application app = Application.getInstance();
		Component c = (Component)event.getBaseObject();
		Context context = new Context(c, event, bEditable);
		String queueName = context.getProperty("QueueName");

		// Any value other than true (ignoring case), including an absent one, selects the direct
		// access keys.
		if(!Boolean.TRUE.toString().equalsIgnoreCase(context.getProperty("UseConnection"))){
			//******************************************************
			// アクセス情報をContextに保持
			//******************************************************
			try {
				String props = getAccessInformatinPropertiesString(context);
				// Null means the access key or the secret key is empty.
				if(props == null){
					MessageDialog.showError(context.getString(PluginUI.RC_INVALID_CONNECTION));
					return;
				}
				context.setAccessInformationProperties(props);
			} catch (IOException e) {
				MessageDialog.showError(e);
				return;
			}
		}else{
			context.setConnectionName(context.getProperty("Connection"));
			// In connection mode the connection name is required.
			if(StringUtil.isEmpty(context.getConnectionName())){
				MessageDialog.showError(context.getString(PluginUI.RC_CONNECTION_NOT_FOUND));
				return;
			}
		}
		// The dialog is modal, so setVisible(true) blocks until OK or Cancel hides it. finally
		// then disposes it, also when loading fails.
		JDialog dlg = new JDialog(app.getMainFrame(),context.getString(PluginUI.RC_QUEUE_BROWSER_NAME), true);
		try{
			context.setParentDialog(dlg);
			QueueListPane pane = new QueueListPane(context);
			dlg.setContentPane(pane);
			dlg.setSize(new Dimension(600, 450));
			dlg.setLocationRelativeTo(app.getMainFrame());
			context.changeCursor(true);
			// initPane calls the service. The cursor is restored here on success and in the catch
			// on failure.
			pane.initPane(queueName);
			context.changeCursor(false);
			dlg.setVisible(true);
		}catch (IOException e) {
			context.changeCursor(false);
			MessageDialog.showError(e);
			return;
		}finally{
			dlg.dispose();
		}

	}

	/*
	 * 接続情報作成
	 */
	private String getAccessInformatinPropertiesString(Context context) throws IOException{
		// Returns null when either key is empty. The other settings fall back to http, 60, 0, an
		// empty role ARN and 3600.
		Properties props = new Properties();
		String value = context.getProperty("AccessKey");
		if (StringUtil.isEmpty(value)){
			return null;
		}
		props.setProperty("accessKey", value);
		value = context.getProperty("SecretKey");
		if (StringUtil.isEmpty(value)){
			return null;
		}
		props.setProperty("secretKey", value);
		props.setProperty("protocol",  context.getProperty("Protocol","http"));
		props.setProperty("timeout",  context.getProperty("Timeout","60"));
		props.setProperty("requestTimeout",  context.getProperty("RequestTimeout","0"));
		props.setProperty("region", context.getProperty("Region"));
		props.setProperty("assumeRoleArn", context.getProperty("AssumeRoleArn",""));
		props.setProperty("durationSeconds", context.getProperty("DurationSeconds","3600"));

		// useProxy is written only when it has a value.
		value = context.getProperty("UseProxy");
		if (!StringUtil.isEmpty(value)){
			props.setProperty("useProxy", value);
		}

		StringWriter writer = new StringWriter();
		try {
			// store writes a comment line with the class name and a timestamp line ahead of the
			// escaped key=value pairs. doAction hands this text to setAccessInformationProperties.
			props.store(writer, getClass().getSimpleName());
			return writer.toString();
		} finally {
			writer.close();
		}
	}
}
