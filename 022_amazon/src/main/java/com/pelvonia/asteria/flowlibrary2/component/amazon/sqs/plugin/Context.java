/*
 * Extends the shared plugin context with one Sender for SQS requests, created together with the
 * context and handed out through getSender to the queue actions.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.ContextBase;

public class Context extends ContextBase {
	private Sender _sender = new Sender(this);
	
	public Context(Component component, BaseObjectUndoableEvent event, boolean editable) {
		super(component, event, editable);
	}
	
	public Sender getSender() {
		return _sender;
	}
}
