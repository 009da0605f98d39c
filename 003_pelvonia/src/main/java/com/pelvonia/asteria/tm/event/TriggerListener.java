package com.pelvonia.asteria.tm.event;

import java.util.EventListener;

/**
 * One callback per TriggerEvent id: added, removed and updated.
 */
public interface TriggerListener extends EventListener {
	/**
	 * Invoked when a trigger is added.
	 */
	public void triggerAdded(TriggerEvent e);

	/**
	 * Invoked when a trigger is removed.
	 */
	public void triggerRemoved(TriggerEvent e);

	/**
	 * Invoked when a trigger is updated.
	 */
	public void triggerUpdated(TriggerEvent e);

}
