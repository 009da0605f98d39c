/*
 * Rename action for a TreeEditable node: it asks for a new name, with _name as the initial value,
 * and passes the answer to setValueByTree. The label goes both into the caption format and into
 * the input dialog.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.swing.tree.TreeEditable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public class TreeEditableEditAction extends AbstractAction {

	private TreeEditable _node;
	private String _name;
	private String _label;

	public TreeEditableEditAction(TreeEditable node, String name, String label) {
		int mnemonic = 'R';
		putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
		_node = node;
		_name = name;
		_label = label;

		String caption = BuilderInfo.getInstance().getFormatString(1014, label);
		putValue(Action.NAME, caption + "(" + (char) mnemonic + ")");

		setEnabled(_node.isEditable());
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// Editability is read again here because the enabled state was fixed at construction.
		if (!_node.isEditable()) {
			return;
		}

		String name = (String) MessageDialog.showInputDialog(Application.getInstance().getMainFrame(), _label, UI.POPUPMENU_RENAME, JOptionPane.QUESTION_MESSAGE, null, null, _name);

		// Cancel (null), an empty string or the unchanged name leave the node untouched.
		if (name == null || name.length() == 0 || name.equals(_name)) {
			return;
		}

		_node.setValueByTree(name);
	}
}
