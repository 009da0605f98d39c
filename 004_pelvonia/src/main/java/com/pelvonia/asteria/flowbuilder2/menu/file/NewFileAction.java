/*
 * Creates an empty file in the directory shown by the file pane of the current home node, then
 * refreshes the file list. The name comes from an input dialog and must pass
 * FileHelper.checkFileName. An existing file of that name is reported instead of being
 * overwritten.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.file.FileHelper;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.FileTableModel;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.JOptionPaneUtil;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;

public class NewFileAction
	extends AbstractHomeNodeAction {

    public NewFileAction() {
		super();

		int mnemonic = 'N';
		putValue(NAME, UI.POPUPMENU_NEWFILE + "(" + (char) mnemonic + ")");
		putValue(MNEMONIC_KEY, new Integer(mnemonic));
		putValue(SMALL_ICON, IconConstants.getImageIcon("newFile.png"));
		putValue(SHORT_DESCRIPTION, UI.TOOLTIP_NEWFILE);
	}

    /**
     * Disabled for read-only roots in addition to the base rule.
     */
    public boolean isEnabled(RootContext rc) {
		return super.isEnabled(rc) && !rc.isReadOnly();
	}

    public void actionPerformed(ActionEvent e) {
		DesignerApp app = (DesignerApp) Application.getInstance();
		FileTableModel model = app.getFilePane().getModel();

		HomeNode home = model.getHomeNode();
		if (home == null)
			return;

		String name =
			JOptionPaneUtil.showInputTextDialog(app.getMainFrame(), UI.FILENAME, UI.POPUPMENU_NEWFILE,
				3);

		// Cancel, an empty string or a name failing the file-name check ends the action without a
		// message.
		if (name == null || name.length() == 0 || !FileHelper.checkFileName(name))
			return;

		String parentDir = model.getDirectory();
		String filepath;
		// A null or "." directory means the home root: "a.txt" stays "a.txt", while directory
		// "docs" gives "docs/a.txt".
		if (parentDir == null || parentDir.equals("."))
			filepath = name;
		else
			filepath = parentDir + "/" + name;

		FileManager manager = home.getFileManager();
		try {
			// 해당 이름의 파일이 이미 존재한다면 에러
			if (manager.exists(filepath)) {
				MessageDialog.showError(2084, name);
				return;
			}
			// Saves a zero-length stream with length 0, producing an empty file.
			manager.save(filepath, new ByteArrayInputStream(new byte[0]), 0);
        } catch (IOException ex) {
			MessageDialog.showError(ex);
		}

		// 파일 목록을 갱신
		model.refresh(false);
	}

}
