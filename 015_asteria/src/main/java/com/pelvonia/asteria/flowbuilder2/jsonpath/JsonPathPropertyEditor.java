/*
 * Table cell editor for JsonPathProperty values. Its button action opens a JsonPathDialog filled
 * with the property's JSON source definition, its sample document and its current path. On OK it
 * writes the chosen path back as the cell value and passes the sample to the property, or null
 * when saving is off. The dialog's size is kept in _size between openings on the same editor
 * instance.
 */
package com.pelvonia.asteria.flowbuilder2.jsonpath;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.ImportException;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.swing.table.ButtonTextCellEditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.EventObject;

import javax.swing.JFrame;

public class JsonPathPropertyEditor extends ButtonTextCellEditor{
	
	private static final long serialVersionUID = -2932814133735716427L;

	/**
	 * Size of the last dialog. It starts null, defaults to 800x600 on the first opening, and is
	 * updated each time a dialog closes.
	 */
	Dimension _size;
	
	public JsonPathPropertyEditor()
	{
		// Editing starts only on a double click.
		setClickCountToStart(2);	
	}
	
	@Override
	protected void doButtonAction(EventObject e) 
	{
		JsonPathProperty prop = (JsonPathProperty)PropertyUtil.getNakedProperty(getProperty());
		JFrame mainFrame = Application.getInstance().getMainFrame();

		JsonPathDialog dlg = new JsonPathDialog(mainFrame, getProperty().getDisplayName(), prop);
		
		try
		{
			if(_size == null)
				_size = new Dimension(800, 600);
			
			Object eventSource = e.getSource();
			Point point;
			if(eventSource instanceof Component)
			{
				point = ((Component)e.getSource()).getLocationOnScreen();
			}
			else
			{
				point = mainFrame.getLocationOnScreen();
			}
	        
			// The dialog's right edge lines up with the left edge of the clicked component, or of
			// the main frame. With point.x = 1000 and a width of 800, it spans x = 200 to 1000.
			dlg.setBounds(point.x - _size.width, point.y, _size.width, _size.height);
			dlg.setJson(prop.getJSON());
			try
			{
				dlg.setSampleInstance(prop.getSampleInstance());
			}
			catch(ImportException ex)
			{
				ex.printStackTrace();
			}
			dlg.setPath(prop.getValueAsString());
			// Saving the sample starts switched on only if the dialog holds a sample after
			// loading.
			dlg.setSaveSampleInstance(dlg.getSampleInstance() != null);
			
			UIUtil.showWindowFitOntoScreen(dlg);
		
			if(dlg.isOK())
			{
				setCellEditorValue(dlg.getPath());
				
				String doc = null;
				if(dlg.isSaveSampleInstance())
					doc = dlg.getSampleInstance();
				
				// When saving is off, doc is still null here, and that null is what gets passed to
				// setSampleInstance.
				prop.setSampleInstance(doc);
			}

		}
		catch (Exception ex)
		{
			MessageDialog.showError(ex);
		}
		finally
		{
			// Runs on OK, on cancel and on error, so the size is remembered and the dialog is
			// disposed each time.
			_size = dlg.getSize();
			dlg.dispose();
		}
		
		// Editing is stopped after OK, cancel and caught errors alike.
		stopCellEditing();
	}
}
