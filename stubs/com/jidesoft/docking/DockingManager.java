/*
 * Stand-in for com.jidesoft.docking.DockingManager of the commercial JIDE Docking Framework (no
 * registry serves it). Plain Swing: docked frames sit in tabs at the north, south, east or west of
 * the workspace, separated by split panes; floating frames live in their own dialogs. The layout
 * (state, side, order and floating bounds of each frame) is saved as properties text.
 */
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.swing.LayoutPersistence;

/**
 * Keeps each frame's state and side in maps keyed by frame key, and rebuilds the whole container
 * on every state change. relayout detaches all frames and disposes the dialogs of frames no longer
 * floating. It then nests the docked sides around the workspace in split panes and opens a dialog
 * for each newly floating frame. A side with several frames becomes a tabbed pane ordered by init
 * index, or nested splits when tab docking is off. The layout is saved as properties text holding
 * the window bounds plus each key's state, side and bounds; loading it fills the maps and bounds
 * before a single relayout.
 */
public class DockingManager implements LayoutPersistence {
    private Container _container;
    private Workspace _workspace = new Workspace();
    private Map<String, DockableFrame> _frames = new LinkedHashMap<String, DockableFrame>();
    private Map<String, Integer> _states = new HashMap<String, Integer>();
    private Map<String, Integer> _sides = new HashMap<String, Integer>();
    private Map<String, JDialog> _floating = new HashMap<String, JDialog>();
    private boolean _heavyweight;
    private boolean _tabDockAllowed = true;
    private boolean _easyTabDock;
    private boolean _useFrameState = true;
    private boolean _useFrameBounds = true;
    private Rectangle _initBounds;

    /** container is where the docked frames and the workspace are laid out. */
    public DockingManager(Container container) {
        _container = container;
        _container.setLayout(new BorderLayout());
    }

    public Workspace getWorkspace() { return _workspace; }

    public void setHeavyweightComponentEnabled(boolean b) { _heavyweight = b; }
    public boolean isHeavyweightComponentEnabled() { return _heavyweight; }
    public void setTabDockAllowed(boolean b) { _tabDockAllowed = b; }
    public boolean isTabDockAllowed() { return _tabDockAllowed; }
    public void setEasyTabDock(boolean b) { _easyTabDock = b; }
    public boolean isEasyTabDock() { return _easyTabDock; }
    /** When false, restoring raw layout data leaves the frames' states as they are. */
    public void setUseFrameState(boolean b) { _useFrameState = b; }
    /** When false, restoring raw layout data leaves the floating frames' bounds as they are. */
    public void setUseFrameBounds(boolean b) { _useFrameBounds = b; }

    /** Bounds the window holding the docking area takes when no saved layout is loaded. */
    public void setInitBounds(Rectangle r) { _initBounds = r; }

    public void addFrame(DockableFrame f) {
        _frames.put(f.getKey(), f);
        f.setDockingManager(this);
        _states.put(f.getKey(), Integer.valueOf(f.getContext().getInitMode()));
        _sides.put(f.getKey(), Integer.valueOf(f.getContext().getInitSide()));
    }

    public DockableFrame getFrame(String key) { return _frames.get(key); }

    public List<String> getAllFrameNames() { return new ArrayList<String>(_frames.keySet()); }

    int getState(DockableFrame f) {
        Integer s = _states.get(f.getKey());
        return s == null ? DockContext.STATE_HIDDEN : s.intValue();
    }

    public void showFrame(String key) { showFrame(key, true); }

    /** Shows a hidden frame where it was last docked; active also selects its tab. */
    public void showFrame(String key, boolean active) {
        DockableFrame f = getFrame(key);
        if (f == null) return;
        if (getState(f) == DockContext.STATE_HIDDEN) {
            setState(f, DockContext.STATE_FRAMEDOCKED);
            f.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_SHOWN);
        }
        if (active) activateFrame(key);
    }

    public void hideFrame(String key) {
        DockableFrame f = getFrame(key);
        if (f == null || getState(f) == DockContext.STATE_HIDDEN) return;
        setState(f, DockContext.STATE_HIDDEN);
        f.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_HIDDEN);
    }

    public void activateFrame(String key) {
        DockableFrame f = getFrame(key);
        if (f == null) return;
        if (getState(f) == DockContext.STATE_HIDDEN) {
            showFrame(key, false);
        }
        Container p = f.getParent();
        if (p instanceof JTabbedPane) {
            ((JTabbedPane)p).setSelectedComponent(f);
        }
        JDialog d = _floating.get(key);
        if (d != null) d.toFront();
        f.requestFocusInWindow();
        f.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_ACTIVATED);
    }

    /** Switches a frame between docked and floating. */
    public void toggleState(DockableFrame f, boolean single) {
        if (getState(f) == DockContext.STATE_FLOATING) {
            setState(f, DockContext.STATE_FRAMEDOCKED);
            f.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_DOCKED);
        } else if (f.isFloatable()) {
            setState(f, DockContext.STATE_FLOATING);
            f.fireFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_FLOATING);
        }
    }

    /** There is no auto-hide here; the frame is hidden or shown instead. */
    public void toggleAutohideState(String key) {
        DockableFrame f = getFrame(key);
        if (f == null) return;
        if (f.isHidden()) showFrame(key, true); else hideFrame(key);
    }

    private void setState(DockableFrame f, int state) {
        _states.put(f.getKey(), Integer.valueOf(state));
        relayout();
    }

    // ------------------------------------------------------------------ layout

    private void relayout() {
        for (DockableFrame f : _frames.values()) {
            Container p = f.getParent();
            if (p != null) p.remove(f);
        }
        List<String> floatingKeys = new ArrayList<String>(_floating.keySet());
        for (String key : floatingKeys) {
            DockableFrame f = _frames.get(key);
            if (f == null || getState(f) != DockContext.STATE_FLOATING) {
                JDialog d = _floating.remove(key);
                if (f != null) f.setUndockedBounds(d.getBounds());
                d.dispose();
            }
        }

        Component center = _workspace;
        Component north = sideComponent(DockContext.DOCK_SIDE_NORTH);
        Component south = sideComponent(DockContext.DOCK_SIDE_SOUTH);
        Component east = sideComponent(DockContext.DOCK_SIDE_EAST);
        Component west = sideComponent(DockContext.DOCK_SIDE_WEST);
        if (north != null) center = split(JSplitPane.VERTICAL_SPLIT, north, center, 0.2);
        if (south != null) center = split(JSplitPane.VERTICAL_SPLIT, center, south, 0.75);
        if (west != null) center = split(JSplitPane.HORIZONTAL_SPLIT, west, center, 0.2);
        if (east != null) center = split(JSplitPane.HORIZONTAL_SPLIT, center, east, 0.75);

        _container.removeAll();
        _container.add(center, BorderLayout.CENTER);
        _container.revalidate();
        _container.repaint();

        for (DockableFrame f : _frames.values()) {
            if (getState(f) == DockContext.STATE_FLOATING && !_floating.containsKey(f.getKey())) {
                Window owner = SwingUtilities.getWindowAncestor(_container);
                JDialog d = new JDialog(owner, f.getTitle());
                d.getContentPane().add(f, BorderLayout.CENTER);
                if (f.getUndockedBounds() != null) d.setBounds(f.getUndockedBounds());
                else d.pack();
                _floating.put(f.getKey(), d);
                d.setVisible(true);
            }
        }
    }

    private Component split(int orientation, Component a, Component b, double weight) {
        JSplitPane sp = new JSplitPane(orientation, a, b);
        sp.setResizeWeight(weight);
        sp.setOneTouchExpandable(true);
        return sp;
    }

    private Component sideComponent(int side) {
        List<DockableFrame> list = new ArrayList<DockableFrame>();
        for (DockableFrame f : _frames.values()) {
            Integer s = _sides.get(f.getKey());
            if (getState(f) == DockContext.STATE_FRAMEDOCKED && s != null && s.intValue() == side) {
                list.add(f);
            }
        }
        if (list.isEmpty()) return null;
        Collections.sort(list, new Comparator<DockableFrame>() {
            public int compare(DockableFrame a, DockableFrame b) {
                return a.getContext().getInitIndex() - b.getContext().getInitIndex();
            }
        });
        if (list.size() == 1 || !_tabDockAllowed) {
            if (list.size() == 1) return list.get(0);
            JSplitPane sp = null;
            Component c = list.get(0);
            int orientation = (side == DockContext.DOCK_SIDE_NORTH || side == DockContext.DOCK_SIDE_SOUTH)
                    ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT;
            for (int i = 1; i < list.size(); i++) {
                sp = new JSplitPane(orientation, c, list.get(i));
                c = sp;
            }
            return c;
        }
        JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        for (DockableFrame f : list) {
            tabs.addTab(f.getTabTitle(), f.getFrameIcon(), f);
        }
        return tabs;
    }

    // ------------------------------------------------------------------ persistence

    public void loadLayoutData() {
        Window w = SwingUtilities.getWindowAncestor(_container);
        if (_initBounds != null && w != null) w.setBounds(_initBounds);
        // without initial bounds the window takes the screen's usable area
        else if (w != null && w.getWidth() <= 1) w.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
        relayout();
    }

    public byte[] getLayoutRawData() {
        Properties p = new Properties();
        Window w = SwingUtilities.getWindowAncestor(_container);
        if (w != null && _useFrameBounds) {
            Rectangle r = w.getBounds();
            p.setProperty("frame.bounds", r.x + "," + r.y + "," + r.width + "," + r.height);
        }
        for (DockableFrame f : _frames.values()) {
            String key = f.getKey();
            p.setProperty(key + ".state", Integer.toString(getState(f)));
            p.setProperty(key + ".side", _sides.get(key).toString());
            JDialog d = _floating.get(key);
            Rectangle r = d != null ? d.getBounds() : f.getUndockedBounds();
            if (r != null) {
                p.setProperty(key + ".bounds", r.x + "," + r.y + "," + r.width + "," + r.height);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            p.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public void setLayoutRawData(byte[] data) {
        Properties p = new Properties();
        try {
            p.load(new ByteArrayInputStream(data));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Window w = SwingUtilities.getWindowAncestor(_container);
        Rectangle wb = toRectangle(p.getProperty("frame.bounds"));
        if (w != null && wb != null && _useFrameBounds) {
            w.setBounds(wb);
        } else if (w != null && _initBounds != null && w.getWidth() <= 1) {
            w.setBounds(_initBounds);
        }
        for (DockableFrame f : _frames.values()) {
            String key = f.getKey();
            String state = p.getProperty(key + ".state");
            String side = p.getProperty(key + ".side");
            String bounds = p.getProperty(key + ".bounds");
            try {
                if (state != null && _useFrameState) _states.put(key, Integer.valueOf(state));
                if (side != null) _sides.put(key, Integer.valueOf(side));
                Rectangle r = toRectangle(bounds);
                if (r != null && _useFrameBounds) {
                    f.setUndockedBounds(r);
                }
            } catch (RuntimeException e) {
                // a damaged entry keeps the frame's current setting
            }
        }
        relayout();
    }

    /** "x,y,width,height" as written by getLayoutRawData; null for null or a damaged value. */
    private static Rectangle toRectangle(String bounds) {
        if (bounds == null) return null;
        try {
            String[] b = bounds.split(",");
            return new Rectangle(Integer.parseInt(b[0]), Integer.parseInt(b[1]),
                    Integer.parseInt(b[2]), Integer.parseInt(b[3]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void loadLayoutFrom(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n = in.read(b); n != -1; n = in.read(b)) buf.write(b, 0, n);
        setLayoutRawData(buf.toByteArray());
    }

    public void saveLayoutTo(OutputStream out) throws IOException {
        out.write(getLayoutRawData());
        out.flush();
    }

    /** A missing or unreadable file leaves the initial arrangement. */
    public void loadLayoutDataFromFile(String filename) {
        File f = new File(filename);
        if (!f.exists()) {
            loadLayoutData();
            return;
        }
        try {
            InputStream in = new FileInputStream(f);
            try {
                loadLayoutFrom(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            loadLayoutData();
        }
    }

    public void saveLayoutDataToFile(String filename) {
        File f = new File(filename);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(f);
            try {
                saveLayoutTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
