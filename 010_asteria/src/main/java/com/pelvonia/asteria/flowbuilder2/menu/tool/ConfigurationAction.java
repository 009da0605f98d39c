/*
 * Opens the settings dialog: the application's current profile is collected, edited through five
 * panels, and on OK applied to the running application and then saved.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.config.ui.CommonPanel;
import com.pelvonia.asteria.flowbuilder2.config.ui.ConfigDialog;
import com.pelvonia.asteria.flowbuilder2.config.ui.EditAndViewPanel;
import com.pelvonia.asteria.flowbuilder2.config.ui.FilePanePanel;
import com.pelvonia.asteria.flowbuilder2.config.ui.NetworkPanel;
import com.pelvonia.asteria.flowbuilder2.config.ui.VersionControlPanel;
import com.pelvonia.asteria.gui.profile.UserProfile;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ConfigurationAction extends AbstractAction {

	public void actionPerformed(ActionEvent e) {
		DesignerApp app = (DesignerApp)Application.getInstance();
		
		// The same profile object handed to the dialog is the one applied and saved afterwards,
		// and neither happens unless isOK returns true after the dialog closes.
		UserProfile profile = app.collectProfile();
		
		ConfigDialog dlg = new ConfigDialog(app.getMainFrame(), profile);
		dlg.addPanel(new CommonPanel());
		dlg.addPanel(new EditAndViewPanel());
		dlg.addPanel(new FilePanePanel());
		dlg.addPanel(new VersionControlPanel());
		dlg.addPanel(new NetworkPanel());
		
		dlg.setVisible(true);
		if (dlg.isOK()) {
			app.setupProfile(profile);
			app.saveProfile(profile);
		}
	}
}
