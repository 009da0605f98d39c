/*
 * Creates a stash from the home node, refreshes the view and reports success in a message dialog;
 * an IOException from either step shows an error instead.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

/**
 * Stash 생성
 *
 */
public class StashCreateAction extends AbstractAction
{
	private HomeNode _hn;
		
	public StashCreateAction(HomeNode hn)
	{
		_hn = hn;
		this.putValue(NAME, UI.LABEL_STASH_CREATE);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			_hn.createStash();			
			// The cast picks the single-path refresh overload, because a bare null would match
			// both the String and the String[] versions.
			VersionControlUtil.refresh(_hn, (String)null);
			MessageDialog.showMessage(1246);
		}
		catch (IOException ex)
		{
			MessageDialog.showError(ex);
		}
	}
}
