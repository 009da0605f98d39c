/*
 * Resolves entities by appending the system id to each registered base path and opening the result
 * as a file; the public id and base URI are ignored.
 */
package com.pelvonia.asteria.util.xml;

import com.pelvonia.ipex.parser.EntityResolver;
import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.stream.InputStreamByFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * EntityResolver의 구현. 
 * 
 */
public class EntityResolverImpl extends EntityResolver
{
	private Vector<String> _entityBasePathList = new Vector<String>();
	
	
	public EntityResolverImpl()
	{
	}

	public void appendEntityBasePath(String path)
	{
		_entityBasePathList.add(path);
	}

	public boolean removeEntityBasePath(String path)
	{
		return _entityBasePathList.remove(path);
	}
	
	public void clearEntityBasePath()
	{
		_entityBasePathList.clear();
	}
	
	public int getSizeOfEntityBasePath()
	{
		return _entityBasePathList.size();
	}
	
	/** inherits javadoc comment */
	public InputStream resolveEntity(String publicid, String systemid, String baseURI)
	{
		InputStream istream = null;

		// Every base path is tried and a later success replaces an earlier one, so the last path
		// holding the file wins; e.g. "dtd" with "a.dtd" opens "dtd" + File.separator + "a.dtd".
		// Returns null when no path opens.
		for (Enumeration<String> enumeration = _entityBasePathList.elements() ; enumeration.hasMoreElements() ;) {
			String path = enumeration.nextElement();
			if (!path.endsWith(File.separator))
				path += File.separator;
			path += systemid;
			try
			{
				istream = new InputStreamByFile(path);
			}
			catch (FileNotFoundException e)
			{
			}
		}
		return istream;
	}
}
