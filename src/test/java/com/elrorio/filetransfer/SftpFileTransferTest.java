package com.elrorio.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elrorio.SshPeer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SftpFileTransferTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void listsUploadsDownloadsRenamesDeletesAndMakesFolders() throws Exception {
		File root = tmp.newFolder("root");
		try (SshPeer peer = new SshPeer(root)) {
			RoundTrip.run(new SftpFileTransfer("127.0.0.1", peer.port(), SshPeer.USER, SshPeer.PASSWORD), root, tmp.newFolder("work"));
		}
	}

	/**
	 * Folders over two connections on a transfer the caller connected: the caller's connection stays open, an empty
	 * folder is no error, the recursive listing gives nested files their whole path, and a file that cannot be written
	 * fails the call (its attempt drops the connection it ran on, so these come last).
	 */
	@Test(timeout = 60000)
	public void threadedFolderTransfersKeepTheConnectionAndReportEveryFile() throws Exception {
		File root = tmp.newFolder("root");
		File up = tmp.newFolder("up");
		write(new File(up, "a.txt"));
		write(new File(up, "sub/b.txt"));
		File clash = tmp.newFolder("clash");
		write(new File(clash, "c.txt"));
		assertTrue(new File(root, "clash/c.txt").mkdirs()); // a remote folder where the file should go
		try (SshPeer peer = new SshPeer(root)) {
			SftpFileTransfer ft = new SftpFileTransfer("127.0.0.1", peer.port(), SshPeer.USER, SshPeer.PASSWORD);
			ft.connect();
			try {
				ft.uploadDir(up, 0, false, null, 2);
				assertTrue(ft.isConnected());
				assertEquals(RoundTrip.TEXT, RoundTrip.read(new File(root, "up/sub/b.txt")));
				ft.uploadDir(tmp.newFolder("empty"), 0, false, null, 2);
				assertTrue(new File(root, "empty").isDirectory());

				List<String> names = RoundTrip.names(ft.getRemoteFileList("up").elements());
				Collections.sort(names);
				assertEquals(Arrays.asList("up/a.txt", "up/sub/b.txt"), names);

				File down = tmp.newFolder("down");
				ft.setLocalDir(down);
				ft.downloadDir("up", 0, false, 2);
				assertTrue(ft.isConnected());
				assertEquals(RoundTrip.TEXT, RoundTrip.read(new File(down, "up/sub/b.txt")));
				ft.setLocalDir(down); // each file's download leaves the local folder at that file's
				ft.downloadDir("empty", 0, false, 2);
				assertTrue(new File(down, "empty").isDirectory());
				File blocked = tmp.newFolder("blocked");
				assertTrue(new File(blocked, "up/a.txt").mkdirs()); // a local folder where the file should go
				ft.setLocalDir(blocked);
				assertThrows(FileTransferException.class, () -> ft.downloadDir("up", 0, false, 2));
				assertThrows(FileTransferException.class, () -> ft.uploadDir(clash, 0, false, null, 2));
			} finally {
				ft.disconnect();
			}
		}
	}

	/** A stream upload that the server refuses fails the writer with the error rather than leaving it blocked on the full pipe. */
	@Test(timeout = 60000)
	public void aRefusedStreamUploadFailsTheWriter() throws Exception {
		File root = tmp.newFolder("root");
		assertTrue(new File(root, "taken").mkdir()); // a folder, which no file upload can open
		try (SshPeer peer = new SshPeer(root)) {
			SftpFileTransfer ft = new SftpFileTransfer("127.0.0.1", peer.port(), SshPeer.USER, SshPeer.PASSWORD);
			ft.connect();
			try {
				OutputStream out = ft.getOutputStream("taken", 0L);
				assertThrows(IOException.class, () -> {
					for (int i = 0; i < 16; i++) out.write(new byte[65536]);
					out.close();
				});
			} finally {
				ft.disconnect();
			}
		}
	}

	/** A pipelined download (SFTP 3 and 4) whose reads the server caps (at 63 KiB here) still gets every byte, in order. */
	@Test(timeout = 60000)
	public void aPipelinedDownloadWithCappedReadsHasNoGaps() throws Exception {
		File root = tmp.newFolder("root");
		byte[] data = new byte[300000];
		new java.util.Random(1).nextBytes(data);
		Files.write(new File(root, "big.bin").toPath(), data);
		try (SshPeer peer = new SshPeer(root)) {
			for (int version = 3; version <= 4; version++) {
				SftpFileTransfer ft = new SftpFileTransfer("127.0.0.1", peer.port(), SshPeer.USER, SshPeer.PASSWORD);
				ft.setVersion(version);
				ft.setBlockTransferSize(100000);
				ft.setPipelinedTransferEnabled(true);
				ft.connect();
				try {
					ft.setLocalDir(tmp.newFolder("down" + version));
					assertTrue("version " + version, Arrays.equals(data, Files.readAllBytes(ft.download("big.bin", "big.bin").toPath())));
				} finally {
					ft.disconnect();
				}
			}
		}
	}

	private static void write(File file) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), RoundTrip.TEXT.getBytes(StandardCharsets.UTF_8));
	}
}
