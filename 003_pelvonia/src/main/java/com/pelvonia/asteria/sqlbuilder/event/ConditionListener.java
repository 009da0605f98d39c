/*
 * A single callback that reports a changed Condition through a ConditionEvent.
 */
package com.pelvonia.asteria.sqlbuilder.event;

import java.util.EventListener;

public interface ConditionListener extends EventListener {
	public void conditionChanged(ConditionEvent e);
}
