/*
 * Button cell editor that lets the user pick a function from a function library and stores the
 * function object as the cell value. The dialog lists libraries from the root context's
 * FunctionLibManager. The chosen function is resolved from the already-active library or, failing
 * that, from a library loaded from the source's file path. The dialog's last location is kept in
 * _pos so that each later opening appears at the same place.
 */
package com.pelvonia.asteria.flowbuilder2.property.editor;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowengine2.provider.FunctionLibListProvider;
import com.pelvonia.asteria.gui.dialog.FunctionSelectDialog;
import com.pelvonia.swing.table.ButtonCellEditor;

import java.awt.Point;
import java.io.IOException;
import java.util.EventObject;

public class SubFunctionPropertyEditor extends ButtonCellEditor {
	/**
	 * Null until the dialog first closes, so the first opening is centred on screen.
	 */
	private Point _pos = null;
	
	public SubFunctionPropertyEditor() {
	}

	protected void doButtonAction(EventObject e) {
		Application app = Application.getInstance();
		Context context = app.getCurrentContext();
		// With no context or no list provider, the method returns without stopping or cancelling
		// editing.
		if (context == null) {
			return;
		}

		FunctionLibManager flm = context.getRootContext().getFunctionLibManager();
		if (flm == null || flm.getFunctionLibListProvider() == null) {
			return;
		}
		
		FunctionLibListProvider fp = flm.getFunctionLibListProvider();
		FunctionSelectDialog dlg
			= new FunctionSelectDialog(app.getMainFrame(), fp);
		try {
			dlg.pack();
			
			if (_pos != null) {
				dlg.setLocation(_pos);
			}
			else {
				dlg.setLocationRelativeTo(null);
			}
		
			dlg.setVisible(true);
			
			if (dlg.isOK()) {
				FunctionSelectDialog.Result ret = dlg.getSelected();
				// The active library is looked up by source name first, and the file is loaded
				// only when none is active; a failed load throws IOException or ParseException,
				// which shows an error and skips both stop and cancel.
				FunctionLib lib = flm.getActiveFunctionLib(ret.getSource().getName());
				if (lib == null) {
					lib = flm.loadFunctionLib(ret.getSource().getFilePath());
				}
				if (lib != null) {
					setCellEditorValue(lib.getFunction(ret.getName()));
				}
				// If no function value results, message 2272 is shown with "library.function", but
				// editing is still stopped.
				if (getCellEditorValue() == null) {
					MessageDialog.showError(
						2272, ret.getSource().getName() + "." + ret.getName());
				}
				stopCellEditing();
			}
			else {
				cancelCellEditing();
			}
		}
		catch (IOException ex) {
			MessageDialog.showError(ex);
		}
		catch (ParseException ex) {
			MessageDialog.showError(ex);
		}
		finally {
			// Saved in finally so the position is remembered even after an error.
			_pos = dlg.getLocation();
			dlg.dispose();
		}
	}
}
