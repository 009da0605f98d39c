/*
 * Extends ContextBase with one Sender per context. The Sender is built from this object after the
 * ContextBase constructor has run, because field initializers follow super().
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sns.plugin;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.ContextBase;

public class Context extends ContextBase {

	/**
	 * sender
	 */
	private Sender _sender = new Sender(this);

	public Context(Component c, BaseObjectUndoableEvent event, boolean editable) {
		super(c, event, editable);
	}

	public Sender getSender() {
		return _sender;
	}

}
