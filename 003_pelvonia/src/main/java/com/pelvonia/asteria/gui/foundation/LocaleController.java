/*
 * Maps base file and directory names to their language-specific variants for the current location
 * entry. It falls back first to the configured default entry and then to the unchanged name. A
 * file gets the entry suffix appended to its name, and a directory gets a subdirectory named after
 * the entry identifier. The install and user-home helpers resolve a relative path against
 * directories from ClientPathManager and then apply the same lookup. Subclasses supply the entry
 * through setLocationEntry.
 */
package com.pelvonia.asteria.gui.foundation;

import com.pelvonia.asteria.gui.util.ClientPathManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public abstract class LocaleController
{
	public static final char SUFFIX_PERIOD = '.';

	protected LocationEntry _entry;

	protected void setLocationEntry( LocationEntry entry ) {
		_entry = entry;
	}

	public LocationEntry getLocationEntry() {
		return _entry;
	}

	public Locale getLocale() {
		return _entry.getLocale();
	}

	public String getFileName( String filename ) {
		return getFileName( filename, _entry );
	}

	/**
	 * For example, help.html with an entry whose identifier is ja yields help.html.ja.
	 */
	public String getFileName( String filename, LocationEntry entry ) {
		String suffix = entry.getSuffix();
		StringBuilder path = new StringBuilder( filename.length() + suffix.length() );
		path.append( filename )
			.append( suffix );
		return path.toString();
	}

	public String getDirName( String dirname ) {
		return getDirName( dirname, _entry );
	}

	/**
	 * For example, docs with identifier ja yields docs/ja where the separator is a slash.
	 */
	public String getDirName( String dirname, LocationEntry entry ) {
		String dir = entry.getDirectory();
		StringBuilder path = new StringBuilder( dirname.length() + File.separator.length() + dir.length() );
		return path.append( dirname )
					.append( File.separator )
					.append( dir ).toString();
	}

	public File getFile( File file ) {
		return getFile( file, Location.getLocation().getDefault() );
	}

	/**
	 * Tries the current entry's variant first, then the default entry's variant, and returns the
	 * first one that exists on disk. If neither exists, or defaultEntry is null and the first
	 * variant is missing, it returns the original file.
	 */
	public File getFile( File file, LocationEntry defaultEntry )
	{
		if ( file == null ) return null;
		File parent = file.getParentFile();
		File f = new File( parent, getFileName( file.getName() ) );
		if ( f.exists() ) return f;
		if ( defaultEntry != null ) {
			f = new File( parent, getFileName( file.getName(), defaultEntry ) );
			if ( f.exists() ) return f;
		}
		return file;
	}

	/**
	 * Uses the same lookup order as getFile, but always falls back to the Location default entry.
	 */
	public File getDirectory( File dir )
	{
		if ( dir == null ) return null;
		File parent = dir.getParentFile();
		File d = new File( parent, getDirName( dir.getName() ) );
		if ( d.exists() ) return d;
		d = new File( parent, getDirName( dir.getName(), Location.getLocation().getDefault() ) );
		if ( d.exists() ) return d;
		return dir;
	}

	////////////////////////////////////////////////////////////////////////////////

	public File getInstalledDirectory( String filepath ) {
		return getDirectory( new File( ClientPathManager.getInstallDir(), filepath ) );
	}

	/**
	 * When the canonical path can't be computed, returns the filepath argument as given, not an
	 * absolute path.
	 */
	public String getInstalledDirectoryPath( String filepath ) {
		try {
			return getInstalledDirectory( filepath ).getCanonicalPath();
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
		return filepath;
	}

	public File getInstalledFile( String filepath ) {
		return getFile( new File( ClientPathManager.getInstallDir(), filepath ) );
	}

	public String getInstalledFilePath( String filepath ) {
		try {
			return getInstalledFile( filepath ).getCanonicalPath();
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
		return filepath;
	}

	////////////////////////////////////////////////////////////////////////////////

	public File getUserHomeDirectory( String filepath ) {
		return getDirectory( new File( ClientPathManager.getUserRootDir(), filepath ) );
	}

	public String getUserHomeDirectoryPath( String filepath ) {
		try {
			return getUserHomeDirectory( filepath ).getCanonicalPath();
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
		return filepath;
	}

	public File getUserHomeFile( String filepath ) {
		return getFile( new File( ClientPathManager.getUserRootDir(), filepath ) );
	}

	public String getUserHomeFilePath( String filepath ) {
		try {
			return getUserHomeFile( filepath ).getCanonicalPath();
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
		return filepath;
	}
}
