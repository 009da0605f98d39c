/*
 * Holds what was read from one jar: its path, a version string, a timestamp and the manifest's
 * per-entry attribute sections. Filename and size are computed from the path on each call, so size
 * reflects the file at call time; with a null path they return null and 0.
 */
package com.pelvonia.asteria.version;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.jar.Attributes;

public class JarFileInfo
{
	private File _path;
	
	private String _version;
	
	private Date _timestamp;
	
	private Map<String, Attributes> _entries;
	
	public JarFileInfo(File path, String version, Date timestamp, Map<String, Attributes> entries)
	{
		_path = path;
		_version = version;
		_timestamp = timestamp;
		_entries = entries;
	}
	
	public File getPath()
	{
		return _path;
	}
	
	public String getFilename()
	{
		if ( null == _path )
		{
			return null;
		}
		return _path.getName();
	}
	
	public long getFileSize()
	{
		if ( null == _path )
		{
			return 0;
		}
		// File.length returns 0 when the file no longer exists.
		return _path.length();
	}
	
	public String getVersion()
	{
		return _version;
	}
	
	public Date getTimestamp()
	{
		return _timestamp;
	}
	
	public Map<String, Attributes> getManifestEntries()
	{
		return _entries;
	}
	
	public int hashCode()
	{
		return _path.hashCode();
	}
	
	public String toString()
	{
		return "[Path=" + _path
			 + ", Filename=" + getFilename()
			 + ", Size=" + getFileSize()
			 + ", Version=" + _version
			 + ", Timestamp=" + _timestamp + "]";
	}
}
