package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift.plugin;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.ContextBase;

/**
 * Context of the Redshift editors. It keeps one Sender for the S3 browsing they offer.
 */
public class Context extends ContextBase {

    private Sender _sender = new Sender(this);

    public Context(Component comp, BaseObjectUndoableEvent event, boolean isEditing) {
        super(comp, event, isEditing);
    }

    public Sender getSender() {
        return _sender;
    }
}
