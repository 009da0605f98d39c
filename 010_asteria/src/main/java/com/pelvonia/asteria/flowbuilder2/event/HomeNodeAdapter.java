/*
 * No-op HomeNodeListener that a subclass can extend, overriding only the callbacks it needs. It
 * can also register itself with a root context. setRootContext moves the registration from the
 * previous root to the new one when either is a HomeNode.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;

public class HomeNodeAdapter implements HomeNodeListener {
	private RootContext _root = null;

	public HomeNodeAdapter() {
	}

	/**
	 * Passing the same root again does nothing, so the listener is never added twice. Passing null
	 * only unregisters from the old root. A root that is not a HomeNode is stored, but no listener
	 * is registered with it.
	 */
	public void setRootContext(RootContext root) {
		if(_root != root) {
			if(_root != null && _root instanceof HomeNode) {
				((HomeNode)_root).removeHomeNodeListener(this);
			}

			_root = root;

			if(_root != null && _root instanceof HomeNode) {
				((HomeNode)_root).addHomeNodeListener(this);
			}
		}
	}

	public void connected(HomeNodeEvent e) {
		// Do nothing
	}

	public void disconnected(HomeNodeEvent e) {
		// Do nothing
	}

	public void refreshed(HomeNodeEvent e) {
		// Do nothing
	}
}
