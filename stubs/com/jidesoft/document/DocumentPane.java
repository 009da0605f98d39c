/*
 * Stand-in for com.jidesoft.document.DocumentPane of the commercial JIDE Components (no registry
 * serves it). Plain Swing: all documents are tabs of one TdiGroup, which sits in the pane while at
 * least one document is open. Selecting a tab activates its document; a right click on a tab shows
 * Close, Close Others, Close All, Next and Previous, passed through the PopupMenuCustomizer.
 */
package com.jidesoft.document;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.jidesoft.swing.JideTabbedPane;

public class DocumentPane extends JPanel implements IDocumentPane {
    /** Changes the look of the tabbed group. */
    public interface TabbedPaneCustomizer {
        void customize(JideTabbedPane tabbedPane);
    }

    private Map<String, DocumentComponent> _documents = new LinkedHashMap<String, DocumentComponent>();
    private TdiGroup _group = new TdiGroup();
    private DocumentComponent _active;
    private PopupMenuCustomizer _popupMenuCustomizer;
    private boolean _groupsAllowed = true;

    public DocumentPane() {
        super(new BorderLayout());
        _group.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                activate(documentOf(_group.getSelectedComponent()));
            }
        });
        _group.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) { popup(e); }
            public void mouseReleased(MouseEvent e) { popup(e); }
        });
    }

    public void setTabbedPaneCustomizer(TabbedPaneCustomizer customizer) {
        customizer.customize(_group);
    }

    public void setPopupMenuCustomizer(PopupMenuCustomizer customizer) {
        _popupMenuCustomizer = customizer;
    }

    /**
     * The flag is only stored and nothing in this stub reads it, so it never lets the user split
     * documents into new groups, unlike JIDE, where allowing groups lets documents be moved into
     * further tab groups.
     */
    public void setGroupsAllowed(boolean b) { _groupsAllowed = b; }
    public boolean isGroupsAllowed() { return _groupsAllowed; }

    /**
     * There is always exactly one group here, and getDocumentGroupAt ignores its index and returns
     * that one TdiGroup; in JIDE the pane can hold several tab groups, so the count can be above
     * one and the index picks among them.
     */
    public int getDocumentGroupCount() { return 1; }
    public IDocumentGroup getDocumentGroupAt(int index) { return _group; }

    public void openDocument(DocumentComponent doc) {
        if (_documents.containsKey(doc.getName())) {
            setActiveDocument(doc.getName());
            return;
        }
        _documents.put(doc.getName(), doc);
        doc.setDocumentPane(this);
        if (_group.getParent() == null) {
            add(_group, BorderLayout.CENTER);
            revalidate();
        }
        _group.addTab(doc.getTitle(), doc.getIcon(), doc.getComponent(), doc.getTooltip());
        doc.fireDocumentComponentEvent(DocumentComponentEvent.DOCUMENT_COMPONENT_OPENED);
        setActiveDocument(doc.getName());
    }

    /** Closing listeners may refuse with setAllowClosing(false). */
    public void closeDocument(String name) {
        DocumentComponent doc = _documents.get(name);
        if (doc == null) return;
        doc.fireDocumentComponentEvent(DocumentComponentEvent.DOCUMENT_COMPONENT_CLOSING);
        if (!doc.allowClosing()) return;
        if (_active == doc) {
            _active = null;
            doc.fireDocumentComponentEvent(DocumentComponentEvent.DOCUMENT_COMPONENT_DEACTIVATED);
        }
        _documents.remove(name);
        _group.remove(doc.getComponent());
        if (_documents.isEmpty()) {
            remove(_group);
            revalidate();
            repaint();
        }
        doc.fireDocumentComponentEvent(DocumentComponentEvent.DOCUMENT_COMPONENT_CLOSED);
        doc.setDocumentPane(null);
        activate(documentOf(_group.getSelectedComponent()));
    }

    public void closeAll() {
        String[] names = getDocumentNames();
        for (int i = 0; i < names.length; i++) closeDocument(names[i]);
    }

    public DocumentComponent getDocument(String name) { return _documents.get(name); }

    public DocumentComponent getActiveDocument() { return _active; }

    public void setActiveDocument(String name) {
        DocumentComponent doc = _documents.get(name);
        if (doc == null) return;
        _group.setSelectedComponent(doc.getComponent());
        activate(doc);
    }

    private void activate(DocumentComponent doc) {
        if (doc == _active) return;
        DocumentComponent old = _active;
        _active = doc;
        if (old != null) old.fireDocumentComponentEvent(DocumentComponentEvent.DOCUMENT_COMPONENT_DEACTIVATED);
        if (doc != null) doc.fireDocumentComponentEvent(DocumentComponentEvent.DOCUMENT_COMPONENT_ACTIVATED);
    }

    /** Names in tab order. */
    public String[] getDocumentNames() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < _group.getTabCount(); i++) {
            String n = getNameOf(_group.getComponentAt(i));
            if (n != null) names.add(n);
        }
        return names.toArray(new String[names.size()]);
    }

    public int getDocumentCount() { return _documents.size(); }

    public String getDocumentNameAt(int index) { return getDocumentNames()[index]; }

    public int indexOfDocument(String name) {
        DocumentComponent doc = _documents.get(name);
        return doc == null ? -1 : _group.indexOfComponent(doc.getComponent());
    }

    public int groupIndexOfDocument(String name) {
        return _documents.containsKey(name) ? 0 : -1;
    }

    /** There is one group, so only the tab position changes. */
    public void moveDocument(String name, int groupIndex, int index) {
        DocumentComponent doc = _documents.get(name);
        if (doc == null) return;
        doc.fireDocumentComponentEvent(DocumentComponentEvent.DOCUMENT_COMPONENT_MOVING);
        boolean selected = _group.getSelectedComponent() == doc.getComponent();
        int old = _group.indexOfComponent(doc.getComponent());
        _group.remove(old);
        if (old < index) index--;
        index = Math.max(0, Math.min(index, _group.getTabCount()));
        _group.insertTab(doc.getTitle(), doc.getIcon(), doc.getComponent(), doc.getTooltip(), index);
        if (selected) _group.setSelectedComponent(doc.getComponent());
        doc.fireDocumentComponentEvent(DocumentComponentEvent.DOCUMENT_COMPONENT_MOVED);
    }

    public String getNameOf(Component c) {
        DocumentComponent doc = documentOf(c);
        return doc == null ? null : doc.getName();
    }

    private DocumentComponent documentOf(Component c) {
        if (c == null) return null;
        for (DocumentComponent doc : _documents.values()) {
            if (doc.getComponent() == c) return doc;
        }
        return null;
    }

    public void updateDocument(String name) {
        DocumentComponent doc = _documents.get(name);
        if (doc == null) return;
        int i = _group.indexOfComponent(doc.getComponent());
        if (i < 0) return;
        _group.setTitleAt(i, doc.getTitle());
        _group.setIconAt(i, doc.getIcon());
        _group.setToolTipTextAt(i, doc.getTooltip());
    }

    private void popup(MouseEvent e) {
        if (!e.isPopupTrigger()) return;
        int index = _group.indexAtLocation(e.getX(), e.getY());
        if (index < 0) return;
        final String name = getNameOf(_group.getComponentAt(index));
        ResourceBundle bundle = ResourceBundle.getBundle("com.jidesoft.document.document");
        JPopupMenu menu = new JPopupMenu();
        menu.add(new JMenuItem(new AbstractAction(bundle.getString("DocumentPane.close")) {
            public void actionPerformed(ActionEvent ev) { closeDocument(name); }
        }));
        menu.add(new JMenuItem(new AbstractAction(bundle.getString("DocumentPane.closeOthers")) {
            public void actionPerformed(ActionEvent ev) {
                String[] names = getDocumentNames();
                for (int i = 0; i < names.length; i++) if (!names[i].equals(name)) closeDocument(names[i]);
            }
        }));
        menu.add(new JMenuItem(new AbstractAction(bundle.getString("DocumentPane.closeAll")) {
            public void actionPerformed(ActionEvent ev) { closeAll(); }
        }));
        menu.addSeparator();
        menu.add(new JMenuItem(new AbstractAction(bundle.getString("DocumentPane.next")) {
            public void actionPerformed(ActionEvent ev) { selectBy(1); }
        }));
        menu.add(new JMenuItem(new AbstractAction(bundle.getString("DocumentPane.previous")) {
            public void actionPerformed(ActionEvent ev) { selectBy(-1); }
        }));
        if (_popupMenuCustomizer != null) {
            _popupMenuCustomizer.customizePopupMenu(menu, this, name, _group, true);
        }
        menu.show(_group, e.getX(), e.getY());
    }

    private void selectBy(int step) {
        int n = _group.getTabCount();
        if (n == 0) return;
        _group.setSelectedIndex((_group.getSelectedIndex() + step + n) % n);
    }
}
