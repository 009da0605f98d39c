/*
 * Turns selected local repository entries into java.io.File objects for file-list transfer.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.local.LocalHomeNode;
import com.pelvonia.asteria.repository.FileInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocalFileTransferable extends FileTransferable {
	public LocalFileTransferable(LocalHomeNode home, FileInfo[] files) {
		super(home, files);
	}
	
	protected List getJavaFileList() throws IOException {
		LocalHomeNode lhn = (LocalHomeNode) getHomeNode();
		FileInfo[] files = getFiles();
		ArrayList list = new ArrayList(files.length);
		for (int i = 0; i < files.length; i++) {
			// Each entry is resolved against the home node's base directory by its relative path,
			// keeping selection order; nothing checks that the file exists.
			list.add(new File(lhn.getBaseDir(), files[i].getRelativePath()));
		}
		return list;
	}
}
