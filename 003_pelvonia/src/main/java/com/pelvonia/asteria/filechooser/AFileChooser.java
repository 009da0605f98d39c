/*
 * Builds a JFileChooser that browses a repository through the given FileClient, using
 * AFileSystemView for entries and AFileView for icons and descriptions.
 */
package com.pelvonia.asteria.filechooser;

import com.pelvonia.asteria.repository.client.FileClient;

import java.io.File;

import javax.swing.JFileChooser;

public class AFileChooser extends JFileChooser {
	public AFileChooser(FileClient	client) {
		this(client, null);
	}

	public AFileChooser(FileClient client, String currentDirectory) {
		super(new AFileSystemView(client));

		// A null directory starts at the root object; any other string becomes a repository path.
		File	current = (currentDirectory == null ?
				AsteriaFile.createRootDirectory(client) : new AsteriaFile(client, currentDirectory));
		setCurrentDirectory(current);

		// Do not use the platform shell folders for the repository view
		putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);

		setFileView(new AFileView(this));
	}
}
