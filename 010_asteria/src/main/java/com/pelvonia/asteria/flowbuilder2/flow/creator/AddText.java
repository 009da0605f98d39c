/*
 * Wizard page action that adds its fixed text to the page.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.jidesoft.wizard.DefaultWizardPage;

class AddText
	extends PageAction {
	String _text;
	
	public AddText(String text) {
		_text = text;
	}

	public void execute(DefaultWizardPage page) {
		page.addText(_text);
	}
}
