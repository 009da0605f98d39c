/*
 * Modal dialog that edits an SVNProperties table and turns the result into a SetProperty command.
 * The editor component is taken from the table in the constructor and handed back in dispose. Any
 * open cell edit is committed when the closer asks to close. getSetProperty compares the edited
 * rows with the names in propList.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.vc.command.SetProperty;
import com.pelvonia.gui.util.DialogCloser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

class SVNPropertiesDialog extends JDialog {
	private DialogCloser _closer;
	
	private List _propList;
	private SVNProperties _svnProps;
	
	private Component _editorComponent;

	public SVNPropertiesDialog(JFrame parent, List propList, SVNProperties svnProps) {
		super(parent, UI.LABEL_EDIT_VC_PROPERTY, true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		_propList = propList;
		_svnProps = svnProps;
		_editorComponent = _svnProps.createEditorComponent();
		_closer = new DialogCloser(this, true, true) {
			// Commits an in-progress cell edit so the last typed value reaches the items before
			// getSetProperty reads them; closing is never refused.
			protected boolean canClose() {
				stopEditing(_editorComponent);
				return true;
			}
		};
		getContentPane().add(_editorComponent);
		getContentPane().add(_closer, BorderLayout.SOUTH);

		pack();
		setSize(320, 200);
		setLocationRelativeTo(getParent());
	}
	
	public void dispose() {
		_svnProps.releaseEditorComponent(_editorComponent);
		
		super.dispose();
	}
	
	private void stopEditing(Component c) {
		// The editor may be a table wrapped in a scroll pane; anything that is not a table has no
		// edit to stop.
		if (c instanceof JScrollPane) {
			c = ((JScrollPane)c).getViewport().getView();
		}
		if (!(c instanceof JTable)) {
			return;
		}
	
		JTable table = (JTable)c;
		TableCellEditor editor = table.getCellEditor();
		if (editor != null) {
			editor.stopCellEditing();
		}
	}
	
	public boolean isOK() {
		return _closer.isOK();
	}

	public SetProperty getSetProperty() {
		// Example: propList holding a and b, with rows only for a and c, yields a and c set to
		// their row values and b set to null.
		SetProperty ret = new SetProperty();
		
		for (int i = 0; i < _svnProps.getRowCount(); i++) {
			CategoryItem item = _svnProps.getItem(i);
			String name = (String)item.getValue("name");
			String value = (String)item.getValue("value");
			ret.setProperty(name, value);
		}
		
		// properties removed from the original list are deleted by setting null
		for (int i = 0; i < _propList.size(); i++) {
			String name = (String)_propList.get(i);
			if (_svnProps.getItemByKey(name) == null) {
				ret.setProperty(name, null);
			}
		}
		
		return ret;
	}
}
