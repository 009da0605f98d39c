/*
 * Stand-in for com.jidesoft.action.DockableBarManager of the commercial JIDE Action Framework (no
 * registry serves it). Puts the first menu bar on the frame as its menu bar and the other bars,
 * ordered by their initial index, in the tool bar row.
 */
package com.jidesoft.action;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JFrame;

/**
 * Each add or remove rebuilds the layout. The first menu bar becomes the frame's menu bar, and all
 * other bars go in one top row. JIDE can also dock bars on other sides or float them; this stub
 * never does.
 */
public class DockableBarManager {
    private JFrame _frame;
    private Container _toolBarArea;
    private List<CommandBar> _bars = new ArrayList<CommandBar>();

    public DockableBarManager(JFrame frame, Container toolBarArea) {
        _frame = frame;
        _toolBarArea = toolBarArea;
    }

    public void addDockableBar(CommandBar bar) {
        _bars.add(bar);
        relayout();
    }

    public void removeDockableBar(String key) {
        CommandBar bar = getDockableBar(key);
        if (bar != null) {
            _bars.remove(bar);
            relayout();
        }
    }

    public void removeAllDockableBars() {
        _bars.clear();
        relayout();
    }

    public CommandBar getDockableBar(String key) {
        for (CommandBar bar : _bars) {
            if (bar.getKey().equals(key)) return bar;
        }
        return null;
    }

    public List<String> getAllDockableBarNames() {
        List<String> ret = new ArrayList<String>();
        for (CommandBar bar : _bars) ret.add(bar.getKey());
        return ret;
    }

    private void relayout() {
        _frame.setJMenuBar(null);
        _toolBarArea.removeAll();
        List<CommandBar> tools = new ArrayList<CommandBar>();
        for (CommandBar bar : _bars) {
            if (bar.isMenuBar() && _frame.getJMenuBar() == null) {
                _frame.setJMenuBar(bar);
            } else {
                tools.add(bar);
            }
        }
        Collections.sort(tools, new Comparator<CommandBar>() {
            public int compare(CommandBar a, CommandBar b) {
                if (a.getInitIndex() != b.getInitIndex()) return a.getInitIndex() - b.getInitIndex();
                return a.getInitSubindex() - b.getInitSubindex();
            }
        });
        for (CommandBar bar : tools) _toolBarArea.add(bar);
        _toolBarArea.revalidate();
        _toolBarArea.repaint();
    }
}
