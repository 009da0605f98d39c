/*
 * Runs the two version viewer mains of this package through Install.run and searches the text it
 * returns. ProductInfoViewer is expected to print a two-line banner, then the product.version
 * setting, then its major and build parts. LibraryInfoViewer is given three inputs in turn: the
 * install home, a folder of the test's own read through a pattern file, and a folder that does not
 * exist. The TemporaryFolder rule gives each test a fresh folder.
 */
package com.pelvonia.asteria.version;

import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.testutil.Install;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The version viewers of the install folder: ProductInfoViewer prints the product settings and
 * version, LibraryInfoViewer the version and manifest versions of each library of a folder.
 */
public class VersionViewersIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Prefixes the package name, so run("ProductInfoViewer") targets
	 * com.pelvonia.asteria.version.ProductInfoViewer. The other arguments to Install.run are the
	 * same on every call.
	 */
	private static String run(String mainClass, String... args) throws Exception {
		return Install.run(60, null, List.of(), "com.pelvonia.asteria.version." + mainClass, args);
	}

	@Test
	public void productInfoViewerPrintsTheVersion() throws Exception {
		String printed = run("ProductInfoViewer");
		assertTrue(printed, printed.startsWith("Asteria 1000.0\nCopyright (C) Pelvonia\n"));
		assertTrue(printed, printed.contains("[product.version] = 1000.0"));
		// The version 1000.0 must also appear split into its parts: major 1000 and build 0.
		assertTrue(printed, printed.contains("Major Version    =1000"));
		assertTrue(printed, printed.contains("Build Version    =0"));
	}

	@Test
	public void libraryInfoViewerListsTheInstallLibrariesAndAFolderByPattern() throws Exception {
		String printed = run("LibraryInfoViewer", Install.HOME.getPath());
		// The canonical path is needed because the viewer is expected to print it twice: as the
		// bracketed section header and as the Path= line.
		String jar = new File(Install.HOME, "lib/asteria.jar").getCanonicalPath();
		assertTrue(printed, printed.contains("[" + jar + "]\n\tPath=" + jar + "\n\tFilename=asteria.jar\n"));
		assertTrue(printed, printed.contains("Filename=asteria-components.jar"));
		// The Version check is limited to the asteria.jar section, from its Filename line up to
		// the next line starting with [. A Version=1000.0 printed for another library therefore
		// cannot satisfy it.
		int at = printed.indexOf("Filename=asteria.jar");
		assertTrue(printed, printed.substring(at, printed.indexOf("\n[", at)).contains("\tVersion=1000.0\n"));

		// a folder of the test's own with a pattern file: the manifest's section versions are shown
		File base = tmp.newFolder("base");
		new File(base, "libs").mkdirs();
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		Attributes section = new Attributes();
		section.put(Attributes.Name.IMPLEMENTATION_VERSION, "7.3.1");
		// The jar's manifest carries one named section, com/example/parser/, with
		// Implementation-Version 7.3.1. The viewer must print that section indented under the
		// file.
		mf.getEntries().put("com/example/parser/", section);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(base, "libs/parser.jar")), mf)) {
			// the manifest only
		}
		// A file that is not a jar sits in the same folder. The *.jar include of the pattern must
		// leave it out, as the final check on notes.txt shows.
		Files.writeString(new File(base, "libs/notes.txt").toPath(), "not a library");
		File pattern = tmp.newFile("pattern.xml");
		Files.writeString(pattern.toPath(), "<fileset><dir name=\"libs\" include=\"*.jar\"/></fileset>");
		// -f: names the pattern file. Its dir entry libs must be resolved against the base folder
		// given after it, since parser.jar is only found there.
		printed = run("LibraryInfoViewer", "-f:" + pattern.getPath(), base.getPath());
		assertTrue(printed, printed.contains("\tFilename=parser.jar\n"));
		assertTrue(printed, printed.contains("\t[com/example/parser/]\n\t\tImplementation-Version=7.3.1"));
		assertTrue(printed, !printed.contains("notes.txt"));

		// A base directory that does not exist must produce both the Invalid <base directory>
		// message and the usage text.
		printed = run("LibraryInfoViewer", new File(base, "missing").getPath());
		assertTrue(printed, printed.contains("Invalid <base directory>") && printed.contains("Usage:"));
	}
}
