/*
 * Help action for one reference file. Its enabled state is fixed at construction from the current
 * server connection, the file's existence and two document-location types read once from the
 * application locale. It builds help URLs from either a given base or the connected server's host
 * and port, and it supplies a local file that falls back to a "_jp.html" sibling.
 */
package com.pelvonia.asteria.flowbuilder2.menu.view;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.menu.help.ShowHelpAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.gui.foundation.ApplicationLocaleController;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.util.SoftwareInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.swing.Action;

public class ShowReferenceAction extends ShowHelpAction {
  private static final int EXTERNAL_DOC_TYPE;
  private static final int LOCAL_DOC_TYPE;

  static {
    ApplicationLocaleController ctl = ApplicationLocaleController.getController();
    Locale locale = ctl.getLocale();
    EXTERNAL_DOC_TYPE = SoftwareInfo.getExternalDocumentLocation(locale);
    LOCAL_DOC_TYPE = SoftwareInfo.getLocalDocumentLocation(locale);
  }

  private File _file;

  public ShowReferenceAction(File file) {
    _file = file;

    char c = 'H';
    putValue(Action.NAME, UI.POPUPMENU_HELP + "(" + c + ")");
    // The mnemonic is the character code of 'H' boxed as an Integer.
    putValue(Action.MNEMONIC_KEY, new Integer(c));

    boolean enabled = false;
    Context rc = Application.getInstance().getCurrentRootContext();
    // A connected server is checked first: when the external type is 1 the file must exist, and
    // any other type enables the action directly.
    if (rc instanceof ServerHomeNode) {
      ServerHomeNode shn = (ServerHomeNode) rc;
      if (shn.isConnected()) {
        if (EXTERNAL_DOC_TYPE != 1) {
          enabled = true;
        } else {
          enabled = file.exists();
        }
      }
    }

    // Otherwise the local type applies the same rule, so either path can enable the action.
    if (!enabled) {
      if (LOCAL_DOC_TYPE != 1) {
        enabled = true;
      } else {
        enabled = file.exists();
      }
    }

    setEnabled(enabled);
  }

  protected URL getInternetURL(String urlbase, String langPath) throws MalformedURLException {
    return getHelpURL(urlbase, langPath);
  }

  protected URL getServerURL(ServerHomeNode shn, String langPath) throws MalformedURLException {
    ServerInfo si = shn.getServerInfo();
    String path = "http://" + si.getHost() + ":" + si.getPort() + "/help/";
    return getHelpURL(path, langPath);
  }

  protected File getLocalFile() {
    File local = _file;
    // Fall back to the "_jp.html" variant when the file does not exist
    if (!local.exists()) {
      String name = local.getName();
      // E.g. guide.html becomes guide_jp.html in the same directory; names already ending in
      // _jp.html, or not ending in .html, are returned unchanged.
      if (name.endsWith(".html") && !name.endsWith("_jp.html")) {
        local = new File(local.getParent(), name.substring(0, name.lastIndexOf('.')) + "_jp.html");
      }
    }
    return local;
  }

  private URL getHelpURL(String path, String langPath) throws MalformedURLException {
    StringBuilder buf = new StringBuilder(path.length() + 32);

    buf.append(path);
    if (langPath != null) {
      buf.append(langPath).append('/');
    }

    buf.append("flow/designer/index_")
        .append(_file.getParentFile().getName())
        .append(".html#")
        .append(_file.getName());

    return new URL(buf.toString());
  }


}
