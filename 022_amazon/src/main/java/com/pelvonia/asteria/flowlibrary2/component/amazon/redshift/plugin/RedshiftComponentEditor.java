/*
 * Opens the modal Redshift properties dialog for a flow component when the editor action fires.
 * doAction builds a Context from the component and event and requires both the "Connection" and
 * "RDBConnection" properties to be set. Only then does it show a RedshiftPane in a dialog owned by
 * the main frame; a missing property shows message 308 and opens nothing.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.plugin.ComponentEditor;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AmazonWebServiceConstants;
import com.pelvonia.asteria.util.StringUtil;

import java.awt.Dimension;

import javax.swing.JDialog;

/**
 * Redshift 컴포넌트에서 사용될는 Properties을 설정을 위한 Editor<br>
 */
@SuppressWarnings("serial")
public class RedshiftComponentEditor extends ComponentEditor implements AmazonWebServiceConstants
{
	/**
	 * doAction 메서드
	 *
	 * @param event BaseObjectUndoableEvent
	 * @param editmode boolean
	 */
	protected void doAction(BaseObjectUndoableEvent event, boolean editmode)
	{
		Application app = Application.getInstance();
		Component component = (Component)event.getBaseObject();

		// Initialize Context.
		Context context = new Context(component, event, editmode);

		// check
		String storetype = context.getProperty("Connection");
		context.setConnectionName(storetype);
		// The connection name is read back from the context after being set, so the check sees
		// whatever setConnectionName stored.
		if (StringUtil.isEmpty(context.getConnectionName()))
		{
			MessageDialog.showError(context.getString(308));
			return;
		}
		
		String rdbConnection = context.getProperty("RDBConnection");
		if (StringUtil.isEmpty(rdbConnection))
		{
			MessageDialog.showError(context.getString(308));
			return;
		}

		// The dialog is modal, so setVisible(true) blocks until the user closes it. The finally
		// block then disposes it whether the pane opened normally or failed.
		JDialog dlg = new JDialog(app.getMainFrame(), context.getString(100), true);
		try
		{
			context.setParentDialog(dlg);
			RedshiftPane pane = new RedshiftPane(context);
			dlg.setContentPane(pane);
			dlg.setSize(new Dimension(1060, 660));
			dlg.setLocationRelativeTo(app.getMainFrame());

			context.changeCursor(true);
			context.changeCursor(false);

			// pack() sizes the dialog to the pane's preferred size after the fixed size above is
			// set.
			dlg.pack();
			dlg.setVisible(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println(e.toString());
			MessageDialog.showError(e);
		}
		finally
		{
			dlg.dispose();
		}
	}
}
