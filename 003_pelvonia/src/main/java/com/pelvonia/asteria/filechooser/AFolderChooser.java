/*
 * Folder-only counterpart of AFileChooser: wires the same repository file system view, starting
 * directory and file view into a FolderChooser, starting at the repository root when no path is
 * given.
 */
package com.pelvonia.asteria.filechooser;

import com.pelvonia.asteria.repository.client.FileClient;
import com.jidesoft.swing.FolderChooser;

import java.io.File;

/**
 * ディレクトリのみ扱うファイルチューザ
 */
public class AFolderChooser extends FolderChooser {
	public AFolderChooser(FileClient	client) {
		this(client, null);
	}

	public AFolderChooser(FileClient client, String currentDirectory) {
		super(new AFileSystemView(client));

		File	current = (currentDirectory == null ?
				AsteriaFile.createRootDirectory(client) : new AsteriaFile(client, currentDirectory));
		setCurrentDirectory(current);

		// Do not use the platform shell folders for the repository view
		putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);

		setFileView(new AFileView(this));
	}
}
