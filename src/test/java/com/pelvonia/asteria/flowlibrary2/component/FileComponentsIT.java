/*
 * Runs the file components in one-flow projects compiled by FlowRunner, on files in a new folder
 * made for each test under the engine's folder. The components are registered once for the class
 * under their part names. flow() chains them after a Start that outputs Text, and comp() renders
 * their Component XML. Each test then checks the files on disk, the stream result, or the error
 * code of a run that is expected to fail. Every compiled project gets a distinct name from the
 * shared counter.
 */
package com.pelvonia.asteria.flowlibrary2.component;

import static com.pelvonia.asteria.flowlibrary2.component.Components.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.component.file.FileCopyComponent;
import com.pelvonia.asteria.flowlibrary2.component.file.FileDeleteComponent;
import com.pelvonia.asteria.flowlibrary2.component.file.FileExistsComponent;
import com.pelvonia.asteria.flowlibrary2.component.file.FileMoveComponent;
import com.pelvonia.asteria.flowlibrary2.component.file.MkDirComponent;
import com.pelvonia.asteria.flowlibrary2.component.format.ConverterComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.FileListComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.FileSystemGetComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.FileSystemPutComponent;
import com.pelvonia.asteria.testutil.FlowRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File components (parts 012, 015, 019) in flows run by the engine, on files under a folder of
 * each test.
 */
public class FileComponentsIT {
	/**
	 * Static and never reset, so project names Files1, Files2 and so on stay distinct across every
	 * test of the class.
	 */
	private static int count;
	private File dir;

	/**
	 * Runs once before any test. The engine must be started before parts can be registered, and
	 * registration must happen before any flow that names those parts is compiled.
	 */
	@BeforeClass
	public static void startEngine() throws Exception {
		FlowRunner.start();
		FlowRunner.register("CopyFile", FileCopyComponent.class);
		FlowRunner.register("MoveFile", FileMoveComponent.class);
		FlowRunner.register("DeleteFile", FileDeleteComponent.class);
		FlowRunner.register("FileExist", FileExistsComponent.class);
		FlowRunner.register("MakeDirectory", MkDirComponent.class);
		FlowRunner.register("FileList", FileListComponent.class);
		FlowRunner.register("FileSystem(Get)", FileSystemGetComponent.class);
		FlowRunner.register("FileSystem(Put)", FileSystemPutComponent.class);
		FlowRunner.register("Converter", ConverterComponent.class);
	}

	@Before
	public void folder() throws Exception {
		// FlowRunner.start() is called again only to get the engine's folder. The test folder is a
		// new temp directory inside it.
		dir = Files.createTempDirectory(FlowRunner.start().toPath(), "files").toFile();
	}

	private static Project flow(String... components) throws Exception {
		return FlowRunner.compile("Files" + (++count), FlowRunner.chain("Main", FlowRunner.output("Text"), components));
	}

	/**
	 * Arguments are name and value pairs, each rendered as a Property. An item starting with "<"
	 * at a name position is appended as it is, and the item after it is skipped. An odd last item,
	 * such as an Output, is appended raw. For example, ("Directory", d, "FileMask", "*.txt",
	 * "<Output…>") gives two Property elements, then the Output.
	 */
	private static String comp(String parts, String... props) {
		StringBuilder sb = new StringBuilder("<Component parts=\"" + parts + "\">");
		for (int i = 0; i + 1 < props.length; i += 2) {
			sb.append(props[i].startsWith("<") ? props[i] : "<Property name=\"" + props[i] + "\">" + props[i + 1] + "</Property>");
		}
		if (props.length % 2 == 1) {
			sb.append(props[props.length - 1]);
		}
		return sb.append("</Component>").toString();
	}

	private String path(String name) {
		return new File(dir, name).getPath();
	}

	/**
	 * Text files are written as UTF-8 by Files.writeString, and the test's folder must already
	 * exist.
	 */
	private File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	public void copyFile() throws Exception {
		write("a.txt", "alpha");
		Project p = flow(comp("CopyFile", "From", path("a.txt"), "To", path("b.txt")));
		FlowRunner.run(p, "Main", "", null);
		assertEquals("alpha", Files.readString(new File(dir, "b.txt").toPath()));
		// The source is still there after CopyFile.
		assertTrue(new File(dir, "a.txt").exists());
		// with Overwrite "Error" an existing copy is refused
		Project again = flow(comp("CopyFile", "From", path("a.txt"), "To", path("b.txt"), "Overwrite", "Error"));
		assertCode("3", FlowRunner.failure(again, "Main", "", null));
		// A missing source fails with code 2 under the default Overwrite setting.
		Project missing = flow(comp("CopyFile", "From", path("none.txt"), "To", path("c.txt")));
		assertCode("2", FlowRunner.failure(missing, "Main", "", null));
	}

	@Test
	public void copyFileOntoItselfKeepsItsData() throws Exception {
		write("a.txt", "alpha");
		// Uses FlowRunner.execute instead of run and asserts only that the file still holds its
		// bytes after being copied onto itself.
		FlowRunner.execute(flow(comp("CopyFile", "From", path("a.txt"), "To", path("a.txt"), "Overwrite", "Force")), "Main", "", null);
		assertEquals("alpha", Files.readString(new File(dir, "a.txt").toPath()));
	}

	@Test
	public void copyFileIntoItsOwnFolderWithDeleteSourceKeepsIt() throws Exception {
		write("a.txt", "alpha");
		// A To that ends in a separator names the source's own folder. The target is then the
		// source itself, and DeleteSource must not remove it.
		FlowRunner.run(flow(comp("CopyFile", "From", path("a.txt"), "To", dir.getPath() + File.separator, "DeleteSource", "true")), "Main", "", null);
		assertEquals("alpha", Files.readString(new File(dir, "a.txt").toPath()));
	}

	@Test
	public void copyFolderToANewFolderWithOverwriteError() throws Exception {
		new File(dir, "src").mkdir();
		write("src/a.txt", "alpha");
		// Overwrite Error does not stop a folder copy when the target folder does not exist yet.
		// The file inside must arrive.
		FlowRunner.run(flow(comp("CopyFile", "From", path("src"), "To", path("copy"), "Overwrite", "Error")), "Main", "", null);
		assertEquals("alpha", Files.readString(new File(dir, "copy/a.txt").toPath()));
	}

	@Test
	public void moveFile() throws Exception {
		write("a.txt", "alpha");
		Project p = flow(comp("MoveFile", "From", path("a.txt"), "To", path("moved.txt")));
		FlowRunner.run(p, "Main", "", null);
		assertFalse(new File(dir, "a.txt").exists());
		assertEquals("alpha", Files.readString(new File(dir, "moved.txt").toPath()));
		// The same project run again has no source left, because the first run moved it, so it
		// fails with code 2.
		assertCode("2", FlowRunner.failure(p, "Main", "", null));
	}

	@Test
	public void deleteFiles() throws Exception {
		write("a.log", "1");
		write("b.log", "2");
		write("keep.txt", "3");
		// The From mask *.log matches only a.log and b.log.
		Project p = flow(comp("DeleteFile", "From", path("*.log")));
		FlowRunner.run(p, "Main", "", null);
		// Listing the folder as a string is safe here because exactly one entry should remain.
		assertEquals("[keep.txt]", java.util.Arrays.toString(dir.list()));
		// The second run matches no file and fails with code 2.
		assertCode("2", FlowRunner.failure(p, "Main", "", null));
	}

	@Test
	public void deleteFolderKeepsWhatALinkInsidePointsTo() throws Exception {
		File outside = new File(dir, "outside");
		outside.mkdir();
		write("outside/keep.txt", "k");
		File tree = new File(dir, "tree");
		tree.mkdir();
		// The link inside the tree points at a folder outside it. Deleting the tree must remove
		// the link without following it.
		Files.createSymbolicLink(new File(tree, "link").toPath(), outside.toPath());
		FlowRunner.run(flow(comp("DeleteFile", "From", path("tree"))), "Main", "", null);
		assertFalse(tree.exists());
		assertTrue(new File(outside, "keep.txt").exists());
	}

	@Test
	public void fileExistsBranches() throws Exception {
		write("here.txt", "12345");
		// The Start copies the run's parameter Name into the flow variable because
		// ArgumentSyncFlowVariables is true. FileExist reads its path from $flow.Name as a macro.
		// The link with state branch leads to the End named Found, and the plain link leads to
		// Missing.
		String flow = " <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\"><Property name=\"ArgumentSyncFlowVariables\">true</Property>" + FlowRunner.output("Text") + "</Component>\n"
				+ "  <Component parts=\"FileExist\" name=\"Exists\"><Property name=\"FileName\" macro=\"true\">$flow.Name</Property></Component>\n"
				+ "  <Variables><Field name=\"Name\" type=\"String\" default=\"\"/></Variables>\n"
				+ "  <Component parts=\"End\" name=\"Found\"/><Component parts=\"End\" name=\"Missing\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Exists\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Exists\" state=\"branch\"/><Output name=\"Found\"/></Link>\n"
				+ "  <Link name=\"L3\"><Input name=\"Exists\"/><Output name=\"Missing\"/></Link>\n"
				+ " </Flow>\n";
		Project p = FlowRunner.compile("Files" + (++count), flow);
		com.pelvonia.asteria.value.VariableList params = new com.pelvonia.asteria.value.VariableList();
		params.putValue("Name", new com.pelvonia.asteria.value.Value(path("here.txt")));
		ExecuteResult found = FlowRunner.run(p, "Main", "", params);
		assertEquals("Found", found.getEndComponent().getName());
		// FileSize is a stream variable set by FileExist. It is 5 here, the byte length of
		// "12345".
		assertEquals(5, found.getStream().getStreamVariable("FileSize").intValue());
		// The same project and parameter list are reused with a path that does not exist.
		params.putValue("Name", new com.pelvonia.asteria.value.Value(path("gone.txt")));
		assertEquals("Missing", FlowRunner.run(p, "Main", "", params).getEndComponent().getName());
	}

	@Test
	public void makeDirectory() throws Exception {
		// Creates all three missing levels in one step.
		Project p = flow(comp("MakeDirectory", "DirectoryName", path("x/y/z")));
		FlowRunner.run(p, "Main", "", null);
		assertTrue(new File(dir, "x/y/z").isDirectory());
	}

	@Test
	public void fileList() throws Exception {
		write("b.txt", "22");
		write("a.txt", "1");
		write("c.log", "333");
		// The same five fields serve both the FileList records and the CSV output of the
		// Converter.
		String fields = FlowRunner.fields("Name:String", "Path:String", "Date:DateTime", "Size:Integer", "Type:String");
		Project p = flow(comp("FileList", "Directory", dir.getPath(), "FileMask", "*.txt",
				"<Output stream=\"Record\">" + fields + "</Output>"),
				comp("Converter", "<Output stream=\"CSV\">" + fields + "</Output>"));
		// The mask leaves out c.log, so there are two lines. a.txt comes first even though b.txt
		// was written first.
		String[] lines = FlowRunner.text(FlowRunner.run(p, "Main", "", null)).split("\n");
		assertEquals(2, lines.length);
		// The Path column holds the canonical path. Size and Type are checked at the end of the
		// line; the Date in between is not checked.
		assertTrue(lines[0], lines[0].startsWith("\"a.txt\",\"" + new File(dir, "a.txt").getCanonicalPath() + "\"") && lines[0].endsWith(",\"1\",\"file\""));
		assertTrue(lines[1], lines[1].startsWith("\"b.txt\"") && lines[1].endsWith(",\"2\",\"file\""));
		// A directory that does not exist fails with code 1.
		Project none = flow(comp("FileList", "Directory", path("nowhere"), "<Output stream=\"Record\">" + fields + "</Output>"));
		assertCode("1", FlowRunner.failure(none, "Main", "", null));
	}

}
