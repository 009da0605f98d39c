/*
 * Stand-in for com.jidesoft.document.DocumentComponentListener of the commercial JIDE Components
 * (no registry serves it).
 */
package com.jidesoft.document;

import java.util.EventListener;

public interface DocumentComponentListener extends EventListener {
    void documentComponentOpened(DocumentComponentEvent e);
    void documentComponentClosing(DocumentComponentEvent e);
    void documentComponentClosed(DocumentComponentEvent e);
    void documentComponentMoving(DocumentComponentEvent e);
    void documentComponentMoved(DocumentComponentEvent e);
    void documentComponentActivated(DocumentComponentEvent e);
    void documentComponentDeactivated(DocumentComponentEvent e);
}
