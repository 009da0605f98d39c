/*
 * Menu action, enabled whenever the current root context is a server node whether connected or
 * not. It asks LoginUtil for a URL built from that server's info and opens it in a browser; when
 * no URL comes back it does nothing.
 */
package com.pelvonia.asteria.flowbuilder2.menu.view;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.menu.file.AbstractHomeNodeAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.gui.login.LoginUtil;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.Action;

public class OpenFSMCAction extends AbstractHomeNodeAction {

  public OpenFSMCAction() {
    putValue(Action.NAME, UI.POPUPMENU_OPEN_FSMC);
  }

  protected boolean isEnabled(RootContext rc) {
    return rc instanceof ServerHomeNode;
  }

  public void actionPerformed(ActionEvent e) {
    com.pelvonia.asteria.flowbuilder2.context.Context rc = Application.getInstance().getCurrentRootContext();
    URL url = null;
    // Checked again at invocation because the root context may have changed since the enabled
    // state was computed.
    if (rc instanceof ServerHomeNode) {
      ServerHomeNode shn = (ServerHomeNode) rc;
      url = LoginUtil.getFSMCURL(shn.getServerInfo());
    }

    if (url != null) {
      com.pelvonia.gui.util.Browser.getInstance().run(url);
    }
  }

}
