/*
 * Wizard page action that adds a blank space to the page.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.jidesoft.wizard.DefaultWizardPage;

class AddSpace
	extends PageAction {
	
	public void execute(DefaultWizardPage page) {
		page.addSpace();
	}
}
