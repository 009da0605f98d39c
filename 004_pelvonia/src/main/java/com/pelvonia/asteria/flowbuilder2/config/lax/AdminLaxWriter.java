/*
 * Sets the JVM path entry in the product's .lax launcher files. main acts only when given exactly
 * one argument, the new path. writeToAllLaxFiles escapes that path, then sets and writes it in
 * each of the seven LAXFILE names, resolved against the working directory, and in the first .lax
 * file of the first Uninstall_ entry found there.
 */
package com.pelvonia.asteria.flowbuilder2.config.lax;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import com.pelvonia.asteria.flowbuilder2.config.lax.LaxFile.LAXFILE;

public class AdminLaxWriter {
	public static void main(String[] args) {
		if (args.length == 1) {
			String newJavaVmPath = args[0];
			writeToAllLaxFiles(newJavaVmPath);
		}
	}

	static void writeToAllLaxFiles(String newJavaVmPath) {
		// Doubles every backslash, so C:\jre becomes C:\\jre, because the value is written raw
		// into a file that is read back as Java properties, where a backslash is an escape.
		String javaPath = newJavaVmPath.replaceAll("\\\\", "\\\\\\\\");

		writeLaxFile(LAXFILE.FLOWDESIGNER, javaPath);
		writeLaxFile(LAXFILE.DBDPECIFICATION, javaPath);
		writeLaxFile(LAXFILE.FLOWDIFF, javaPath);
		writeLaxFile(LAXFILE.FLOWMERGE, javaPath);
		writeLaxFile(LAXFILE.LOGVIEWER, javaPath);
		writeLaxFile(LAXFILE.TRIGGERMANAGER, javaPath);
		writeLaxFile(LAXFILE.JAVAPATHCHANGER, javaPath);

		getUninstallLaxPath().ifPresent(path -> 
			writeLaxFile(LaxFile.valueOf(path), javaPath)
		);
	}

	private static Optional<String> getUninstallLaxPath() {
		try {
			// The parent of the absolute form of . is the working directory itself.
			File installDir = new File(".").getAbsoluteFile().getParentFile();
			try (Stream<Path> paths = 
					Files.find(installDir.toPath(), 1, (p, attr) -> p.getFileName().toString().startsWith("Uninstall_"))) {
				Optional<Path> uninstallDir = paths.findFirst();
				if (uninstallDir.isPresent()) {
					try (Stream<Path> filePaths = 
							Files.find(uninstallDir.get(), 1, (p, attr) -> p.getFileName().toString().endsWith(".lax"))) {
						Optional<Path> uninstallLaxFile = filePaths.findFirst();
						return uninstallLaxFile.isPresent() ? Optional.of(uninstallLaxFile.get().toString()) : Optional.empty();
					}
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return Optional.empty();
	}

	private static void writeLaxFile(LAXFILE laxfile, String newJavaVmPath) {
		writeLaxFile(LaxFile.valueOf(laxfile), newJavaVmPath);
	}

	private static void writeLaxFile(LaxFile laxFile, String newJavaVmPath) {
		laxFile.setVM(newJavaVmPath);
		try {
			laxFile.write();
		} catch (IOException ex) {
			// A failure is only printed, so the remaining files are still written.
			System.out.println(" FAILED " + laxFile.getLaxFileName());
		}
	}

}
