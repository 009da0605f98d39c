/*
 * Stand-in for com.jidesoft.document.DocumentComponentAdapter of the commercial JIDE Components (no
 * registry serves it). Ignores every event; subclasses pick the ones they need.
 */
package com.jidesoft.document;

public class DocumentComponentAdapter implements DocumentComponentListener {
    public void documentComponentOpened(DocumentComponentEvent e) { }
    public void documentComponentClosing(DocumentComponentEvent e) { }
    public void documentComponentClosed(DocumentComponentEvent e) { }
    public void documentComponentMoving(DocumentComponentEvent e) { }
    public void documentComponentMoved(DocumentComponentEvent e) { }
    public void documentComponentActivated(DocumentComponentEvent e) { }
    public void documentComponentDeactivated(DocumentComponentEvent e) { }
}
