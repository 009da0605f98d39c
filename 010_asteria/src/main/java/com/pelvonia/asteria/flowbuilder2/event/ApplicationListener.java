/*
 * Callback pair for ApplicationEvent notices: one for state changes, one for context switches.
 */
package com.pelvonia.asteria.flowbuilder2.event;

import java.util.EventListener;

public interface ApplicationListener extends EventListener {

	public void stateChanged(ApplicationEvent e);
	public void switchContext(ApplicationEvent e);
}
