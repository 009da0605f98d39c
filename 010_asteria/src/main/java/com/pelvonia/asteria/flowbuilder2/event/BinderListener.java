/*
 * Callbacks for children added to, removed from or swapped within a Binder.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

public interface BinderListener extends EventListener {

	public void childAdded(BinderChildEvent e);
	public void childRemoved(BinderChildEvent e);
	public void childSwaped(BinderEvent e);
}
