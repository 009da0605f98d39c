/*
 * Help action that builds a help page URL for the given HTML file, from a server or internet base
 * through getHelpURL, or resolves it as a local file with a _jp.html fallback. Its enabled state
 * is fixed in the constructor from the current root context and from two locale-dependent document
 * location types read once when the class loads.
 */
package com.pelvonia.asteria.flowbuilder2.menu.view;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.menu.help.ShowHelpAction;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.gui.foundation.ApplicationLocaleController;
import com.pelvonia.asteria.gui.util.SoftwareInfo;

import java.awt.event.KeyEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

/**
 * ユーザガイドを表示するためのアクションです。<p>
 *
 */
public class ShowReferenceAction extends ShowHelpAction {
	
	// Static definitions =====================================================
	private final static int EXTERNAL_DOC_TYPE;
	private final static int LOCAL_DOC_TYPE;  
		
	static {
		// Both types are final statics computed once from the application locale, so a later
		// locale change does not alter them.
		ApplicationLocaleController ctl = ApplicationLocaleController.getController();
		Locale locale = ctl.getLocale();
		EXTERNAL_DOC_TYPE = SoftwareInfo.getExternalDocumentLocation(locale);
		LOCAL_DOC_TYPE    = SoftwareInfo.getLocalDocumentLocation(locale);
	}

	// Instance fields ========================================================
	private File _file;
	
	// Constructor ============================================================
	/**
	 * コンストラクタです。<p>
	 * 
	 * @param  file  HTMLファイルです。
	 */
	public ShowReferenceAction(File file) {
		_file = file;
		
		// 設定
		int n = KeyEvent.VK_H;
		// VK_H is the character code of 'H', so the label ends with (H), matching the mnemonic.
		putValue(NAME, UI.POPUPMENU_HELP + "(" + (char)n + ")");
		putValue(MNEMONIC_KEY, new Integer(n));
		
		// 当面のウィンドウ状態から有効/無効か判断
		boolean enabled = false;
		Context rc = Application.getInstance().getCurrentRootContext();
		if (rc instanceof ServerHomeNode) {
			ServerHomeNode shn = (ServerHomeNode)rc;
			if (shn.isConnected()) {
				// A type of 1 makes availability depend on the file existing; any other value
				// enables the action outright.
				if (EXTERNAL_DOC_TYPE != 1)
					enabled = true;
				else
					enabled = file.exists();
			}
		}
		// Falls back to the local document type when no connected server enabled the action.
		if (! enabled) {
			if (LOCAL_DOC_TYPE != 1)
				enabled = true;
			else
				enabled = file.exists();
		}
		
		this.setEnabled(enabled);
	}

	// Overrides ShowHelpAction ===============================================
	protected URL getInternetURL(String urlbase, String langPath) 
		throws MalformedURLException
	{
        return getHelpURL(urlbase, langPath);
	}
	
	protected URL getServerURL(ServerHomeNode shn, String langPath) 
		throws MalformedURLException
    {
		URI uri = shn.getServerURI("/help/");
    	return getHelpURL(uri.toString(), langPath);
    }
	
	protected File getLocalFile() {
		File local = _file;
		if (! local.exists()) {
			String name = local.getName();
			// A missing guide.html becomes guide_jp.html in the same directory; names ending in
			// _jp.html or not in .html come back unchanged, even if missing.
			if (name.endsWith(".html") && ! name.endsWith("_jp.html"))
				local = new File(local.getParent(), name.substring(0, name.lastIndexOf('.')) + "_jp.html");
		}
		return local;
	}
	
	// Private methods ========================================================
	private URL getHelpURL(String path, String langPath) throws MalformedURLException {
        StringBuilder buf = new StringBuilder(path.length() + 32);
        buf.append(path);
        if (langPath != null)
            buf.append(langPath).append('/');
        // For base B/, langPath en and file dir/mapper/foo.html this gives
        // B/en/flow/designer/index_mapper.html#foo.html; a null langPath omits the en/ segment.
        buf.append("flow/designer/index_").append(_file.getParentFile().getName()).append(".html#").append(_file.getName());
        return new URL(buf.toString());
	}
	
}
