/*
 * Opens the designer manual in a browser. A connected server node is tried first using the
 * external document settings. If that yields no URL, the local settings are used with no server,
 * and nothing opens when both fail. getDocumentURL picks the server, internet or local file form
 * and the language segment, and the three builders assemble the URL.
 */
package com.pelvonia.asteria.flowbuilder2.menu.help;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.gui.foundation.ApplicationLocaleController;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.gui.util.SoftwareInfo;
import com.pelvonia.gui.util.Browser;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

import javax.swing.AbstractAction;

/**
 * マニュアルを表示するアクション
 */
public class ShowHelpAction
	extends AbstractAction
{

	public void actionPerformed(ActionEvent e)
	{
		Context rc = Application.getInstance().getCurrentRootContext();
		boolean bServer = false;
		ApplicationLocaleController ctl = ApplicationLocaleController.getController();
		Locale locale = ctl.getLocale();
		// The designer's location code is the default language segment, which the document
		// settings may replace or drop.
		String langPath = ctl.getLocationEntry().getCode();
		URL url = null;
		if (rc instanceof ServerHomeNode) {
			ServerHomeNode shn = (ServerHomeNode) rc;
			if (shn.isConnected()) {
				try {
					url = getDocumentURL(true, shn, locale, langPath);
				} catch (MalformedURLException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (url == null) {
			try {
				// With a null server node, a location type of 2 falls through to the local file
				// branch.
				url = getDocumentURL(false, null, locale, langPath);
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
		}
		if (url != null) {
			Browser.getInstance().run(url);
		}
	}

	protected URL getDocumentURL(boolean external, ServerHomeNode shn, Locale locale, String langPath) throws MalformedURLException
	{
		int type = external
				 ? SoftwareInfo.getExternalDocumentLocation(locale)
				 : SoftwareInfo.getLocalDocumentLocation(locale);
		String value = external
					 ? SoftwareInfo.getExternalDocumentLanguage(locale)
					 : SoftwareInfo.getLocalDocumentLanguage(locale);
		// "lang-disabled" drops the language segment, "lang-designer" keeps the designer's code,
		// and any other value is used as the segment itself.
		if ("lang-disabled".equals(value)) { //$NON-NLS-1$
			langPath = null;
		}
		else if (!"lang-designer".equals(value)) { //$NON-NLS-1$
			langPath = value;
		}
		// 2: server, 3: internet, otherwise local docs
		if (type == 2 && shn != null) {
			return getServerURL(shn, langPath);
		}
		else if (type == 3) {
			return getInternetURL(
				external
					? SoftwareInfo.getExternalDocumentURL(locale)
					: SoftwareInfo.getLocalDocumentURL(locale), langPath);
		}
		else {
			File f = getLocalFile();
			// A missing local file gives null, which the caller treats as no document.
			return f.exists() ? f.toURI().toURL() : null;
		}
	}

	protected URL getInternetURL(String urlbase, String langPath) throws MalformedURLException
	{
		StringBuilder url = new StringBuilder(urlbase.length() + 38);
		url.append(urlbase);
		if (langPath != null)
		{
			// The base must end with a separator, since nothing is inserted between it and the
			// language. A base B with "en" gives B + "en/flow/designer/index.html".
			url.append(langPath).append('/');
		}
		url.append("flow/designer/index.html"); //$NON-NLS-1$
		return new URL(url.toString());
	}

	protected URL getServerURL(ServerHomeNode shn, String langPath) throws MalformedURLException
	{
		StringBuilder buf = new StringBuilder("/help/"); //$NON-NLS-1$
		// A null langPath leaves the segment out.
		if (langPath != null) {
			buf.append(langPath).append('/');
		}
		buf.append("flow/designer/index.html"); //$NON-NLS-1$
		// For language "en" the path is "/help/en/flow/designer/index.html", which the server node
		// turns into a full URI.
		URI uri = shn.getServerURI(buf.toString());
		return uri.toURL();
	}

	protected File getLocalFile()
	{
		return new File(ClientPathManager.getDocsDir(), "/flow/designer/index.html"); //$NON-NLS-1$
	}

}
