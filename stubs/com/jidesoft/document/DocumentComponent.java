/*
 * Stand-in for com.jidesoft.document.DocumentComponent of the commercial JIDE Components (no
 * registry serves it). Wraps the component shown as one tab of a DocumentPane, with its unique
 * name, title, icon and tooltip, and tells listeners when it opens, closes or is activated.
 */
package com.jidesoft.document;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

public class DocumentComponent {
    private JComponent _component;
    private String _name;
    private String _title;
    private String _tooltip;
    private Icon _icon;
    private boolean _allowClosing = true;
    private IDocumentPane _documentPane;
    private EventListenerList _listeners = new EventListenerList();

    public DocumentComponent(JComponent component, String name) {
        this(component, name, name);
    }

    public DocumentComponent(JComponent component, String name, String title) {
        this(component, name, title, null);
    }

    public DocumentComponent(JComponent component, String name, String title, Icon icon) {
        _component = component;
        _name = name;
        _title = title;
        _icon = icon;
    }

    public JComponent getComponent() { return _component; }
    public String getName() { return _name; }

    public String getTitle() { return _title; }
    public void setTitle(String title) {
        _title = title;
        if (_documentPane != null) _documentPane.updateDocument(_name);
    }

    public Icon getIcon() { return _icon; }
    public void setIcon(Icon icon) {
        _icon = icon;
        if (_documentPane != null) _documentPane.updateDocument(_name);
    }

    public String getTooltip() { return _tooltip; }
    public void setTooltip(String tooltip) {
        _tooltip = tooltip;
        if (_documentPane != null) _documentPane.updateDocument(_name);
    }

    public boolean allowClosing() { return _allowClosing; }
    public void setAllowClosing(boolean b) { _allowClosing = b; }

    public IDocumentPane getDocumentPane() { return _documentPane; }
    void setDocumentPane(IDocumentPane pane) { _documentPane = pane; }

    public void addDocumentComponentListener(DocumentComponentListener l) {
        _listeners.add(DocumentComponentListener.class, l);
    }

    public void removeDocumentComponentListener(DocumentComponentListener l) {
        _listeners.remove(DocumentComponentListener.class, l);
    }

    void fireDocumentComponentEvent(int id) {
        DocumentComponentListener[] ls = _listeners.getListeners(DocumentComponentListener.class);
        DocumentComponentEvent e = new DocumentComponentEvent(this, id);
        for (int i = 0; i < ls.length; i++) {
            switch (id) {
            case DocumentComponentEvent.DOCUMENT_COMPONENT_OPENED: ls[i].documentComponentOpened(e); break;
            case DocumentComponentEvent.DOCUMENT_COMPONENT_CLOSING: ls[i].documentComponentClosing(e); break;
            case DocumentComponentEvent.DOCUMENT_COMPONENT_CLOSED: ls[i].documentComponentClosed(e); break;
            case DocumentComponentEvent.DOCUMENT_COMPONENT_MOVING: ls[i].documentComponentMoving(e); break;
            case DocumentComponentEvent.DOCUMENT_COMPONENT_MOVED: ls[i].documentComponentMoved(e); break;
            case DocumentComponentEvent.DOCUMENT_COMPONENT_ACTIVATED: ls[i].documentComponentActivated(e); break;
            case DocumentComponentEvent.DOCUMENT_COMPONENT_DEACTIVATED: ls[i].documentComponentDeactivated(e); break;
            default: break;
            }
        }
    }
}
