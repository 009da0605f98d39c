/*
 * Checks that failures come back as the library's exception types. It covers a wrong password over
 * SFTP, FTP and SCP against an SSH peer and an FTP peer that share one temporary root. It also
 * covers a missing remote file on working SFTP and FTP connections, which must stay connected
 * afterwards. Both peers are closed by the try-with-resources once all cases have run.
 */
package com.elrorio.filetransfer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.elrorio.FtpPeer;
import com.elrorio.SshPeer;
import com.elrorio.inet.scp.Scp;
import com.elrorio.inet.scp.ScpException;
import com.elrorio.inet.ssh.util.SshParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTransferErrorsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void aWrongPasswordAndAMissingRemoteFileGiveTheLibrarysExceptions() throws Exception {
		File root = tmp.newFolder("root");
		// No key store and false as in FtpTransfersTest's plain FTP round trip, so this peer
		// speaks unencrypted FTP.
		try (SshPeer ssh = new SshPeer(root); FtpPeer ftp = new FtpPeer(root, null, false)) {
			// SFTP names a refused login as such
			FileTransfer sftp = new SftpFileTransfer("127.0.0.1", ssh.port(), SshPeer.USER, "wrong");
			assertThrows(FileTransferAuthenticationException.class, sftp::connect);
			assertFalse(sftp.isConnected());
			FileTransfer ftpBad = new FtpTransfer("127.0.0.1", FtpPeer.USER, "wrong", ftp.port());
			// FTP is held only to the general FileTransferException, not to the authentication
			// subtype that SFTP must give.
			assertThrows(FileTransferException.class, ftpBad::connect);
			Scp scp = new Scp(new SshParameters("127.0.0.1", ssh.port(), SshPeer.USER, "wrong"));
			assertThrows(ScpException.class, scp::connect);

			// a missing remote file, and the connection stays usable afterwards
			for (FileTransfer ft : new FileTransfer[] {
					new SftpFileTransfer("127.0.0.1", ssh.port(), SshPeer.USER, SshPeer.PASSWORD),
					new FtpTransfer("127.0.0.1", FtpPeer.USER, FtpPeer.PASSWORD, ftp.port())}) {
				ft.connect();
				try {
					assertThrows(FileTransferException.class, () -> ft.download(new ByteArrayOutputStream(), "missing.txt"));
					assertThrows(FileTransferException.class, () -> ft.deleteFile("missing.txt"));
					// After the two failed calls, exists answers false instead of throwing.
					assertFalse(ft.exists("missing.txt"));
					assertTrue(ft.isConnected());
				} finally {
					// Disconnecting in finally keeps a failed assertion from leaving the
					// connection open while the peers shut down.
					ft.disconnect();
				}
			}
		}
	}
}
