/*
 * Runs each FTP component in a compiled flow against a local FtpPeer serving a temporary folder,
 * and checks the files on both sides or the records the flow outputs. Setup starts the flow
 * runtime, makes the served folder (the server's root) and a local folder under the flow home,
 * starts the peer and registers the component names. ftp builds each component with the server
 * settings given inline, and project names each project with a counter. Tests write files into one
 * folder, run the flow, then read the other folder or the result stream.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrorio.FtpPeer;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.Components;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.util.Encrypt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The FTP components (020) run in flows against an Apache FtpServer on a free local port. */
public class FtpComponentsIT {
	private static FtpPeer peer;
	private static File served, local;
	private static int seq;
	/**
	 * A Text stream output, used both for file contents and for components whose stream is not
	 * checked.
	 */
	private static final String TEXT = FlowRunner.output("Text");
	/** The record stream the download and upload components give: one row per file. */
	private static final String FILES = FlowRunner.output("Record", "FileName:String", "FilePath:String", "FileDate:DateTime", "FileSize:Integer");

	@BeforeClass
	public static void setUp() throws Exception {
		File home = FlowRunner.start();
		served = Files.createTempDirectory("ftpit").toFile();
		local = new File(home, "ftpit");
		local.mkdirs();
		// The peer serves the served folder; its port is read later through port().
		peer = new FtpPeer(served, null, false);
		FlowRunner.register("FTP(Get)", FTPClientGetComponent.class);
		FlowRunner.register("FTP(Put)", FTPClientPutComponent.class);
		FlowRunner.register("FTPDownload", FTPDownloadComponent.class);
		FlowRunner.register("FTPUpload", FTPUploadComponent.class);
		FlowRunner.register("FTPFileList", FTPFileListComponent.class);
		FlowRunner.register("FTPScript", FTPScriptComponent.class);
	}

	@AfterClass
	public static void tearDown() {
		peer.close();
	}

	/** A component of the given parts with the server settings given directly and the other properties. */
	private static String ftp(String parts, String output, String... props) throws Exception {
		// UseConnection false makes the component take these inline settings; the password is
		// encrypted with "FTP" as key, and passive mode is on.
		String[] server = {"UseConnection", "false", "Servername", "127.0.0.1", "Port", String.valueOf(peer.port()),
				"Username", FtpPeer.USER, "Password", Encrypt.encryptText(FtpPeer.PASSWORD, "FTP"), "PassiveMode", "true"};
		// The server settings come first, then the test's own name/value pairs, all in one flat
		// array.
		return Components.component(parts, output, Stream.concat(Arrays.stream(server), Arrays.stream(props)).toArray(String[]::new));
	}

	private static Project project(String startOutput, String... components) throws Exception {
		// A Start with the given output followed by the components in order; the counter makes
		// names FtpIT1, FtpIT2 and so on.
		return FlowRunner.compile("FtpIT" + (++seq), FlowRunner.chain("Main", startOutput, components));
	}

	private static void write(File file, String text) throws Exception {
		// Creates missing parent folders, so tests can write into subfolders directly.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void ftpGet() throws Exception {
		write(new File(served, "get/hello.txt"), "hello over ftp");
		ExecuteResult result = FlowRunner.run(project("", ftp("FTP(Get)", TEXT, "FilePath", "get/hello.txt")), "Main", null, null);
		assertEquals("hello over ftp", FlowRunner.text(result));
		// 14 is the byte length of "hello over ftp".
		assertEquals(14, result.getStream().getStreamProperty("FileSize").intValue());
	}

	@Test
	public void ftpGetMissingFile() throws Exception {
		FlowException e = (FlowException) FlowRunner.failure(project("", ftp("FTP(Get)", TEXT, "FilePath", "get/none.txt")), "Main", null, null);
		// A missing remote file fails with state 1.
		assertEquals(1, e.getState());
	}

	@Test
	public void ftpPut() throws Exception {
		// The remote put folder is made first.
		new File(served, "put").mkdirs();
		// Start outputs Text, so the input string becomes the stream that FTP(Put) sends.
		FlowRunner.run(project(TEXT, ftp("FTP(Put)", TEXT, "FilePath", "put/sent.txt")), "Main", "sent by a flow", null);
		assertEquals("sent by a flow", read(new File(served, "put/sent.txt")));
	}

	@Test
	public void ftpDownload() throws Exception {
		write(new File(served, "down/d.txt"), "downloaded");
		File dest = new File(local, "down/d.txt");
		ExecuteResult result = FlowRunner.run(project("", ftp("FTPDownload", FILES, "FilePath", "down/d.txt", "DestFilePath", dest.getPath())),
				"Main", null, null);
		assertEquals("downloaded", read(dest));
		// 10 is the byte length of "downloaded".
		assertEquals(List.of("d.txt=10"), rows(result));
	}

	@Test
	public void ftpUpload() throws Exception {
		File src = new File(local, "up/u.txt");
		write(src, "uploaded");
		new File(served, "up").mkdirs();
		ExecuteResult result = FlowRunner.run(project("", ftp("FTPUpload", FILES, "UploadFilePath", src.getPath(), "FilePath", "up/u.txt")),
				"Main", null, null);
		assertEquals("uploaded", read(new File(served, "up/u.txt")));
		// 8 is the byte length of "uploaded".
		assertEquals(List.of("u.txt=8"), rows(result));
	}

	@Test
	public void ftpUploadNamePrefixWildcard() throws Exception {
		write(new File(local, "upw/rep1.txt"), "a");
		write(new File(local, "upw/rep2.txt"), "bb");
		write(new File(local, "upw/other.txt"), "ccc");
		new File(served, "upw").mkdirs();
		// rep*.txt matches rep1.txt and rep2.txt but not other.txt; FilePath names the remote
		// folder.
		FlowRunner.run(project("", ftp("FTPUpload", FILES, "UploadFilePath", new File(local, "upw/rep*.txt").getPath(), "FilePath", "upw")),
				"Main", null, null);
		assertEquals("bb", read(new File(served, "upw/rep2.txt")));
		assertFalse(new File(served, "upw/other.txt").exists());
	}

	@Test
	public void ftpFileList() throws Exception {
		write(new File(served, "list/a.csv"), "1");
		write(new File(served, "list/b.csv"), "22");
		write(new File(served, "list/c.txt"), "333");
		ExecuteResult result = FlowRunner.run(project("", ftp("FTPFileList", FlowRunner.output("Record", "FileName:String",
				"FilePath:String", "FileDate:DateTime", "FileSize:Integer", "FileType:String"), "Directory", "list", "FileMask", "*.csv")), "Main", null, null);
		// *.csv drops c.txt, and the sizes are the byte counts of "1" and "22".
		assertEquals(List.of("a.csv=1", "b.csv=2"), rows(result));
	}

	/** FileName=FileSize of each record of the result. */
	private static List<String> rows(ExecuteResult result) throws Exception {
		List<String> rows = new ArrayList<>();
		Record r = result.getStream().getRecord();
		// An empty stream makes first() false, giving an empty list; otherwise every record is
		// read up to the last.
		if (r.first()) {
			do {
				rows.add(r.getValue("FileName").strValue() + "=" + r.getValue("FileSize").strValue());
			} while (r.next());
		}
		return rows;
	}

	@Test
	public void ftpScript() throws Exception {
		write(new File(local, "script/s.txt"), "scripted");
		// Makes scr, enters it, sets the local folder, uploads s.txt as copy.txt and renames it to
		// moved.txt.
		String script = "mkdir scr\ncd scr\nlcd " + new File(local, "script").getPath() + "\nput s.txt copy.txt\nrename copy.txt moved.txt\n";
		FlowRunner.run(project("", ftp("FTPScript", TEXT, "Mode", "Inline", "Script", script, "LogLevel", "None", "FileFilterDate", "None")), "Main", null, null);
		assertEquals("scripted", read(new File(served, "scr/moved.txt")));
		assertFalse(new File(served, "scr/copy.txt").exists());
		assertTrue(new File(served, "scr").isDirectory());
	}

	@Test
	public void ftpScriptAppends() throws Exception {
		write(new File(served, "app/log.txt"), "one,");
		write(new File(local, "app/log.txt"), "two");
		// append adds the local log.txt onto the remote one, so "one," and "two" become "one,two".
		String script = "cd app\nlcd " + new File(local, "app").getPath() + "\nappend log.txt\n";
		FlowRunner.run(project("", ftp("FTPScript", TEXT, "Mode", "Inline", "Script", script, "LogLevel", "None", "FileFilterDate", "None")), "Main", null, null);
		assertEquals("one,two", read(new File(served, "app/log.txt")));
	}
}
