/*
 * Imports wizard templates from a zip archive. The archive is unzipped into a new temporary
 * directory under the client work directory and copied over the wizard directory. Template names
 * are then read back from the temporary copy and can be shown in a dialog, and WizardManager's
 * cache is cleared so later lookups see the new files. The temporary directory is deleted in every
 * case, on success or on an IOException.
 */
package com.pelvonia.asteria.flowbuilder2.util;

import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.creator.WizardManager;
import com.pelvonia.asteria.flowbuilder2.flow.creator.WizardParser;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Util class for template file
 *
 *
 */
public class FlowTemplateUtil
{
	private FlowTemplateUtil()
	{
		/* this class can't make instance */
	}

	public static void importTemplate(File archiveFile)
	{
		importTemplate(archiveFile, false);
	}

	public static void importTemplate(File archiveFile, boolean showMessage)
	{
		Path tempDir = null;
		try
		{
			// A null prefix lets Files.createTempDirectory choose the directory name. The
			// directory is created inside the work directory, not the system temp area.
			tempDir = Files.createTempDirectory(ClientPathManager.getWorkDir().toPath(), null);
			unzip(archiveFile, tempDir.toFile());
			// Names are collected from the temporary copy, not from the wizard directory, so the
			// message lists just this archive's templates and not templates that were already
			// installed.
			copy(tempDir, ClientPathManager.getWirzardDir().toPath());
			List<String> templateNames = getTemplateNames(tempDir.toFile());
			if (showMessage)
				MessageDialog.showMessage(createMessage(templateNames));
			// Reached only when extraction and copying succeeded, so a failed import leaves the
			// cache alone.
			WizardManager.clearCache();
		}
		catch (IOException ex)
		{
			// When showMessage is false an IOException is swallowed and the caller gets no sign of
			// failure. Runtime exceptions still propagate after the finally cleanup.
			if (showMessage)
				MessageDialog.showError(ex.getMessage());
		}
		finally
		{
			if (tempDir != null)
				FileUtil.deleteRecursive(tempDir.toFile());
		}
	}

	private static void copy(final Path source, final Path dest) throws IOException
	{
		FileVisitor<Path> visitor = new SimpleFileVisitor<Path>()
		{
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
					throws IOException
			{
				// The source root itself is skipped because it maps to dest, which is expected to
				// exist already.
				if (!dir.toString().equals(source.toString()))
				{
					// Removes the source prefix. With source /w/t1 (two names) and dir /w/t1/a/b,
					// subpath(2, 4) is a/b, which resolves to dest/a/b.
					Path subPath = dir.subpath(source.getNameCount(), dir.getNameCount());
					Path destPath = dest.resolve(subPath);
					// Copying a directory with Files.copy creates just an empty directory, so
					// existing destination folders and their contents are kept.
					if (Files.exists(destPath) == false)
						Files.copy(dir, dest.resolve(subPath), StandardCopyOption.COPY_ATTRIBUTES);
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
			{
				Path subPath = file.subpath(source.getNameCount(), file.getNameCount());
				// Archive files overwrite same-named files in the wizard directory. Destination
				// files absent from the archive are left untouched.
				Files.copy(file, dest.resolve(subPath), StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}
		};
		Files.walkFileTree(source, visitor);
	}

	private static void unzip(File zipFile, File expandDir) throws ZipException, IOException
	{
		try (ZipFile inZipFile = new ZipFile(zipFile))
		{
			String basePath = expandDir.getCanonicalPath();
			Enumeration<? extends ZipEntry> enumZip = inZipFile.entries();
			while (enumZip.hasMoreElements())
			{
				ZipEntry zipEntry = enumZip.nextElement();
				File oFile = new File(expandDir, zipEntry.getName());
				// reject entries that would be extracted outside of expandDir
				String entryPath = oFile.getCanonicalPath();
				// The separator suffix blocks sibling prefixes: with base /t/x, an entry resolving
				// to /t/xy/a fails both tests and aborts the whole extraction.
				if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator))
					throw new IOException("Invalid zip entry: " + zipEntry.getName());
				if (zipEntry.isDirectory())
				{
					// mkdir makes one level only. Parents of file entries are created separately
					// below, so entries whose directory entry is missing or out of order still
					// extract.
					oFile.mkdir();
					continue;
				}
				if (!oFile.getParentFile().exists())
					oFile.getParentFile().mkdirs();

				try (BufferedInputStream in = new BufferedInputStream(inZipFile.getInputStream(zipEntry)))
				{
					try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(oFile)))
					{
						// Entry data is copied in 1024-byte chunks until read returns -1.
						byte[] buffer = new byte[1024];
						int readSize = 0;
						while ((readSize = in.read(buffer)) != -1)
							out.write(buffer, 0, readSize);
					}
				}
			}
		}
	}

	private static String createMessage(List<String> templateNames)
	{
		// The heading text comes from BuilderInfo format string 2315. Each name is then added on
		// its own line after a '・' marker, and an empty list yields the heading alone.
		StringBuilder sb = new StringBuilder(BuilderInfo.getInstance().getFormatString(2315));
		sb.append("\n");
		for (String name : templateNames)
		{
			sb.append('・').append(name).append("\n");
		}
		return sb.toString();
	}

	private static List<String> getTemplateNames(File tempDir)
	{
		// In NAME_ONLY mode the one parser gathers names across every parse call, and
		// getTemplateNames reads the combined list at the end.
		WizardParser parser = new WizardParser(WizardParser.ParseMode.NAME_ONLY);
		WizardManager.WizardFileFilter wizardFileFilter = new WizardManager.WizardFileFilter();
		List<File> searchDirList = new ArrayList<File>();
		searchDirList.add(tempDir);

		// Only the temporary root and its direct subdirectories are searched. Wizard files nested
		// deeper are copied but not listed.
		File[] subDirArray = tempDir.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				return Files.isDirectory(file.toPath());
			}
		});
		searchDirList.addAll(new ArrayList<File>(Arrays.asList(subDirArray)));

		for (File dir : searchDirList)
		{
			File[] xwzFiles = dir.listFiles(wizardFileFilter);
			if (xwzFiles != null)
				parse(parser, xwzFiles);
		}
		return parser.getTemplateNames();
	}

	private static void parse(WizardParser parser, File[] xwzFiles)
	{
		for (File xwzFile : xwzFiles)
		{
			try
			{
				// A file that fails to parse is printed and skipped, so the other files are still
				// listed.
				parser.parse(xwzFile);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
