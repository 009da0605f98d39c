/*
 * Base panel for a custom wizard page's content, with a white background, a value getter and a
 * validity flag; an actual change of the flag asks the parent page, if set, to refresh its wizard
 * buttons.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import java.awt.Color;

import javax.swing.JPanel;

public abstract class WizardContent extends JPanel {
	private boolean _bValid = true;
	private CustomWizardPage _parent;
	
	public WizardContent(){
		setBackground(Color.white);
	}
	void setParentPage(CustomWizardPage page){
		_parent = page;
	}
	CustomWizardPage getParentPage(){
		return _parent;
	}
	
	public abstract Object getValue();
	
	public boolean isValueValid(){
		return _bValid;
	}
	public void setValueValid(boolean bValid){
		if(bValid != _bValid){
			_bValid = bValid;
			if(_parent != null)
				_parent.setupWizardButtons();
		}
	}
	
}
