/*
 * Gives each BaseHolderListener callback an empty body, so subclasses override only the notices
 * they need; a method added to the interface must be added here too.
 */
package com.pelvonia.asteria.flowbuilder2.event;

public class BaseHolderAdapter implements BaseHolderListener {

	public void created(BaseHolderEvent e) {}
	public void destroyed(BaseHolderEvent e) {}
	public void objectAdded(BaseObjectEvent e) {}
	public void objectRemoved(BaseObjectEvent e) {}
	public void linkAdded(LinkEvent e) {}
	public void linkRemoved(LinkEvent e) {}
	public void loading(BaseHolderEvent e) {}
	public void loaded(BaseHolderEvent e) {}
	public void cloned(BaseHolderCloneEvent e) {}
}
