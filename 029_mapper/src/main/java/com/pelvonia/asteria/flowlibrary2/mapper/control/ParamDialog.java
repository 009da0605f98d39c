/*
 * A modal dialog of numbered name/value rows backed by ParamProperties, used to collect input
 * values (OK and Cancel) or to show results (Cancel hidden). Callers call setValues, show the
 * dialog, check isOK, read getValues, then dispose, which also releases the editor component.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.control;

import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.util.DialogCloser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

class ParamDialog extends JDialog {
	public ParamDialog(Frame owner, int cnt, boolean bInput) {
		// For example, bInput=true with cnt=2 gives rows named MAPPING_INPUT+"1" and
		// MAPPING_INPUT+"2", each with an empty value.
		super(owner, bInput?UI.LABEL_INPUT_INFO:UI.LABEL_EXEC_RESULT, true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		for (int i = 0; i < cnt; i++) {
			String s = (bInput?UI.MAPPING_INPUT:UI.MAPPING_OUTPUT);
			s += Integer.toString(i + 1);
			_prop.addItem(s, "");
		}
		_editorComponent = _prop.createEditorComponent();
		_closer = new DialogCloser(this, true, true);
		getContentPane().add(_editorComponent);
		getContentPane().add(_closer, BorderLayout.SOUTH);
		if (!bInput) {
			_closer.getCancelButton().setVisible(false);
		}
		pack();
		// The fixed 320x200 size replaces whatever size pack computed.
		setSize(320, 200);
		setLocationRelativeTo(getParent());
	}
	public void dispose() {
		// Returns the component obtained from createEditorComponent before the window goes away.
		_prop.releaseEditorComponent(_editorComponent);
		super.dispose();
	}
	private DialogCloser _closer;
	public boolean isOK() {
		return _closer.isOK();
	}
	public void setValues(List<String> list) {
		// Copies only as many values as both sides have, so extra list entries are ignored and
		// extra rows keep their values.
		int len = Math.min(list.size(), _prop.getRowCount());
		for (int i = 0; i < len; i++) {
			CategoryItem item = _prop.getItem(i);
			item.setValue("value", list.get(i));
		}
	}
	public List<String> getValues() {
		List<String> list = new ArrayList<String>();
		// Returns one entry per row, in row order, so the list always matches the row count.
		for (int i = 0; i < _prop.getRowCount(); i++) {
			CategoryItem item = _prop.getItem(i);
			String value = (String)item.getValue("value");
			list.add(value);
		}
		return list;
	}
	private ParamProperties _prop = new ParamProperties();
	private Component _editorComponent;
}
