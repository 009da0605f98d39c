/*
 * Opens one non-modal monitor dialog per host of the current server root context, provided the
 * server is connected. A host-to-dialog map, consulted by both actionPerformed and isEnabled,
 * blocks a second dialog for the same host. While a dialog is open the action listens to that
 * server node. A disconnect hides the dialog, hiding disposes it, and disposal removes the map
 * entry and the listener and recalculates the enabled state.
 */
package com.pelvonia.asteria.flowbuilder2.menu.view;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeEvent;
import com.pelvonia.asteria.flowbuilder2.event.HomeNodeListener;
import com.pelvonia.asteria.flowbuilder2.menu.file.AbstractHomeNodeAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.server.TriggerControllerImpl;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.tm.MonitorDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

public class MonitorAction extends AbstractHomeNodeAction implements HomeNodeListener {

  /**
   * Maps a host value to its open MonitorDialog; an entry is added when a dialog opens and removed
   * in windowClosed.
   */
  private Map _map = new HashMap();

  public MonitorAction() {
    putValue(Action.NAME, UI.LABEL_MONITOR);
    putValue(Action.SMALL_ICON, IconConstants.getImageIcon("tm_monitor24.png"));
    setEnabled(false);
  }

  public void actionPerformed(ActionEvent e) {
    Application app = Application.getInstance();
    if (!(app.getCurrentRootContext() instanceof ServerHomeNode)) {
      return ;
    }

    final ServerHomeNode shn  = (ServerHomeNode) app.getCurrentRootContext();
    if (!shn.isConnected()) {
      return ;
    }

    // The lookup uses the host value, so two nodes reporting the same host share one dialog slot.
    if (_map.get(shn.getHost()) != null) {
      return ;
    }

    String title = UI.LABEL_MONITOR + "(" + shn.getHost() + ")";
    final MonitorDialog dlg = new MonitorDialog(app.getMainFrame(), title, false);

    // Registered before the dialog is shown so that a disconnect can hide it; removed again in
    // windowClosed.
    shn.addHomeNodeListener(this);
    _map.put(shn.getHost(), dlg);
    dlg.addWindowListener(new WindowAdapter() {
      public void windowClosed(WindowEvent e) {
        _map.remove(shn.getHost());
        shn.removeHomeNodeListener(MonitorAction.this);
        calcEnabled();
      }
      // A JDialog only hides on close by default, so disposing here makes windowClosed, where
      // cleanup runs, fire.
      public void windowClosing(WindowEvent e) {
        dlg.dispose();
      }
    });
    dlg.addComponentListener(new ComponentAdapter() {
      // Hiding from any source, including disconnected, turns into a dispose, so the windowClosed
      // cleanup follows.
      public void componentHidden(ComponentEvent e) {
        dlg.dispose();
      }
    });

    dlg.setController(new TriggerControllerImpl(shn));

    dlg.setLocationRelativeTo(app.getMainFrame());
    dlg.setVisible(true);

    // Recomputed so the action turns off now that this host has a dialog.
    calcEnabled();
  }


  /**
   * Enabled only for a connected server that has no monitor dialog open yet.
   */
  protected boolean isEnabled(RootContext rc) {
    if (!super.isEnabled(rc)) {
      return false;
    }

    boolean b = ((rc instanceof ServerHomeNode) && ((ServerHomeNode) rc).isConnected());
    if (b) {
      ServerHomeNode shn = (ServerHomeNode) rc;
      if (_map.get(shn.getHost()) != null) {
        b = false;
      }
    }

    return b;
  }

  public void connected(HomeNodeEvent e) {
  }

  public void disconnected(HomeNodeEvent e) {
    ServerHomeNode shn = (ServerHomeNode) e.getHomeNode();

    // Only hides the dialog; the component listener then disposes it and the window listener
    // clears the map entry.
    MonitorDialog dlg = (MonitorDialog) _map.get(shn.getHost());
    if (dlg != null) {
      dlg.setVisible(false);
    }
  }

  public void refreshed(HomeNodeEvent e) {
  }

}
