/*
 * Handles the options command: it gathers the current user profile and lets the user edit it in a
 * ConfigDialog made of six panels. On OK it applies the profile at once and saves it. When the
 * Java panel reports that the Java location changed, doExecute runs JavaPathChanger.exe from the
 * install directory through cmd.exe with the new path. It waits for the helper's output to end and
 * then shows a message.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.config.lax.LaxFile;
import com.pelvonia.asteria.flowbuilder2.config.ui.CommonPanel;
import com.pelvonia.asteria.flowbuilder2.config.ui.ConfigDialog;
import com.pelvonia.asteria.flowbuilder2.config.ui.EditAndViewPanel;
import com.pelvonia.asteria.flowbuilder2.config.ui.FilePanePanel;
import com.pelvonia.asteria.flowbuilder2.config.ui.JavaPanel;
import com.pelvonia.asteria.flowbuilder2.config.ui.NetworkPanel;
import com.pelvonia.asteria.flowbuilder2.config.ui.VersionControlPanel;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.gui.util.UIUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * 「オプション」アクション.
 */
public class ConfigurationAction extends AbstractAction {
	@Override
	public void actionPerformed(ActionEvent e) {
		DesignerApp app = (DesignerApp)Application.getInstance();
		// The dialog edits this profile object, which is then applied and saved when the user
		// confirms.
		UserProfile profile = app.collectProfile();

		ConfigDialog dlg = new ConfigDialog(app.getMainFrame(), profile);
		dlg.addPanel(new CommonPanel());
		dlg.addPanel(new EditAndViewPanel());
		dlg.addPanel(new FilePanePanel());
		dlg.addPanel(new VersionControlPanel());
		dlg.addPanel(new NetworkPanel());

		// The Java panel is kept in a variable because its Java location is read after the dialog
		// closes.
		JavaPanel javaPanel = new JavaPanel(LaxFile.valueOf(LaxFile.LAXFILE.FLOWDESIGNER));
		dlg.addPanel(javaPanel);

		UIUtil.showWindowFitOntoScreen(dlg);
        if (dlg.isOK()) {
			// Applies the settings to the running application before they are written out.
			app.setupProfile(profile);	// リアルタイム反映
			app.saveProfile(profile);

            // JavaLocationが更新されている場合はJavaPathChanger.exeを使用する
            if (javaPanel.updateJavaLocation()) {
            	String newPath = javaPanel.getJavaLocation();
            	doExecute(newPath);
            }
        }
	}

    /**
     * 指定されたJavaPathでJavaPathChanger.exe実行.
     * @param newPath JavaPath
     */
    private void doExecute(String newPath) {
    	try{
    		List<String> commandList = new ArrayList<>();
    		commandList.add("cmd.exe");
    		commandList.add("/c");
    		// The whole command is wrapped in an extra pair of quotes because cmd /c strips the
    		// first and last quote of a command line that starts with one. What remains keeps the
    		// quoted program name and the quoted path intact.
    		commandList.add("\"\"JavaPathChanger.exe\" \"" + newPath + "\"\"");
    		ProcessBuilder processBuilder = new ProcessBuilder(commandList);
    		processBuilder.directory(new File(ClientPathManager.getInstallDir().getCanonicalPath()));
    		// Merging stderr into stdout lets the single read loop below drain both streams, so
    		// the child cannot block on a full error pipe.
    		processBuilder.redirectErrorStream(true);

    		Process process = processBuilder.start();
    		InputStream inputStream = process.getInputStream();
    		try {
    			// Reading until end of stream waits for the helper to close its output, which
    			// normally happens when it exits.
    			while(inputStream.read() >= 0) {
    				//実行されるまで待つ
    			}
    		} finally {
    			inputStream.close();
    			process.getOutputStream().close();
    			process.getErrorStream().close();
    			// The process is destroyed only if it is still running after its output has ended.
    			if (process.isAlive()) {
    				process.destroy();
    			}
    		}
    		MessageDialog.showMessage(1903);
    	} catch (IOException e) {
    		// A failure to start or read the helper is only printed; no dialog is shown, and the
    		// profile stays saved.
    		e.printStackTrace();
    	}
	}
}
