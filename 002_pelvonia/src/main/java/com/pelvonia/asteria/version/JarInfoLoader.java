/*
 * Reads version information from jar files, one at a time or in bulk from a directory or a
 * FileSet. The single-file method opens the jar, derives the version and timestamp from fixed
 * META-INF entries, takes the manifest's entries map and closes the jar in finally. The bulk
 * methods call it for each file and collect the successes in file order. Each file that throws
 * IOException goes to failedList when one is given.
 */
package com.pelvonia.asteria.version;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarInfoLoader
{
	private static final String BUILD_NUMBER_FILE = "META-INF/asteria/build.number";
	private static final String VERSION_FILE = "META-INF/asteria/version.xml";
	private static final String MANIFEST_FILE = "META-INF/MANIFEST.MF";
	
	
	public static JarFileInfo getJarFileInfo(File file) throws IOException 
	{
		if ( null == file || !file.exists() || !file.isFile() )
		{
			throw new FileNotFoundException(file + " is not found!");
		}

		// The false argument turns signature verification off, so signed jars are read without
		// checking their signatures.
		JarFile jar = new JarFile(file, false);
		try
		{
			String ver = getJarVersion(jar);
			Date timestamp = getJarTimestamp(jar);

			Manifest manifest = jar.getManifest();
			
			// A jar without a manifest yields null entries, which LibraryInfoViewer checks before
			// printing.
			return new JarFileInfo(file, ver, timestamp, null != manifest ? manifest.getEntries() : null);
		}
		finally
		{
			jar.close();
		}
	}
	
	public static JarFileInfo[] getJarFileInfo(File dir, boolean includeSubDir, List<File> failedList) 
		throws FileNotFoundException
	{
		if ( null == dir || !dir.exists() || !dir.isDirectory() )
		{
			throw new FileNotFoundException("Directory[" + dir + "] is not found!");
		}

		ArrayList<File> files = new ArrayList<File>();
		VersionUtil.createFileList(dir, files, includeSubDir);
		
		ArrayList<JarFileInfo> infos = new ArrayList<JarFileInfo>(files.size());
		File file = null;
		JarFileInfo info = null;
		
		for ( Iterator<File> itr = files.iterator(); itr.hasNext(); )
		{
			file = itr.next();
			
			try
			{
				info = getJarFileInfo(file);
			}
			catch ( IOException e )
			{
				// With a null failedList, failures are dropped and only the successes are
				// returned.
				if ( null != failedList )
				{
					failedList.add(file);
				}
				continue;
			}
			
			if ( null != info )
			{
				infos.add(info);
			}
		}
		
		return infos.toArray(new JarFileInfo[infos.size()]);
	}
	
	public static JarFileInfo[] getJarFileInfo(FileSet fs, List<File> failedList)
	{
		File[] files = fs.getFiles();
		ArrayList<JarFileInfo> infos = new ArrayList<JarFileInfo>(files.length);
		JarFileInfo info = null;
		
		for ( int i = 0; i < files.length; i++ )
		{
			try
			{
				info = getJarFileInfo(files[i]);
			}
			catch ( IOException e )
			{
				if ( null != failedList )
				{
					failedList.add(files[i]);
				}
				continue;
			}
			
			if ( null != info )
			{
				infos.add(info);
			}
		}

		return infos.toArray(new JarFileInfo[infos.size()]);
	}

	
	// version comes from build.number, then version.xml, then the manifest
	private static String getJarVersion(JarFile jar) throws IOException
	{
		// Build number takes priority, so a jar holding both build.number and version.xml reports
		// only the build.number value.
		JarEntry entry = jar.getJarEntry(BUILD_NUMBER_FILE);
		if ( null != entry )
		{
			return VersionUtil.loadVersionAsString(jar.getInputStream(entry));
		}
		entry = jar.getJarEntry(VERSION_FILE);
		if ( null != entry )
		{
			return VersionUtil.loadVersionAsXml(jar.getInputStream(entry));
		}
		entry = jar.getJarEntry(MANIFEST_FILE);
		if ( null != entry )
		{
			// The entry lookup only decides whether to try; the version itself comes from the
			// parsed Manifest object.
			return VersionUtil.loadVersionAsManifest(jar.getManifest());
		}
		
		// Returns null when none of the three entries exist, and JarFileInfo keeps that null.
		return null;
	}
	
	// timestamp of the first version file found, else of the latest entry
	private static Date getJarTimestamp(JarFile jar)
	{
		// Checks entries in the same order as getJarVersion.
		Date timestamp = VersionUtil.getJarEntryTime(jar, BUILD_NUMBER_FILE);
		if ( null != timestamp )
		{
			return timestamp;
		}
		timestamp = VersionUtil.getJarEntryTime(jar, VERSION_FILE);
		if ( null != timestamp )
		{
			return timestamp;
		}
		timestamp = VersionUtil.getJarEntryTime(jar, MANIFEST_FILE);
		if ( null != timestamp )
		{
			return timestamp;
		}
		// Used for jars with none of the three files; VersionUtil picks the most recent entry
		// time.
		timestamp = VersionUtil.getLatestJarEntryTime(jar);
		if ( null != timestamp )
		{
			return timestamp;
		}
		return null;
	}
	
	private JarInfoLoader()
	{
	}
}
