/*
 * Downloads selected server repository entries into a new temporary directory so they can be
 * transferred as local files. Each call creates a fresh UUID-named subdirectory and copies every
 * selected entry into it, recursing into directories. It returns the top-level files in selection
 * order.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.util.uuid.UUID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ServerFileTransferable extends FileTransferable {
	public ServerFileTransferable(ServerHomeNode home, FileInfo[] files) {
		super(home, files);
	}
	
	protected List getJavaFileList() throws IOException {
		File parent = getTempDirectory();
		// A new subdirectory per call keeps repeated transfers of same-named files apart.
		parent = new File(parent, new UUID().toString(""));
		parent.mkdirs();
		parent.deleteOnExit();
		
		ServerHomeNode shn = (ServerHomeNode) getHomeNode();
		FileClient client = new FileClient(shn.getClient());
		
		FileInfo[] files = getFiles();
		ArrayList list = new ArrayList(files.length);
		for (int i = 0; i < files.length; i++) {
			FileInfo info = files[i];
			File f = downloadFile(client, parent, info);
			list.add(f);
		}
		
		return list;
	}
	
	private File downloadFile(FileClient client, File parent, FileInfo info) 
	throws IOException {
		File f = new File(parent, info.getName());
		// Directories are recreated locally and their server listing is downloaded into them,
		// depth first.
		if (info.isDirectory()) {
			f.mkdirs();
			FileInfo[] files = client.list(info.getRelativePath());
			for (int i = 0; i < files.length; i++) {
				FileInfo sub = files[i];
				downloadFile(client, f, sub);
			}
		}
		else {
			InputStream is = client.download(info.getRelativePath());
			try {
				FileOutputStream os = new FileOutputStream(f);
				try {
					// Copies in 4096-byte chunks until read returns -1; both streams are closed
					// even if a read or write fails.
					byte[] buf = new byte[ 4096 ];
					for (int n = is.read(buf); n != -1; n = is.read(buf)) {
						os.write(buf, 0, n);
					}
				}
				finally {
					os.close();
				}
			}
			finally {
				is.close();
			}
		}
		// Each created file and directory is scheduled for deletion when the JVM exits.
		f.deleteOnExit();
		return f;
	}
}
