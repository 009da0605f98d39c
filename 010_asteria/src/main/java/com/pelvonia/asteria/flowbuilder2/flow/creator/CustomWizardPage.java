/*
 * Wizard page that shows a WizardContent and gives that content a reference back to the page. Each
 * button setup enables FINISH on the last page, or NEXT otherwise, only while the content reports
 * a valid value.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

class CustomWizardPage
	extends WizardPage {
	
	private boolean _bLast;
	private WizardContent _content;
	
	public CustomWizardPage(String title, String desc, boolean bFirst, boolean bLast, WizardContent content) {
		super(title, desc, bFirst, bLast);
		_content = content;
		_content.setParentPage(this);
		
		_bLast = bLast;
	}

	protected void initContentPane() {
		super.initContentPane();
		addComponent(_content);
	}
	
	public void setupWizardButtons() {
		super.setupWizardButtons();

		String button = _bLast ? "FINISH" : "NEXT";

		// 7001 enables the button, 7002 disables it
		if(_content.isValueValid())
			fireButtonEvent(7001, button);
		else
			fireButtonEvent(7002, button);
	}
}
