/*
 * Stand-in for com.jidesoft.document.IDocumentGroup of the commercial JIDE Components (no registry
 * serves it). One group of documents shown together, in tab order.
 */
package com.jidesoft.document;

import java.awt.Component;

public interface IDocumentGroup {
    int getDocumentCount();
    Component getDocumentAt(int index);
    int indexOfDocument(Component c);
    Component getSelectedDocument();
}
