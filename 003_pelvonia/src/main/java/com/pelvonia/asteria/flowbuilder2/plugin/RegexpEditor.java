/*
 * Opens a regular-expression editing dialog for an object and copies its results back as undoable
 * property changes. setup reads the title, property name, test class, resource file path and
 * encoding, filling in defaults. doAction builds the dialog and loads the file from the resource
 * directory. On OK it applies every property the dialog returns to the object's property of the
 * same name.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.w3c.dom.Element;

public class RegexpEditor extends ComponentEditor
{
	private String _title, _propName, _testClass, _filepath, _encoding;

	public RegexpEditor()
	{
	}
	
	public void setup(Element el)
	{
		super.setup(el);
		
		_title = el.getAttribute("title");
		// Falls back to the menu label, so an entry without a title still gives the dialog a
		// caption.
		if (_title == null || _title.length() == 0)
			_title = el.getAttribute("menuItem");
		
		_propName = el.getAttribute("property");
		
		_testClass = el.getAttribute("testClass");
		
		_filepath = el.getAttribute("filepath");
		// The path is relative to the resource directory that doAction resolves it against.
		if (_filepath == null || _filepath.length() == 0)
			_filepath = "Regexp/Regexp.txt";
		
		_encoding = el.getAttribute("encoding");
		if (_encoding == null || _encoding.length() == 0)
			_encoding = "UTF-8";
	}

	
	protected void doAction(BaseObjectUndoableEvent e, boolean bEditable)
	{
		Application app = Application.getInstance();
		BaseObject obj = e.getBaseObject();
		
		RegexpDialog dlg = new RegexpDialog(
				app.getMainFrame(), _title, obj, _propName, _testClass);
		
		try {
			dlg.setEditable(bEditable);
			dlg.load(new File(ClientPathManager.getResDir(), _filepath), _encoding);
			dlg.setVisible(true);
			// Cancel returns before any property is touched; the finally block still disposes the
			// dialog.
			if (!dlg.isOK()) return;
			
			// Each returned property is matched to the object's property by name, and each
			// setValue's undo is added to the event's undo record.
			Iterator it = dlg.getProperties();
			while(it.hasNext()) {
				Property prop = (Property)it.next();
				Property prop2 = obj.getProperty(prop.getName());
				e.addUndo(prop2.setValue(prop.getValue()));
			}
		}
		catch(PropertyException e1) {}
		catch(IOException ex) { MessageDialog.showError(ex); }
		finally {
			// Disposing in finally frees the dialog on OK, on cancel and on errors alike.
			dlg.dispose();
		}
	}
}
