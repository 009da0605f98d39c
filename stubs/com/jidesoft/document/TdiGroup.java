/*
 * Stand-in for com.jidesoft.document.TdiGroup of the commercial JIDE Components (no registry serves
 * it). The tabbed group of a DocumentPane; it is a JideTabbedPane of jide-oss.
 */
package com.jidesoft.document;

import java.awt.Component;

import com.jidesoft.swing.JideTabbedPane;

public class TdiGroup extends JideTabbedPane implements IDocumentGroup {
    public int getDocumentCount() { return getTabCount(); }
    public Component getDocumentAt(int index) { return getComponentAt(index); }
    public int indexOfDocument(Component c) { return indexOfComponent(c); }
    public Component getSelectedDocument() { return getSelectedComponent(); }
}
