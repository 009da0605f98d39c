/*
 * Application text dialog whose shorter constructors chain to the full one with no owner, the
 * application name as title and modal mode. A null owner becomes the main frame, then the work
 * directory and supported encodings are applied.
 */
package com.pelvonia.asteria.flowbuilder2.dialog;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.gui.util.OkCancelAdapter;

import java.awt.Frame;

public class TextDialog extends com.pelvonia.gui.util.TextDialog
{
	public TextDialog()
	{
		this(null);
	}

	public TextDialog(OkCancelAdapter adapter)
	{
		this(null, AppConstants.APPLICATION_NAME, true, adapter);
	}

	public TextDialog(Frame owner, String title, boolean modal, OkCancelAdapter adapter)
	{
		super(owner != null ? owner : Application.getInstance().getMainFrame(), title, modal, adapter);

		Application app = Application.getInstance();
		setWorkDir(app.getWorkDir());

		setSupportEncodings(AppConstants.getSupportEncodings());
	}
}
