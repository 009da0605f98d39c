/*
 * Runs tools from the install folder through Install.run and checks what they print or the files
 * they write. Each test builds its input under a JUnit temporary folder. The ConsoleWatcher test
 * is the only one with a second thread. That thread changes the watched log while the tool runs,
 * so the order of the watcher's output can be asserted.
 */
package com.pelvonia.asteria.flowengine2.tool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The install folder's small tools run as their users run them (main) on input made here:
 * ShowLib, ConsoleWatcher on a growing log file, CodeList and MessageList over message files with
 * a Velocity template, and JarInfo2Html over the component jar.
 */
public class ToolsIT {
	/**
	 * A new empty folder for each test, removed after it, so tests never see each other's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The expected text is handed to Install.run unchanged. Only the ConsoleWatcher test passes
	 * one, the line it waits for; the others pass null.
	 */
	private static String run(String expected, String mainClass, String... args) throws Exception {
		return Install.run(60, expected, List.of(), mainClass, args);
	}

	@Test
	public void showLibNamesTheJarOfAClass() throws Exception {
		String main = "com.pelvonia.asteria.flowengine2.client.command.ShowLib";
		// The tool's own class name is its argument, so it must report the class file inside
		// asteria.jar.
		String printed = run(null, main, main);
		assertTrue(printed, printed.contains("asteria.jar!/com/pelvonia/asteria/flowengine2/client/command/ShowLib.class"));
		// An unknown class name must give the not-found message rather than fail the run.
		printed = run(null, main, "no.such.Clazz");
		assertTrue(printed, printed.contains("Class not found: no.such.Clazz"));
	}

	@Test(timeout = 90000)
	public void consoleWatcherPrintsLogRecordsUntilTheFileIsDeleted() throws Exception {
		// One record is written before the watcher starts, so its first output comes from content
		// that already exists.
		File log = tmp.newFile("flowservice.log");
		Files.writeString(log.toPath(), "[2026-01-01T10:00:00.000 UTC] INFO  [Pitman,FlowEngine,main] FLEG_I_0002: Started Flow Engine\n");
		// Waits, appends an ERROR record followed by an exception line, waits again, then deletes
		// the file. A failure is wrapped in IllegalStateException, which ends only this thread;
		// join does not rethrow it, so such a failure shows up as missing output in the
		// assertions.
		Thread writer = new Thread(() -> {
			try {
				Thread.sleep(3000);
				Files.writeString(log.toPath(), "[2026-01-01T10:00:05.000 UTC] ERROR [Pitman,Main,worker.1] FLEX_E_0003: flow failed\n"
						+ "java.io.IOException: disk full\n", StandardOpenOption.APPEND);
				Thread.sleep(3000);
				Files.delete(log.toPath());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		writer.start();
		// Polls with -interval 200 and returns once the tool has ended, which the file deletion
		// should cause.
		String printed = run("*** File deleted ***", "com.pelvonia.asteria.log.watcher.ConsoleWatcher",
				"-interval", "200", log.getPath());
		// Makes sure the writer has finished before the output is checked.
		writer.join();
		assertTrue(printed, printed.contains("FLEG_I_0002: Started Flow Engine"));
		assertTrue(printed, printed.contains("FLEX_E_0003: flow failed") && printed.contains("disk full"));
		// indexOf can be compared safely here because the assertions above have already proved
		// that each text is present.
		assertTrue(printed, printed.indexOf("Started") < printed.indexOf("flow failed")
				&& printed.indexOf("flow failed") < printed.indexOf("*** File deleted ***"));
	}

	@Test
	public void codeListAndMessageListListTheMessages() throws Exception {
		File xmsg = tmp.newFile("errors.xmsg");
		Files.writeString(xmsg.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<errorlist><errors>\n"
				+ " <error><code source=\"FLEG\" type=\"E\">2127</code><message>Flow not found.</message>"
				+ "<description>The flow named is not in the project.</description></error>\n"
				+ " <error><code source=\"FLEG\" type=\"I\">2</code><message>Started Flow Engine</message></error>\n"
				+ "</errors></errorlist>\n");
		File vm = tmp.newFile("codes.vm");
		// The template loops over $codelist.read on the absolute path of the message file and
		// writes one code=message line per entry.
		Files.writeString(vm.toPath(), "#foreach($e in $codelist.read(\"" + xmsg.getPath() + "\"))$e.code=$e.message\n#end");
		File out = new File(tmp.getRoot(), "codes.txt");
		// CodeList takes the template, the output file and the encoding, in that order.
		run(null, "com.pelvonia.asteria.flowengine2.tool.codelist.CodeList", vm.getPath(), out.getPath(), "UTF-8");
		String codes = Files.readString(out.toPath());
		assertTrue(codes, codes.contains("FLEG_E_2127=Flow not found.") && codes.contains("FLEG_I_0002=Started Flow Engine"));

		File listFile = tmp.newFile("files.txt");
		// Both listed names are written into the temporary root, which is passed to MessageList as
		// its folder argument.
		Files.writeString(listFile.toPath(), "# message files\nerrors.xmsg\nasmon.xmsg\n");
		// A shipped message file is listed as well, so its messages must appear next to the
		// hand-made ones.
		Files.writeString(new File(tmp.getRoot(), "asmon.xmsg").toPath(), Framework.shipped("asmon.xmsg"));
		String printed = run(null, "com.pelvonia.asteria.log.util.MessageList", "en", tmp.getRoot().getPath(), listFile.getPath());
		assertTrue(printed, printed.contains("FLEG_E_2127: Flow not found.") && printed.contains("--- The flow named is not in the project."));
		assertTrue(printed, printed.contains("ASMON_E_1003: Process %1 could not be started."));
	}

	@Test
	public void jarInfo2HtmlListsTheComponentsOfTheFlowLibraries() throws Exception {
		// A base folder laid out like the install: lib/flowlib holds a copy of the component jar,
		// and docs/reference receives the page.
		File base = tmp.getRoot();
		File flowlib = new File(base, "lib/flowlib");
		flowlib.mkdirs();
		new File(base, "docs/reference").mkdirs();
		Files.copy(new File(Install.HOME, "lib/components/asteria-components.jar").toPath(), new File(flowlib, "asteria-components.jar").toPath());
		// The template writes one h2 per component category and one paragraph per component in it.
		// If $i.name were left in the page, the names were not resolved.
		Files.writeString(new File(base, "ref.vm").toPath(), "<html>#foreach($c in $componentCategories)<h2>$c.name</h2>"
				+ "#foreach($i in $c)<p>$i.name</p>#end#end</html>");
		// The options take the form -name:value. The -out file is relative and, as the next check
		// shows, ends up in docs/reference under the basedir.
		String printed = run(null, "com.pelvonia.asteria.flowengine2.jar.JarInfo2Html", "-template:ref.vm", "-encoding:UTF-8",
				"-out:components.html", "-basedir:" + base.getPath());
		File html = new File(base, "docs/reference/components.html");
		assertTrue(printed, html.isFile());
		String text = Files.readString(html.toPath());
		assertTrue(text, text.contains("<p>Mapper</p>") && text.contains("<h2>"));
		assertFalse(text, text.contains("$i.name"));
	}
}
