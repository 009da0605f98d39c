/*
 * Runs XGrep twice: once through main with command-line options while capturing System.out, and
 * once through its API, collecting the path and value of each XGrepResult. All files are written
 * under the TemporaryFolder root, so each search sees only the files of its own test.
 */
package com.pelvonia.xgrep;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** XGrep run from its main on XML files. */
public class XGrepMainTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * main prints to System.out, so the stream is swapped for a UTF-8 buffer and put back in
	 * finally, even if main throws. The buffer is then decoded with the same charset.
	 */
	String grep(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			XGrep.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	void write(String path, String xml) throws Exception {
		File f = new File(tmp.getRoot(), path);
		// Missing parent folders are created, so nested paths such as a/flows.xfp can be written
		// directly.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void findsTextInTargetElementsOfMatchingFiles() throws Exception {
		write("a/flows.xfp", "<Project xmlns=\"urn:p\">\n<Flow name=\"f1\">\n<Object name=\"o1\">\n<Property>path=abc/x</Property>\n"
				+ "<Note>abc here too</Note>\n</Object>\n</Flow>\n<Flow name=\"f2\"><Item><Key>k9</Key><Property>no</Property><Property>zabcz</Property></Item></Flow>\n</Project>");
		write("b/other.txt", "<Property>abc</Property>");
		String out = grep("-d:" + tmp.getRoot(), "-f:**/*.xfp", "-p:abc", "-t:Property", "-id:Flow=@name", "-id:Object=@name", "-id:Item=Key");
		String file = new File(tmp.getRoot(), "a/flows.xfp").getAbsolutePath();
		// The Note holding abc is not reported because it is not a Property, and other.txt does
		// not match the file pattern. Each hit prints the file, the element's line, its labelled
		// path and its text.
		assertEquals(file + " 4:/Project/Flow[@name=\"f1\"]/Object[@name=\"o1\"]/Property:path=abc/x" + System.lineSeparator()
				+ file + " 8:/Project/Flow[@name=\"f2\"]/Item[Key=\"k9\"]/Property:zabcz" + System.lineSeparator(), out);
		// When nothing matches, main prints only "No matches..." and a line separator.
		assertEquals("No matches..." + System.lineSeparator(), grep("-d:" + tmp.getRoot(), "-f:**/*.xfp", "-p:nothing"));
	}

	/** Filters join left to right, a leading AND counts as OR; without a target handler attributes are searched too. */
	@Test
	public void combinesPatternsLeftToRight() throws Exception {
		write("t.xml", "<r k='ab'><v>ab</v><v>b</v><v>c</v><v>bc</v></r>");
		XGrep g = new XGrep(tmp.getRoot(), "*.xml");
		// Worked through left to right: the leading AND acts as OR and gives values holding a; AND
		// b keeps only ab; OR c then adds c and bc. The value b alone is never reported.
		g.addPattern("a", XGrep.OP_AND);
		g.addPattern("b", XGrep.OP_AND);
		g.addPattern("c", XGrep.OP_OR);
		List<String> found = new ArrayList<>();
		for (XGrepResult r : g.execute())
			found.add(r.getPathInfo() + "=" + r.getValue());
		// The attribute k is reported as /r/@k because no target element was set, so attributes
		// are searched too. Results come in document order.
		assertEquals("[/r/@k=ab, /r/v=ab, /r/v=c, /r/v=bc]", found.toString());
	}
}
