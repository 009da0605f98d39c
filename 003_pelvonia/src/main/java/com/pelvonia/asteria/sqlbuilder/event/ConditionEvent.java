/*
 * Signals that a Condition changed. The condition itself is the event source, and getCondition
 * returns it cast back to Condition.
 */
package com.pelvonia.asteria.sqlbuilder.event;

import com.pelvonia.asteria.sqlbuilder.model.Condition;

import java.util.EventObject;

public class ConditionEvent extends EventObject {
	public ConditionEvent(Condition source) {
		super(source);
	}
	
	public Condition getCondition() {
		return (Condition)getSource();
	}
}
