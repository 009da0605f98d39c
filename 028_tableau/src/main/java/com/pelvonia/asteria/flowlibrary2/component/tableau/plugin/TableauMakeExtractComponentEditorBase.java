/*
 * Opens the modal Tableau field editor for a component. Subclasses give the file extension and the
 * chooser description, and may replace the pane through createMainPane.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor;

import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JDialog;

public abstract class TableauMakeExtractComponentEditorBase extends ComponentEditor
{
	protected abstract String getExtension();
	protected abstract String getFileFilterDescription();
	
	/**
	 * Do action.
	 * 
	 * @param event
	 *            the event
	 * @param bEditable
	 *            whether the component is editable
	 */
	protected void doAction(BaseObjectUndoableEvent event, boolean bEditable)
	{
		final Application app = Application.getInstance();
		final Component c = (Component)event.getBaseObject();

		Context context = new Context(c, event, bEditable);
		
		JDialog dlg = new JDialog(app.getMainFrame(), PluginUI.getResource(100), true);
		try
		{
			// The dialog is set on the context before the pane is built, so that the pane can hide
			// it later.
			context.setParentDialog(dlg);
			TableauPane pane = createMainPane(context);
			dlg.setContentPane(pane);
			dlg.setSize(new Dimension(500, 400));
			dlg.setLocationRelativeTo(app.getMainFrame());
			
			// Because the dialog is modal, setVisible blocks until TableauPane hides it on OK or
			// Cancel. The finally block then disposes of it, whether the pane was shown or
			// building it threw.
			dlg.setVisible(true);
		}
		catch (Exception e)
		{
			MessageDialog.showError(e);
		}
		finally
		{
			dlg.dispose();
		}
	}
	
	protected TableauPane createMainPane(Context context) throws IOException
	{
		return new TableauPane(context, getExtension(), getFileFilterDescription());
	}
}
