/*
 * Integration tests that run the archive components and Mutex in flows against real files under
 * the folder "filecomponents" of the engine's working folder. Each flow is a linear chain built by
 * FlowRunner.chain with an empty Start output and no input, and the failure checks name its first
 * component C1. Archive tests make their sources with sources(), run the flow, then read the
 * results back from disk. Mutex tests run a holding flow on another thread and start a second flow
 * while the first sleeps, so their outcome depends on those timings.
 */
package com.pelvonia.asteria.flowlibrary2.component.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.component.format.FormatComponentsIT;
import com.pelvonia.asteria.flowlibrary2.component.system.MutexComponent;
import com.pelvonia.asteria.flowlibrary2.component.system.SleepComponent;
import com.pelvonia.asteria.testutil.FlowRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File archive components (the build's copies in part 021 of the part 007 classes) and the Mutex
 * component run in flows.
 */
public class FileComponentsIT {
	/**
	 * Set once in startEngine. Each test uses its own subfolder or file names under it, so tests
	 * don't read one another's output.
	 */
	private static File dir;

	@BeforeClass
	public static void startEngine() throws Exception {
		// Nothing creates this folder here; sources() creates it along with its first subfolder.
		dir = new File(FlowRunner.start(), "filecomponents");
		FlowRunner.register("ZipFile", FileZipComponent.class);
		FlowRunner.register("UnzipFile", FileUnzipComponent.class);
		FlowRunner.register("GzipFile", FileGzipComponent.class);
		FlowRunner.register("GunzipFile", FileGunzipComponent.class);
		FlowRunner.register("TarFile", FileTarComponent.class);
		FlowRunner.register("UntarFile", FileUntarComponent.class);
		FlowRunner.register("Mutex", MutexComponent.class);
		FlowRunner.register("Sleep", SleepComponent.class);
	}

	/**
	 * props alternate name and value. An odd count makes props[i + 1] fail on the last name.
	 */
	private static String comp(String parts, String... props) {
		StringBuilder sb = new StringBuilder("<Component parts=\"" + parts + "\">");
		for (int i = 0; i < props.length; i += 2) {
			sb.append("<Property name=\"").append(props[i]).append("\">").append(props[i + 1]).append("</Property>");
		}
		return sb.append("</Component>\n").toString();
	}

	private static Project project(String name, String... components) throws Exception {
		return FlowRunner.compile(name, FlowRunner.chain("Main", "", components));
	}

	/** A fresh folder under the test folder with the files a.txt and sub/b.txt. */
	private static File sources(String name) throws Exception {
		File src = new File(dir, name);
		// mkdirs creates dir, the source folder and sub in one step. writeString replaces files
		// left by an earlier run.
		new File(src, "sub").mkdirs();
		Files.writeString(new File(src, "a.txt").toPath(), "alpha");
		Files.writeString(new File(src, "sub/b.txt").toPath(), "beta");
		return src;
	}

	private static String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	@Test
	public void zipFileThenUnzipFile() throws Exception {
		File src = sources("zipsrc");
		File zip = new File(dir, "out/files.zip");
		File to = new File(dir, "unzipped");
		// The wildcard picks the .txt files in the folder, and the zip is unpacked by the next
		// component of the same flow, so only a.txt is checked back.
		FlowRunner.run(project("FileZip", comp("ZipFile", "From", src.getPath() + "/*.txt", "To", zip.getPath()),
				comp("UnzipFile", "From", zip.getPath(), "To", to.getPath())), "Main", null, null);
		assertTrue(zip.isFile());
		assertEquals("alpha", read(new File(to, "a.txt")));
	}

	@Test
	public void zipFileRejectsAMissingSource() throws Exception {
		// none.txt is never created, so the zip can't be made.
		Project p = project("FileZipBad", comp("ZipFile", "From", new File(dir, "none.txt").getPath(), "To", new File(dir, "none.zip").getPath()));
		// message 5: the archive could not be made
		FormatComponentsIT.assertError(FlowRunner.failure(p, "Main", null, null), "C1", "5");
	}

	@Test
	public void gzipFileThenGunzipFile() throws Exception {
		File src = sources("gzsrc");
		File gz = new File(dir, "gz/a.txt.gz");
		// Reading the result with java.util.zip before gunzipping shows the component writes plain
		// gzip data.
		FlowRunner.run(project("FileGzip", comp("GzipFile", "From", new File(src, "a.txt").getPath(), "To", gz.getPath())), "Main", null, null);
		assertEquals("alpha", new String(new GZIPInputStream(new ByteArrayInputStream(Files.readAllBytes(gz.toPath()))).readAllBytes(),
				StandardCharsets.UTF_8));
		File out = new File(dir, "gunzipped/a.txt");
		FlowRunner.run(project("FileGunzip", comp("GunzipFile", "From", gz.getPath(), "To", out.getPath())), "Main", null, null);
		assertEquals("alpha", read(out));
	}

	@Test
	public void tarFileThenUntarFile() throws Exception {
		File src = sources("tarsrc");
		File tgz = new File(dir, "tar/files.tar.gz");
		File to = new File(dir, "untarred");
		// From names the folder itself, and the expected paths show its name "tarsrc" kept as the
		// top of each entry.
		FlowRunner.run(project("FileTar", comp("TarFile", "From", src.getPath(), "To", tgz.getPath(), "ArchiveType", "gzip"),
				comp("UntarFile", "From", tgz.getPath(), "To", to.getPath())), "Main", null, null);
		assertEquals("beta", read(new File(to, "tarsrc/sub/b.txt")));
		assertEquals("alpha", read(new File(to, "tarsrc/a.txt")));
	}

	@Test
	public void untarFileRejectsAMissingArchive() throws Exception {
		// A missing archive fails in C1 with message 2.
		Project p = project("UntarBad", comp("UntarFile", "From", new File(dir, "none.tar").getPath(), "To", dir.getPath()));
		FormatComponentsIT.assertError(FlowRunner.failure(p, "Main", null, null), "C1", "2");
	}

	@Test
	public void mutexKeepsASecondFlowOut() throws Exception {
		// The holding flow keeps the lock for about 3000 ms of Sleep. The waiting flow allows one
		// second.
		Project hold = project("MutexHold", comp("Mutex", "ID", "mutex-lock"), comp("Sleep", "SleepTime", "3000"));
		Project wait = project("MutexWait", comp("Mutex", "ID", "mutex-lock", "Timeout", "1"));
		CompletableFuture<Void> holder = CompletableFuture.runAsync(() -> {
			try {
				FlowRunner.run(hold, "Main", null, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// One second gives the holder time to take the lock, and the waiter gives up at about two
		// seconds, before the holder's sleep ends.
		Thread.sleep(1000);
		// the first flow holds the lock: the second gives up after its timeout of one second
		Exception e = FlowRunner.failure(wait, "Main", null, null);
		// The failure must come from C1, with a message that either equals its message 2 for the
		// ID or at least contains the ID.
		assertEquals("C1", ((com.pelvonia.asteria.flowlibrary2.FlowException) e).getComponent().getName());
		assertTrue(e.getMessage(), e.getMessage().equals(((com.pelvonia.asteria.flowlibrary2.FlowException) e).getComponent().getMessage("2", "mutex-lock"))
				|| e.getMessage().contains("mutex-lock"));
		// Waits for the first flow to end and rethrows its failure, so the later run finds the
		// lock free.
		holder.get();
		// the lock ends with the first flow
		FlowRunner.run(wait, "Main", null, null);
	}

	@Test
	public void mutexOfProjectScopeLetsAnotherProjectIn() throws Exception {
		// With Scope Project the two projects share the ID "mutex-scope" but not the lock.
		Project hold = project("MutexHoldProject", comp("Mutex", "ID", "mutex-scope", "Scope", "Project"), comp("Sleep", "SleepTime", "3000"));
		Project other = project("MutexOtherProject", comp("Mutex", "ID", "mutex-scope", "Scope", "Project", "Timeout", "1"));
		CompletableFuture<Void> holder = CompletableFuture.runAsync(() -> {
			try {
				FlowRunner.run(hold, "Main", null, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Thread.sleep(1000);
		// the same ID in another project is another lock: no wait
		FlowRunner.run(other, "Main", null, null);
		// Joins the holder so that its failure fails this test.
		holder.get();
	}
}
