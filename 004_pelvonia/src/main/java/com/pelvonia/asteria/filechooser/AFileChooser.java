/*
 * A Swing file chooser that browses files served by a FileClient instead of the local disk, by
 * plugging in an AFileSystemView and AFileView built around that client, and opening a
 * screen-fitted, fixed-size dialog.
 */
package com.pelvonia.asteria.filechooser;

import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.repository.client.FileClient;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

public class AFileChooser extends JFileChooser {

	public AFileChooser(FileClient client) {
		this(client, null);
	}

	public AFileChooser(FileClient client, String currentDirectory) {
		super(new AFileSystemView(client));

		// A null path starts the chooser at the client's root directory; otherwise the given path
		// string is wrapped as an AsteriaFile on the same client.
		File current = (currentDirectory == null)
			? AsteriaFile.createRootDirectory(client)
			: new AsteriaFile(client, currentDirectory);
		setCurrentDirectory(current);

		putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);
		setFileView(new AFileView(this));
	}

	protected JDialog createDialog(Component parent)
			throws HeadlessException {
		JDialog dialog = super.createDialog(parent);

		// The dialog is fitted to the screen before resizing is turned off, so the size it keeps
		// is the fitted one.
		UIUtil.windowFitOntoScreen(dialog);
		dialog.setResizable(false);

		return dialog;
	}

}
