/*
 * Stand-in for com.jidesoft.document.DocumentComponentEvent of the commercial JIDE Components (no
 * registry serves it). Tells a listener what happened to a DocumentComponent.
 */
package com.jidesoft.document;

import java.util.EventObject;

public class DocumentComponentEvent extends EventObject {
    public static final int DOCUMENT_COMPONENT_OPENED = 5099;
    public static final int DOCUMENT_COMPONENT_CLOSING = 5100;
    public static final int DOCUMENT_COMPONENT_CLOSED = 5101;
    public static final int DOCUMENT_COMPONENT_MOVING = 5102;
    public static final int DOCUMENT_COMPONENT_MOVED = 5103;
    public static final int DOCUMENT_COMPONENT_ACTIVATED = 5104;
    public static final int DOCUMENT_COMPONENT_DEACTIVATED = 5105;

    private int _id;

    public DocumentComponentEvent(DocumentComponent source, int id) {
        super(source);
        _id = id;
    }

    public int getID() {
        return _id;
    }

    public DocumentComponent getDocumentComponent() {
        return (DocumentComponent)getSource();
    }
}
