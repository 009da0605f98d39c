/*
 * Swing action that moves a tabbed pane's selection one tab forward or back, wrapping at either
 * end. Without a fixed pane it climbs from the event source to the nearest enclosing JTabbedPane
 * holding more than one tab.
 */
package com.pelvonia.asteria.flowbuilder2.util;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class TabChangeAction extends AbstractAction {
  private JTabbedPane _tab;
  private boolean _bForward;

  public TabChangeAction(boolean bForward) {
    this(null, bForward);
  }

  public TabChangeAction(JTabbedPane tab, boolean bForward) {
    _tab = tab;
    _bForward = bForward;
  }

  public void actionPerformed(ActionEvent e) {
    JTabbedPane tab = getTargetTab(e);
    if (tab == null) return;
    int idx = tab.getSelectedIndex();
    if (_bForward) {
      idx++;
      if (idx >= tab.getTabCount()) {
        idx = 0;
      }
    } else {
      // Going back from index 0 wraps to the last tab, e.g. index 3 with four tabs.
      if (--idx < 0) {
        idx = tab.getTabCount() - 1;
      }
    }
    tab.setSelectedIndex(idx);
  }

  private JTabbedPane getTargetTab(ActionEvent e) {
    if (_tab != null) return _tab;

    Object o = e.getSource();
    if (! (o instanceof Component)) return null;
    JTabbedPane tab;
    // A single-tab pane is skipped by continuing the search from that pane's own ancestors.
    for (Component c = (Component)o; c != null; c = tab) {
      tab = (JTabbedPane)SwingUtilities.getAncestorOfClass(JTabbedPane.class, c);
      if (tab == null) return null;
      if (tab.getTabCount() > 1) return tab;
    }
    return null;
  }
}
