/*
 * Runs one shared scenario through any FileTransfer: connect, make a folder, upload, rename, list,
 * download to a file and to a stream, delete, remove the folder, then disconnect. Each remote step
 * is checked against the peer's root folder on local disk, so the peer must serve exactly that
 * folder. setDir("box") and setDirUp move the remote current folder, so every relative name after
 * them depends on this order.
 */
package com.elrorio.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** The operations every FileTransfer must do against a peer serving the folder root. */
final class RoundTrip {
	static final String TEXT = "hello from the file transfer test\n";

	static void run(FileTransfer ft, File root, File work) throws Exception {
		ft.connect();
		try {
			assertTrue(ft.isConnected());
			ft.setBinary();
			ft.makeDir("box");
			assertTrue(new File(root, "box").isDirectory());

			File local = new File(work, "up.txt");
			Files.write(local.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
			ft.upload(local, "box/a.txt");
			assertEquals(TEXT, read(new File(root, "box/a.txt")));

			ft.renameFile("box/a.txt", "box/b.txt");
			assertFalse(new File(root, "box/a.txt").exists());
			ft.setDir("box");
			// After setDir("box") the listing is of box alone, and names drops the dot entries, so
			// only the renamed file may remain.
			assertEquals(Collections.singletonList("b.txt"), names(ft.getDirListing()));

			ft.setLocalDir(work);
			File down = ft.download("down.txt", "b.txt"); // local name first, taken in the local dir
			assertEquals(new File(work, "down.txt").getCanonicalFile(), down.getCanonicalFile());
			assertEquals(TEXT, read(down));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ft.download(out, "b.txt");
			assertEquals(TEXT, out.toString("UTF-8"));

			ft.deleteFile("b.txt");
			assertFalse(new File(root, "box/b.txt").exists());
			ft.setDirUp();
			ft.deleteDir("box");
			assertFalse(new File(root, "box").exists());
		} finally {
			// Disconnect runs even when an assertion fails, and the check after the block proves
			// it cleared the connected state.
			ft.disconnect();
		}
		assertFalse(ft.isConnected());
	}

	static List<String> names(Enumeration<FileTransferRemoteFile> files) {
		List<String> names = new ArrayList<>();
		while (files.hasMoreElements()) {
			String name = files.nextElement().getFilename();
			// Drops the self and parent entries, e.g. [".", "..", "b.txt"] gives ["b.txt"], so the
			// result holds only real names.
			if (!name.equals(".") && !name.equals("..")) names.add(name);
		}
		return names;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
