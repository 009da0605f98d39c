/*
 * Gives empty defaults for every BaseObjectListener callback and builds Swing actions that run
 * this listener's onDoubleClick and then commit the undo edits gathered on the event.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public abstract class BaseObjectAdapter implements BaseObjectListener {

	public void created(BaseObjectEvent e) {}

	public void destroyed(BaseObjectEvent e) {}

	public void added(BaseObjectEvent e) {}

	public void removed(BaseObjectEvent e) {}
	
	public void linked(LinkEvent e) {}
	
	public void unlinked(LinkEvent e) {}
	
	public void menuPopup(BaseObjectMenuEvent e) {}
	
	public void onDoubleClick(BaseObjectUndoableEvent e) {}

	public void loading(BaseObjectEvent e) {}

	public void loaded(BaseObjectEvent e) {}
	
	public void cloned(BaseObjectCloneEvent e) {}
	
	public void extendedSearch(SearchEvent e) {}
	
	protected Action getDoubleClickAction(final BaseObjectUndoableEvent event, String caption) {
		
		// Mnemonic 0 means none: no mnemonic key is set and the caption is left unchanged.
		return getDoubleClickAction(event, caption, 0);
	}
	
	protected Action getDoubleClickAction(final BaseObjectUndoableEvent event, String caption, int mnemonic) {
		
		Action a = new AbstractAction() {
	
			public void actionPerformed(ActionEvent e) { 
	            
				onDoubleClick(event);
				// Commit runs after the handler, so every undo edit the handler added is pushed as
				// one undo step.
				event.commit();
	        }
	    }; 
	    
	    if(caption != null) {
			
	    	// If the mnemonic character is missing from the caption it is appended in parentheses,
	    	// e.g. caption Edit with mnemonic 'X' becomes Edit(X); the check is case-sensitive.
	    	if(mnemonic != 0 && caption.indexOf((char)mnemonic) == -1) {
				caption = caption + "(" + (char)mnemonic + ")";
			}
	    	a.putValue(Action.NAME, caption);
		}
		
		if(mnemonic != 0) {
			a.putValue(Action.MNEMONIC_KEY, mnemonic);
		}
		
		return a;
	}
	
}
