package com.pelvonia.asteria.flowbuilder2.menu.help;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.gui.util.Browser;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;

import javax.swing.AbstractAction;

/**
 * Opens a fixed URL in the browser. A URL that cannot be opened is reported to the user.
 */
public class ShowUrlAction
	extends AbstractAction
{
	private String _url;

	public ShowUrlAction(String url)
	{
		_url = url;
	}

	public void actionPerformed(ActionEvent e)
	{
		if (_url == null || _url.length() == 0) {
			return;
		}
		try {
			Browser.getInstance().run(_url);
		} catch (MalformedURLException ex) {
			MessageDialog.showError(ex);
		}
	}
}
