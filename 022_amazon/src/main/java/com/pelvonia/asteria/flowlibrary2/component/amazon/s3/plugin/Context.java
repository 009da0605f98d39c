/*
 * Bucket editor context that adds one Sender, created with the context, to ContextBase.
 * BucketTreePane and FolderSelectionListener make every S3 call through getSender.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.ContextBase;

/**
 * Context of the bucket editor.
 */
public class Context extends ContextBase {

    /**
     * <code>Sender</code>
     */
    private Sender _sender = new Sender(this);

    public Context(Component comp, BaseObjectUndoableEvent event, boolean isEditing) {
        super(comp, event, isEditing);
    }

    public Sender getSender() {
        return _sender;
    }
}
