/*
 * Callbacks a BinderManager's listeners receive when a Binder is opened or closed.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

/**
 * BinderManager 이벤트 리스너
 */
public interface BinderManagerListener extends EventListener {

	public void binderOpened(BinderManagerEvent e);
	public void binderClosed(BinderManagerEvent e);
}
