/*
 * Runs the CSV, fixed-length and file-system components and the memory Stream components in flows.
 * Files live under a storageit folder in the directory FlowRunner.start returns. setUp registers
 * every component under its part name before any test runs. Each test writes its input with
 * file(), builds a chain with project(), runs it, and compares the output text, the file content
 * or the FlowException. The single counter seq numbers both project names and file names, so no
 * two tests share a project or a file.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import static com.pelvonia.asteria.flowlibrary2.component.Components.component;
import static org.junit.Assert.assertEquals;

import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.testutil.FlowRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The CSV and fixed-length file components and the memory (Stream) components (021) run in flows. */
public class StorageComponentsIT {
	private static File dir;
	private static int seq;
	private static final String CSV = FlowRunner.output("CSV", "id:Integer", "name:String");
	private static final String TEXT = FlowRunner.output("Text");
	/** id in columns 0-2, name in 3-9 */
	private static final String LAYOUT = "<Row Name=\"id\" Type=\"String\" StartPosition=\"0\" Length=\"3\" FractionLength=\"0\"/>"
			+ "<Row Name=\"name\" Type=\"String\" StartPosition=\"3\" Length=\"7\" FractionLength=\"0\"/>";

	@BeforeClass
	public static void setUp() throws Exception {
		dir = new File(FlowRunner.start(), "storageit");
		dir.mkdirs();
		FlowRunner.register("CSVFile(Get)", CSVFileGetComponent.class);
		FlowRunner.register("CSVFile(Put)", CSVFilePutComponent.class);
		FlowRunner.register("FixedLengthFile(Get)", FixedLengthFileGetComponent.class);
		FlowRunner.register("FixedLengthFile(Put)", FixedLengthFilePutComponent.class);
		FlowRunner.register("CSV(Get)", CSVGetComponent.class);
		FlowRunner.register("FileSystem(Get)", FileSystemGetComponent.class);
		FlowRunner.register("FileSystem(Put)", FileSystemPutComponent.class);
		FlowRunner.register("Stream(Get)", MemoryGetComponent.class);
		FlowRunner.register("Stream(Put)", MemoryPutComponent.class);
		FlowRunner.register("Stream(Remove)", MemoryRemoveComponent.class);
	}

	private static Project project(String startOutput, String... components) throws Exception {
		return FlowRunner.compile("StorageIT" + (++seq), FlowRunner.chain("Main", startOutput, components));
	}

	private static File file(String name, String text) throws Exception {
		// The counter goes in front of the name, so the fifth name handed out for "in.csv" becomes
		// "5in.csv".
		File f = new File(dir, (++seq) + name);
		// A null text leaves the file unwritten; this is used for outputs a component will create
		// and for folders.
		if (text != null) {
			Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	private static String read(File f) throws Exception {
		// Line ends are turned into \n so the assertions hold when a component writes \r\n.
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
	}

	@Test
	public void csvFileGet() throws Exception {
		File f = file("in.csv", "1,Ada\n2,\"Alan, T\"\n");
		Project p = project("", component("CSVFile(Get)", CSV, "FilePath", f.getPath(), "FileEncoding", "UTF-8"));
		// The text output quotes every field, and the quoted field with a comma inside stays one
		// field.
		assertEquals("\"1\",\"Ada\"\n\"2\",\"Alan, T\"\n", FlowRunner.text(FlowRunner.run(p, "Main", null, null)));
	}

	/** A separator just before the line end leaves an empty last field; a last line without a line end may end in a quoted field. */
	@Test
	public void csvFileGetLineEnds() throws Exception {
		String csv = FlowRunner.output("CSV", "id:Integer", "name:String", "note:String");
		File f = file("ends.csv", "1,Ada,\n2,Alan,\"x\"");
		Project p = project("", component("CSVFile(Get)", csv, "FilePath", f.getPath(), "FileEncoding", "UTF-8"));
		// The first line's trailing comma gives an empty third field, and the last line, which has
		// no line end, still gives x as its third field.
		assertEquals("\"1\",\"Ada\",\"\"\n\"2\",\"Alan\",\"x\"\n", FlowRunner.text(FlowRunner.run(p, "Main", null, null)));
	}

	@Test
	public void csvFileGetReadsPastAnEmptyFile() throws Exception {
		File in = file("many", null);
		in.mkdir();
		// Two files hold one row each and the middle one is empty; a count of 2 shows reading goes
		// on past the empty file instead of stopping there.
		Files.writeString(new File(in, "a.csv").toPath(), "1,Ada\n");
		Files.writeString(new File(in, "b.csv").toPath(), "");
		Files.writeString(new File(in, "c.csv").toPath(), "2,Alan\n");
		Project p = project("", component("CSVFile(Get)", CSV, "FilePath", new File(in, "*.csv").getPath(), "FileEncoding", "UTF-8"));
		assertEquals(2, FlowRunner.run(p, "Main", null, null).getStream().getRecordCount());
	}

	@Test
	public void csvFileGetMissingFile() throws Exception {
		// No FileEncoding is given; the file does not exist, so the run fails and state 1 is
		// expected.
		Project p = project("", component("CSVFile(Get)", CSV, "FilePath", new File(dir, "none.csv").getPath()));
		assertEquals(1, ((FlowException) FlowRunner.failure(p, "Main", null, null)).getState());
	}

	@Test
	public void csvFilePut() throws Exception {
		File f = file("out.csv", null);
		// QuotedBy (none) writes the fields without quotes, so the file content equals the input
		// text.
		FlowRunner.run(project(CSV, component("CSVFile(Put)", CSV, "FilePath", f.getPath(), "QuotedBy", "(none)")), "Main", "1,Ada\n2,Alan\n", null);
		assertEquals("1,Ada\n2,Alan\n", read(f));
	}

	@Test
	public void fixedLengthFileGetAndPut() throws Exception {
		File in = file("in.txt", "001Ada    \n002Alan   \n");
		File out = file("out.txt", null);
		String records = FlowRunner.output("Record", "id:String", "name:String");
		// Get and Put share LAYOUT, so each name is padded back to its width of 7 after the
		// 3-character id, and the output equals the input.
		Project p = project("", component("FixedLengthFile(Get)", records, "FilePath", in.getPath(), "FileEncoding", "UTF-8", "FixedLength", LAYOUT),
				component("FixedLengthFile(Put)", records, "FilePath", out.getPath(), "Encoding", "UTF-8", "LineFeed", "LF", "FixedLength", LAYOUT));
		FlowRunner.run(p, "Main", null, null);
		assertEquals("001Ada    \n002Alan   \n", read(out));
	}

	@Test
	public void memoryPutThenGet() throws Exception {
		// the stream put under a key comes back by Stream(Get) after the flow went on with another one
		Project p = project(TEXT, component("Stream(Put)", TEXT, "Key", "kept"),
				component("Stream(Get)", TEXT, "Key", "never-put", "StreamGetOperation", "EmptyStream"),
				component("Stream(Get)", TEXT, "Key", "kept"));
		assertEquals("kept text", FlowRunner.text(FlowRunner.run(p, "Main", "kept text", null)));
	}

	@Test
	public void memoryRemoveThenGetFails() throws Exception {
		Project p = project(TEXT, component("Stream(Put)", TEXT, "Key", "gone"), component("Stream(Remove)", TEXT, "Key", "gone"),
				component("Stream(Get)", TEXT, "Key", "gone", "StreamGetOperation", "Error"));
		// The stream is removed before the Get, and with StreamGetOperation Error the missing key
		// makes the run fail.
		FlowException e = (FlowException) FlowRunner.failure(p, "Main", "text", null);
		assertEquals("1", e.getErrorCode());
		assertEquals("C3", e.getComponent().getName());
	}

	@Test
	public void csvGetReadsInBatches() throws Exception {
		File f = file("fixed.csv", "1,Ada\n2,Alan\n");
		// GetByLoop 2 reads the two rows in batches of at most 2; the text output must hold both
		// rows in order.
		Project p = project("", component("CSV(Get)", CSV, "FilePath", f.getPath(), "FileEncoding", "UTF-8", "GetByLoop", "2"));
		assertEquals("\"1\",\"Ada\"\n\"2\",\"Alan\"\n", FlowRunner.text(FlowRunner.run(p, "Main", null, null)));
	}

	@Test
	public void csvGetByRecordLengthKeepsEachRecord() throws Exception {
		File in = file("fixed.dat", "AAABBB");
		File out = file("fixed.out", "");
		// RecordDelimiter RecordLength with length 3 cuts the six bytes into two records with no
		// delimiter between them. FileSystem(Put) appends each record to the empty out file, so
		// out ends up equal to in.
		String fixed = "<Output stream=\"FixedLength\"><Property name=\"RecordDelimiter\">RecordLength</Property>"
				+ "<Property name=\"RecordLength\">3</Property>"
				+ "<Property name=\"Encoding\">UTF-8</Property><Property name=\"MemoryReductionMode\">true</Property>"
				+ "<Property name=\"Fields\"><Field name=\"code\" type=\"String\" startPosition=\"0\" length=\"3\"/></Property></Output>";
		FlowRunner.run(project("", component("CSV(Get)", fixed, "FilePath", in.getPath()),
				component("FileSystem(Put)", "", "FilePath", out.getPath(), "AppendMode", "Append")), "Main", null, null);
		assertEquals("AAABBB", read(out));
	}

	@Test
	public void fileSystemGet() throws Exception {
		File f = file("in.txt", "plain text");
		ExecuteResult result = FlowRunner.run(project("", component("FileSystem(Get)", TEXT, "FilePath", f.getPath(), "FileEncoding", "UTF-8")),
				"Main", null, null);
		assertEquals("plain text", FlowRunner.text(result));
		// The FileName stream property holds only the file's name, without its folder.
		assertEquals(f.getName(), result.getStream().getStreamProperty("FileName").strValue());
	}

	@Test
	public void fileSystemPutAppends() throws Exception {
		File f = file("log.txt", "first\n");
		FlowRunner.run(project(TEXT, component("FileSystem(Put)", TEXT, "FilePath", f.getPath(), "AppendMode", "Append")), "Main", "second\n", null);
		// Append mode keeps the existing line and adds the input after it.
		assertEquals("first\nsecond\n", read(f));
	}

	@Test
	public void fileSystemPutRefusesAnExistingFile() throws Exception {
		File f = file("kept.txt", "kept");
		Project p = project(TEXT, component("FileSystem(Put)", TEXT, "FilePath", f.getPath(), "AllowOverwrite", "false"));
		// The file exists and AllowOverwrite is false, so the run fails with state 1 and the old
		// content must stay.
		assertEquals(1, ((FlowException) FlowRunner.failure(p, "Main", "new", null)).getState());
		assertEquals("kept", read(f));
	}
}
