/*
 * Edits the complete set of version-control properties on one path. actionPerformed fetches the
 * properties: the "propertyNames" entry holds a newline-separated list of names, and each value is
 * stored under its own name. These are loaded in order into a name list and an SVNProperties
 * container for SVNPropertiesDialog. On OK the dialog builds the SetProperty command, which is
 * aimed at this path, run and followed by a refresh. Cancel writes nothing.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.GetProperty;
import com.pelvonia.asteria.vc.command.SetProperty;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;

class EditPropertyAction extends AbstractAction {
	private HomeNode _hn;
	private String _filepath;

	public EditPropertyAction(HomeNode hn, String filepath) {
		putValue(Action.NAME, UI.LABEL_EDIT_VC_PROPERTY);
		_hn = hn;
		_filepath = filepath;
	}

	public void actionPerformed(ActionEvent e) {
		// プロパティを取得
		GetProperty get = new GetProperty();
		get.setFilePath(_filepath);

		FileManager fm = _hn.getFileManager();
		try {
			CommandResult result = fm.versionControl(get);
			FileInfo info = (FileInfo)result.getList().get(0);

			String propNames = info.getProperty("propertyNames");
			SVNProperties svnProps = new SVNProperties();
			List propList = new ArrayList();
			// A null or empty name list leaves both collections empty, so the dialog opens with no
			// properties. For example, "a\nb" gives names a and b, each value looked up
			// separately. StringTokenizer skips empty tokens, so "a\n\nb" also gives two names.
			if (propNames != null && propNames.length() > 0) {
				StringTokenizer st = new StringTokenizer(propNames, "\n");
				while(st.hasMoreTokens()) {
					String propName = st.nextToken();
					String propValue = info.getProperty(propName);
					propList.add(propName);
					svnProps.addItem(propName, propValue);
				}
			}

			SetProperty set = null;
			SVNPropertiesDialog dlg = new SVNPropertiesDialog(
				Application.getInstance().getMainFrame(), propList, svnProps);
			try {
				dlg.setVisible(true);
				if (!dlg.isOK()) {
					return;
				}
				// The dialog is never given the path, so it is set here on the command it returns,
				// before the command runs below.
				set = dlg.getSetProperty();
				set.setFilePath(_filepath);
			}
			finally {
				dlg.dispose();
			}

			fm.versionControl(set);
			VersionControlUtil.refresh(_hn, _filepath);

		}
		catch (IOException ex) {
			MessageDialog.showError(ex);
		}
	}

}
