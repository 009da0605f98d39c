/*
 * Opens the modal browse dialog for the component being edited. doAction first decides how the
 * Context reaches the service. Unless the UseConnection property is "true" (case-insensitive), it
 * serializes the access properties into a string and gives that to the Context. Otherwise it
 * passes on the named Connection. It then builds a BrowsePane on that Context, loads its data
 * under a busy cursor and shows the dialog, which is disposed once it closes or loading fails.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor;

import java.awt.Dimension;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

import javax.swing.JDialog;

public class AWSAdapter extends ComponentEditor {

    protected void doAction(BaseObjectUndoableEvent event, boolean bEditable) {
        Application app = Application.getInstance();
        Component c = (Component)event.getBaseObject();
        Context context = new Context(c, event, bEditable);
        // Any value other than "true", including a missing property, takes the access-key path.
        if (!Boolean.TRUE.toString().equalsIgnoreCase(context.getProperty("UseConnection"))) {
            try {
                String props = getAccessInformatinPropertiesString(context);
                // A null string means AccessKey or SecretKey is unset, so the dialog is never
                // opened.
                if (props == null) {                
                    MessageDialog.showError(context.getString(300));
                    return;
                }
                context.setAccessInformationProperties(props);
            }
            catch(IOException e) {
                MessageDialog.showError(e);
                return;
            }
        }
        else {
            context.setConnectionName(context.getProperty("Connection"));
        }

        // The dialog is modal, so setVisible(true) below blocks until the pane hides it; the
        // dispose in finally therefore runs only after the user is done.
        JDialog dlg = new JDialog(app.getMainFrame(), context.getString(100), true);
        BrowsePane pane = null;
        try {
            // The parent dialog is set before the pane exists, so every action the pane creates
            // can hide it through the Context.
            context.setParentDialog(dlg);
            pane = new BrowsePane(context);
            dlg.setContentPane(pane );
            dlg.setSize(new Dimension(720, 550));
            dlg.setLocationRelativeTo(app.getMainFrame());

            // initPane talks to the service; if it throws IOException, the reset on the next line
            // is skipped, so the catch block resets the cursor instead.
            context.changeCursor(true);
            pane.initPane();
            context.changeCursor(false);

            dlg.setVisible(true);
        }
        catch(IOException e) {
            context.changeCursor(false);
            MessageDialog.showError(e);
            return;
        }
        finally {
            dlg.dispose();
        }
     }

    /**
     * Returns null when AccessKey or SecretKey is missing. Protocol and Timeout fall back to http
     * and 60, and useProxy is written only when present. The result is Properties.store text with
     * the class's simple name as the header comment, followed by lines such as timeout=60.
     */
    private String getAccessInformatinPropertiesString(Context context) throws IOException {
        Properties props = new Properties();
        String value = null;
        value = context.getProperty("AccessKey");
        if(value == null)
            return null;
        props.setProperty("accessKey", value);
        value = context.getProperty("SecretKey");
        if(value == null)
            return null;
        props.setProperty("secretKey", value);
        props.setProperty("protocl", context.getProperty("Protocol", "http"));
        props.setProperty("timeout", context.getProperty("Timeout", "60"));
        value = context.getProperty("UseProxy");
        if(value != null)
            props.setProperty("useProxy", value);
        StringWriter writer = new StringWriter();
        try {
            props.store(writer, getClass().getSimpleName());
            return writer.toString();
        }
        finally {
            writer.close();
        }
    }
}
