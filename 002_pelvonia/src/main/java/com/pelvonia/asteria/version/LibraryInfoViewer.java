/*
 * Command-line tool that prints version details of the libraries under a base directory. main
 * parses the arguments and validates the base directory and the optional pattern file. It then
 * loads a FileSet from that file or from the bundled default. For each jar it prints the path,
 * name, size, version, timestamp and any manifest sections carrying an Implementation-Version, and
 * it ends with the files that could not be read.
 */
package com.pelvonia.asteria.version;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;

public class LibraryInfoViewer
{
	public static void main(String[] args)
	{
		printHeader();
		
		if ( 0 == args.length )
		{
			printUsage();
			// With no arguments, the usage is shown and the program exits with status 0.
			System.exit(0);
		}
		
		File baseDir = null;
		File patternFile = null;
		
		// Arguments are read in order and the last of each kind wins; for "a b -f:p" the base is b
		// and the pattern file is p.
		for ( int i = 0; i < args.length; i++ )
		{
			if ( args[i].startsWith("-f:") )
			{
				patternFile = new File(args[i].substring("-f:".length()));
			}
			else
			{
				baseDir = new File(args[i]);
			}
		}
		
		if ( null == baseDir || !baseDir.exists() || !baseDir.isDirectory() )
		{
			System.err.println("Invalid <base directory> : " + baseDir);
			printUsage();
			// Invalid input also exits with status 0; only an exception while loading gives status
			// 1.
			System.exit(0);
		}
		
		if ( null != patternFile && !patternFile.exists() )
		{
			System.err.println("<fileset pattern file> not exists : " + patternFile);
			printUsage();
			System.exit(0);
		}
		
		try
		{
			ArrayList<File> failedList = new ArrayList<File>();
			FileSet fs = null;
			
			if ( null != patternFile )
			{
				fs = FileSetLoader.load(baseDir, patternFile);
			}
			else
			{
				fs = FileSetLoader.load(baseDir);
			}
			
			JarFileInfo[] infos = JarInfoLoader.getJarFileInfo(fs, failedList);
			printJarFileInfo(infos);
			printFailedFileList(failedList);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	private static void printHeader()
	{
		System.out.println(ProductInfo.getName() + " Library Information Viewer : " + ProductInfo.getVersion());
		System.out.println(ProductInfo.getCopyright());
		System.out.println();
	}
	
	private static void printUsage()
	{
		System.out.println("Usage:java " + LibraryInfoViewer.class.getName() + " [OPTIONS] <base directory>");
		System.out.println("[OPTIONS]");
		System.out.println("-f:<fileset pattern file>");
	}
	
	private static void printJarFileInfo(JarFileInfo[] infos)
	{
		String path = null;
		Map<String, Attributes> mfEntries = null;
		Attributes attrs = null;
		String ver = null;

		for ( int i = 0; i < infos.length; i++ )
		{
			// toString serves as the fallback if the canonical path cannot be resolved; on success
			// the printed path is absolute, with symbolic links resolved.
			path = infos[i].toString();
			try 
			{ 
				path = infos[i].getPath().getCanonicalPath(); 
			} 
			catch ( IOException e ){}
			
			System.out.println("[" + path + "]");
			System.out.println("\tPath=" + path);
			System.out.println("\tFilename=" + infos[i].getFilename());
			System.out.println("\tFileSize=" + infos[i].getFileSize());
			System.out.println("\tVersion=" + infos[i].getVersion());
			System.out.println("\tTimestamp=" + infos[i].getTimestamp());
			
			mfEntries = infos[i].getManifestEntries();
			if ( null != mfEntries )
			{
				// MANIFEST에 정의된 Implementation Version을 프린트.
				for ( Iterator<Map.Entry<String, Attributes>> itr = mfEntries.entrySet().iterator();
						itr.hasNext();
					)
				{
					Map.Entry<String, Attributes> entry = itr.next();
					attrs = entry.getValue();
					// Sections without this attribute are skipped, so a jar may print no sections
					// at all.
					ver = attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
					if ( null != ver )
					{
						System.out.println("\t[" + entry.getKey() + "]");
						// Attributes.Name prints as the header name, Implementation-Version.
						System.out.println("\t\t" + Attributes.Name.IMPLEMENTATION_VERSION + "=" + ver);
					}
				}
			}
		}
	}

	private static void printFailedFileList(ArrayList<File> list)
	{
		// When every file loaded, nothing is printed, not even the heading.
		if ( null == list || 0 == list.size() )
		{
			return;
		}
		System.out.println();
		System.out.println("-------------- Failed to load jar info --------------");
		
		for ( Iterator<File> itr = list.iterator(); itr.hasNext(); )
		{
			System.out.println(itr.next().toString());
		}
	}
	
	private LibraryInfoViewer()
	{
	
	}
}
