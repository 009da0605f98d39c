/*
 * Applies the home node's stash and shows the outcome in an UpdateDialog. It then refreshes every
 * file the result lists and opens conflict resolution for each one marked CONFLICTED. Conflicted
 * paths are gathered in the same pass that builds the refresh list, so the refresh covers all
 * files before any resolution dialog appears.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.VersionStatus;
import com.pelvonia.asteria.vc.command.CommandResult;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Stash 적용
 *
 */
public class StashApplyAction extends AbstractAction
{
	private HomeNode _hn;
		
	public StashApplyAction(HomeNode hn)
	{
		_hn = hn;
		this.putValue(NAME, UI.LABEL_STASH_APPLY);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			CommandResult result = _hn.applyStash();			
			
			UpdateDialog dlg = new UpdateDialog(Application.getInstance().getMainFrame(), UI.LABEL_UPDATE, result);
			dlg.setVisible(true);
			dlg.dispose();
			
			List<FileInfo> files = result.getList();
			String[] fileNames = new String[files.size()];
			List<String> conflicts = new ArrayList<String>();
			
			for (int i = 0; i < files.size(); i++)
			{
				FileInfo fi = files.get(i);
				fileNames[i] = fi.getRelativePath();
				if (VersionStatus.CONFLICTED.equals(fi.getVersionStatus()))
					conflicts.add(fi.getRelativePath());
			}
			
			// An empty result gives an empty array here.
			VersionControlUtil.refresh(_hn, fileNames);
			
			for (String conflictPath : conflicts)
			{
				ResolveConflictAction action = new ResolveConflictAction(_hn, conflictPath, false);
				// Conflicts are handled in the order the result lists them, each reusing the
				// triggering event.
				action.actionPerformed(e);
			}
		}
		catch (IOException ex)
		{
			MessageDialog.showError(ex);
		}
	}
}
