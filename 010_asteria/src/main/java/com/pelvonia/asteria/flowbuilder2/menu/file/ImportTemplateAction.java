/*
 * Lets the user pick one file in a chooser on the main frame and passes it to
 * FlowTemplateUtil.importTemplate. Cancelling the chooser does nothing.
 */
package com.pelvonia.asteria.flowbuilder2.menu.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.FlowTemplateUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Imports a template archive (zip) chosen by the user into the wizard directory and reports the
 * imported templates.
 */
public class ImportTemplateAction extends AbstractAction {

	public ImportTemplateAction() {
		putValue(Action.NAME, UI.POPUPMENU_IMPORT_TEMPLATE);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// This filter only narrows the default view; the chooser's accept-all filter is still
		// offered, so a non-zip file can be chosen.
		chooser.setFileFilter(new FileNameExtensionFilter("zip", "zip"));
		// Any result other than approval, such as cancel, close or error, ends the action without
		// importing.
		if (chooser.showOpenDialog(Application.getInstance().getMainFrame()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		FlowTemplateUtil.importTemplate(chooser.getSelectedFile(), true);
	}
}
