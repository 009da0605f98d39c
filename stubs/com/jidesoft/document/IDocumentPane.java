/*
 * Stand-in for com.jidesoft.document.IDocumentPane of the commercial JIDE Components (no registry
 * serves it). A pane of named documents.
 */
package com.jidesoft.document;

import java.awt.Component;

public interface IDocumentPane {
    void openDocument(DocumentComponent document);
    void closeDocument(String name);
    void closeAll();
    DocumentComponent getDocument(String name);
    DocumentComponent getActiveDocument();
    void setActiveDocument(String name);
    String[] getDocumentNames();
    int getDocumentCount();
    String getDocumentNameAt(int index);
    String getNameOf(Component c);
    /** Shows the current title, icon and tooltip of the named document. */
    void updateDocument(String name);
}
