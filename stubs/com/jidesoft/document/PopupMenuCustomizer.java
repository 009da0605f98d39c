/*
 * Stand-in for com.jidesoft.document.PopupMenuCustomizer of the commercial JIDE Components (no
 * registry serves it). Changes the popup menu of a document tab before it is shown.
 */
package com.jidesoft.document;

import javax.swing.JPopupMenu;

public interface PopupMenuCustomizer {
    void customizePopupMenu(JPopupMenu menu, IDocumentPane pane, String dragComponentName,
            IDocumentGroup dropGroup, boolean onTab);
}
