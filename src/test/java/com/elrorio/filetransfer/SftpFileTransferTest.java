package com.elrorio.filetransfer;

import com.elrorio.SshPeer;

import java.io.File;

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
}
