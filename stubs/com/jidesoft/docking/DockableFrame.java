/*
 * Stand-in for com.jidesoft.docking.DockableFrame of the commercial JIDE Docking Framework (no
 * registry serves it). A titled panel, known by its key, that a DockingManager shows docked at one
 * side of the window, floating in a dialog, or not at all.
 */
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

/**
 * Lays out a title label above a replaceable content pane and keeps the frame's titles, icon and
 * permission flags. Its docking state is read from its DockingManager, so a frame never added to
 * one counts as hidden. fireFrameEvent sends each event id to the matching listener method.
 */
public class DockableFrame extends JPanel {
    private String _key;
    private String _title;
    private String _tabTitle;
    private String _sideTitle;
    private Icon _frameIcon;
    private Container _contentPane;
    private JLabel _titleBar = new JLabel();
    private boolean _showTitleBar = true;
    private boolean _dockable = true;
    private boolean _hidable = true;
    private boolean _maximizable = true;
    private boolean _floatable = true;
    private Rectangle _undockedBounds;
    private DockContext _context = new DockContext(this);
    private DockingManager _dockingManager;
    private EventListenerList _listeners = new EventListenerList();

    public DockableFrame(String key) {
        super(new BorderLayout());
        _key = key;
        _title = key;
        add(_titleBar, BorderLayout.NORTH);
        setContentPane(new JPanel(new BorderLayout()));
    }

    public String getKey() { return _key; }

    public String getTitle() { return _title; }
    public void setTitle(String title) { _title = title; _titleBar.setText(title); }
    public String getTabTitle() { return _tabTitle != null ? _tabTitle : _title; }
    public void setTabTitle(String title) { _tabTitle = title; }
    public String getSideTitle() { return _sideTitle != null ? _sideTitle : _title; }
    public void setSideTitle(String title) { _sideTitle = title; }
    public Icon getFrameIcon() { return _frameIcon; }
    public void setFrameIcon(Icon icon) { _frameIcon = icon; _titleBar.setIcon(icon); }

    public Container getContentPane() { return _contentPane; }
    public void setContentPane(Container c) {
        if (_contentPane != null) remove(_contentPane);
        _contentPane = c;
        add(c, BorderLayout.CENTER);
        revalidate();
    }

    public boolean isShowTitleBar() { return _showTitleBar; }
    public void setShowTitleBar(boolean b) { _showTitleBar = b; _titleBar.setVisible(b); }
    public boolean isDockable() { return _dockable; }
    public void setDockable(boolean b) { _dockable = b; }
    public boolean isHidable() { return _hidable; }
    /** A frame that may not be hidden vetoes every attempt to hide it. */
    public boolean shouldVetoHiding() { return !_hidable; }
    public void setHidable(boolean b) { _hidable = b; }
    public boolean isMaximizable() { return _maximizable; }
    public void setMaximizable(boolean b) { _maximizable = b; }
    public boolean isFloatable() { return _floatable; }
    public void setFloatable(boolean b) { _floatable = b; }
    public Rectangle getUndockedBounds() { return _undockedBounds; }
    public void setUndockedBounds(Rectangle r) { _undockedBounds = r; }

    public DockContext getContext() { return _context; }
    public void setInitMode(int mode) { _context.setInitMode(mode); }
    public void setInitSide(int side) { _context.setInitSide(side); }

    public DockingManager getDockingManager() { return _dockingManager; }
    void setDockingManager(DockingManager dm) { _dockingManager = dm; }

    public boolean isHidden() { return _dockingManager == null || _dockingManager.getState(this) == DockContext.STATE_HIDDEN; }
    public boolean isFloated() { return _dockingManager != null && _dockingManager.getState(this) == DockContext.STATE_FLOATING; }
    public boolean isDocked() { return _dockingManager != null && _dockingManager.getState(this) == DockContext.STATE_FRAMEDOCKED; }
    /**
     * Always false in this stub, which has no auto-hide state, unlike JIDE, where a frame shown in
     * auto-hide mode reports true.
     */
    public boolean isAutohide() { return false; }
    public int getCurrentDockSide() { return _context.getInitSide(); }

    public void addDockableFrameListener(DockableFrameListener l) { _listeners.add(DockableFrameListener.class, l); }
    public void removeDockableFrameListener(DockableFrameListener l) { _listeners.remove(DockableFrameListener.class, l); }

    void fireFrameEvent(int id) {
        DockableFrameListener[] ls = _listeners.getListeners(DockableFrameListener.class);
        if (ls.length == 0) return;
        DockableFrameEvent e = new DockableFrameEvent(this, id);
        for (int i = 0; i < ls.length; i++) {
            switch (id) {
            case DockableFrameEvent.DOCKABLE_FRAME_SHOWN: ls[i].dockableFrameShown(e); break;
            case DockableFrameEvent.DOCKABLE_FRAME_HIDDEN: ls[i].dockableFrameHidden(e); break;
            case DockableFrameEvent.DOCKABLE_FRAME_DOCKED: ls[i].dockableFrameDocked(e); break;
            case DockableFrameEvent.DOCKABLE_FRAME_FLOATING: ls[i].dockableFrameFloating(e); break;
            case DockableFrameEvent.DOCKABLE_FRAME_ACTIVATED: ls[i].dockableFrameActivated(e); break;
            case DockableFrameEvent.DOCKABLE_FRAME_DEACTIVATED: ls[i].dockableFrameDeactivated(e); break;
            default: break;
            }
        }
    }
}
