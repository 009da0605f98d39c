/*
 * Collects regular files from subdirectories of one base directory, filtered by include and
 * exclude name patterns. The factory rejects a base that is not an existing directory. Each
 * addSubDir call appends its matches in sorted order, so the result lists files in call order and
 * then in name order within each call.
 */
package com.pelvonia.asteria.version;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

public class FileSet
{
	private File _base;
	
	private ArrayList<File> _files = new ArrayList<File>();
	
	public static FileSet newInstance(File base) throws FileNotFoundException
	{
		if ( null == base || !base.exists() || !base.isDirectory() )
		{
			throw new FileNotFoundException("Directory[" + base + "] is not found!"); 
		}
		return new FileSet(base);
	}
	
	public void addSubDir(String subDir, String incPattern, String excPattern)
		throws FileNotFoundException
	{
		if ( null == subDir )
		{
			subDir = "";
		}
		File sub = new File(_base, subDir);
		if ( null == sub || !sub.exists() || !sub.isDirectory() )
		{
			throw new FileNotFoundException("Directory[" + sub + "] is not found!"); 
		}
		
		File[] files = sub.listFiles(new PatternFileFilter(incPattern, excPattern));
		Arrays.sort(files);
			
		for ( int i = 0; i < files.length; i++ )
		{
			// Directories are skipped, and contains uses File.equals, so a file matched by two dir
			// entries is kept once.
			if ( files[i].isFile()  && !_files.contains(files[i]) )
			{
				_files.add(files[i]);
			}
		}
	}

	public File[] getFiles()
	{
		return _files.toArray(new File[_files.size()]);
	}
	
	private FileSet(File base)
	{
		_base = base;
	}
}
