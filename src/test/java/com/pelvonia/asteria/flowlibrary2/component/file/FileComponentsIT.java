package com.pelvonia.asteria.flowlibrary2.component.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.storage.FileListComponent;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The file components (021) run in flows on files under the flow user's home folder. */
public class FileComponentsIT {
	private static File home;
	private static int seq;

	@BeforeClass
	public static void setUp() throws Exception {
		home = FlowRunner.start();
		FlowRunner.register("CopyFile", FileCopyComponent.class);
		FlowRunner.register("MoveFile", FileMoveComponent.class);
		FlowRunner.register("DeleteFile", FileDeleteComponent.class);
		FlowRunner.register("FileExist", FileExistsComponent.class);
		FlowRunner.register("MakeDirectory", MkDirComponent.class);
		FlowRunner.register("FileList", FileListComponent.class);
		FlowRunner.register("ZipFile", FileZipComponent.class);
		FlowRunner.register("UnzipFile", FileUnzipComponent.class);
		FlowRunner.register("GzipFile", FileGzipComponent.class);
		FlowRunner.register("GunzipFile", FileGunzipComponent.class);
		FlowRunner.register("TarFile", FileTarComponent.class);
		FlowRunner.register("UntarFile", FileUntarComponent.class);
	}

	/** A fresh folder under the home, holding a.txt and sub/b.txt; its absolute path. */
	private static String folder() throws Exception {
		File dir = new File(home, "fileit/t" + (++seq));
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "sub/b.txt").toPath(), "beta".getBytes(StandardCharsets.UTF_8));
		return dir.getPath();
	}

	private static String component(String parts, String... props) {
		StringBuilder sb = new StringBuilder("<Component parts=\"" + parts + "\">");
		for (int i = 0; i < props.length; i += 2) {
			sb.append("<Property name=\"").append(props[i]).append("\">").append(props[i + 1]).append("</Property>");
		}
		return sb.append("</Component>\n").toString();
	}

	private static Project project(String... components) throws Exception {
		String name = "FileIT" + (++seq);
		return FlowRunner.compile(name, FlowRunner.chain("Main", "", components));
	}

	private static ExecuteResult run(String... components) throws Exception {
		return FlowRunner.run(project(components), "Main", null, null);
	}

	/** The error code of the component exception that a flow of the components ends with. */
	private static String code(String... components) throws Exception {
		return ((FlowException) FlowRunner.failure(project(components), "Main", null, null)).getErrorCode();
	}

	private static String read(String dir, String rel) throws Exception {
		return new String(Files.readAllBytes(new File(dir, rel).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void copyFile() throws Exception {
		String d = folder();
		run(component("CopyFile", "From", d + "/a.txt", "To", d + "/out/"));
		assertEquals("alpha", read(d, "out/a.txt"));
		assertTrue(new File(d + "/a.txt").exists());
	}

	@Test
	public void copyFileMissingSource() throws Exception {
		String d = folder();
		// FileNotFound: error code 2
		assertEquals("2", code(component("CopyFile", "From", d + "/none.txt", "To", d + "/out/")));
	}

	@Test
	public void moveFile() throws Exception {
		String d = folder();
		run(component("MoveFile", "From", d + "/*.txt", "To", d + "/moved"));
		assertEquals("alpha", read(d, "moved/a.txt"));
		assertFalse(new File(d + "/a.txt").exists());
	}

	@Test
	public void deleteFile() throws Exception {
		String d = folder();
		run(component("DeleteFile", "From", d + "/sub"));
		assertFalse(new File(d + "/sub").exists());
		assertTrue(new File(d + "/a.txt").exists());
	}

	@Test
	public void fileExists() throws Exception {
		String d = folder();
		String flow = FlowRunner.chain("Main", "", component("FileExist", "FileName", d + "/sub/${name}").replace("<Property name=\"FileName\">",
				"<Property name=\"FileName\" macro=\"true\">").replace("${name}", "$flow.Name"))
				.replace("  <Link name=\"L2\">", "  <Component parts=\"End\" name=\"Found\"/>\n"
						+ "  <Link name=\"L9\"><Input name=\"C1\" state=\"branch\"/><Output name=\"Found\"/></Link>\n  <Link name=\"L2\">")
				.replace("<Component parts=\"Start\" name=\"Start1\">", "<Component parts=\"Start\" name=\"Start1\">"
						+ "<Property name=\"ArgumentSyncFlowVariables\">true</Property>")
				.replace("  <Link name=\"L1\">", "  <Variables><Field name=\"Name\" type=\"String\"/></Variables>\n  <Link name=\"L1\">");
		Project project = FlowRunner.compile("FileIT" + (++seq), flow);
		// an existing file takes the branch exit, with its size and name as stream variables
		ExecuteResult result = FlowRunner.run(project, "Main", null, param("Name", "b.txt"));
		assertEquals("Found", result.getEndComponent().getName());
		assertEquals("b.txt", result.getStream().getStreamVariable("FileName").strValue());
		assertEquals(4, result.getStream().getStreamVariable("FileSize").intValue());
		result = FlowRunner.run(project, "Main", null, param("Name", "none.txt"));
		assertEquals("End1", result.getEndComponent().getName());
		assertTrue(result.getStream().getStreamVariable("FileName").isNull());
	}

	private static VariableList param(String name, String value) {
		VariableList params = new VariableList();
		params.putValue(name, new Value(value));
		return params;
	}

	@Test
	public void makeDirectory() throws Exception {
		String d = folder();
		run(component("MakeDirectory", "DirectoryName", d + "/x/y"));
		assertTrue(new File(d + "/x/y").isDirectory());
		// a plain file in the way cannot become a directory
		assertEquals("1", code(component("MakeDirectory", "DirectoryName", d + "/a.txt")));
	}

	@Test
	public void fileList() throws Exception {
		String d = folder();
		ExecuteResult result = run(component("FileList", "Directory", d, "FileMask", "**/*.txt")
				.replace("</Component>", FlowRunner.output("Record", "FileName:String", "FilePath:String", "FileDate:DateTime",
						"FileSize:Integer", "FileType:String") + "</Component>"));
		assertEquals(List.of("a.txt", "b.txt"), column(result, "FileName"));
		assertEquals(List.of("5", "4"), column(result, "FileSize"));
	}

	private static List<String> column(ExecuteResult result, String field) throws Exception {
		List<String> values = new ArrayList<>();
		Record r = result.getStream().getRecord();
		if (r.first()) {
			do {
				values.add(r.getValue(field).strValue());
			} while (r.next());
		}
		return values;
	}

	@Test
	public void zipAndUnzip() throws Exception {
		String d = folder();
		run(component("ZipFile", "From", d + "/sub", "To", d + "/z/all.zip"),
				component("UnzipFile", "From", d + "/z/all.zip", "To", d + "/unz"));
		assertEquals("beta", read(d, "unz/sub/b.txt"));
	}

	@Test
	public void gzipAndGunzip() throws Exception {
		String d = folder();
		run(component("GzipFile", "From", d + "/a.txt", "To", d + "/a.txt.gz"),
				component("GunzipFile", "From", d + "/a.txt.gz", "To", d + "/g/a2.txt"));
		assertTrue(new File(d + "/a.txt.gz").length() > 0);
		assertEquals("alpha", read(d, "g/a2.txt"));
	}

	@Test
	public void tarAndUntar() throws Exception {
		String d = folder();
		run(component("TarFile", "From", d + "/sub", "To", d + "/t.tar.gz", "ArchiveType", "gzip"),
				component("UntarFile", "From", d + "/t.tar.gz", "To", d + "/unt"));
		assertArrayEquals(new String[] {"b.txt"}, new File(d + "/unt/sub").list());
		assertEquals("beta", read(d, "unt/sub/b.txt"));
	}
}
