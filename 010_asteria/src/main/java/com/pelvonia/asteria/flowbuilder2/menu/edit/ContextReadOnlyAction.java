/*
 * Flips one context's read-only flag each time it fires. Its label is the read-only text followed
 * by the mnemonic letter in parentheses.
 */
package com.pelvonia.asteria.flowbuilder2.menu.edit;

import com.pelvonia.asteria.flowbuilder2.context.AbstractContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

/**
 * <code>ContextReadOnlyAction</code>
 */
public class ContextReadOnlyAction extends AbstractAction {
	private AbstractContext _context;

	public ContextReadOnlyAction(AbstractContext context) {
		super();
		_context = context;

		int keyCode = KeyEvent.VK_R;
		// Casting VK_R to char gives 'R', so the label ends in "(R)" and matches the mnemonic key.
		putValue(NAME, UI.LABEL_READONLY + "(" + (char) keyCode + ")");
		putValue(MNEMONIC_KEY, new Integer(keyCode));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		_context.setReadOnly(!_context.isReadOnly());
	}
}
