package com.pelvonia.asteria.version;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads version strings from build.number, version.xml and manifests, and entry times of jars.
 */
public class VersionUtil
{
	private static final String KEY_BUILD_NUMBER = "build.number";
	private static final String KEY_VERSION = "version";

	/**
	 * build.number holds either the bare version on its first non-comment line, or properties
	 * lines where build.number (else version) names it. The stream is closed; null when empty.
	 */
	public static String loadVersionAsString(InputStream is) throws IOException
	{
		String first = null;
		String version = null;
		try ( BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)) )
		{
			String line;
			while ( (line = br.readLine()) != null )
			{
				line = line.trim();
				if ( line.length() == 0 || line.startsWith("#") || line.startsWith("!") )
				{
					continue;
				}
				int eq = line.indexOf('=');
				if ( eq < 0 )
				{
					if ( first == null )
					{
						first = line;
					}
					continue;
				}
				String key = line.substring(0, eq).trim();
				String value = line.substring(eq + 1).trim();
				if ( KEY_BUILD_NUMBER.equals(key) )
				{
					return value;
				}
				if ( KEY_VERSION.equals(key) || key.endsWith("." + KEY_VERSION) )
				{
					version = value;
				}
			}
		}
		return version != null ? version : first;
	}

	/**
	 * version.xml: the version attribute of the root, else the text of the first version element,
	 * else the root's text. The stream is closed.
	 */
	public static String loadVersionAsXml(InputStream is) throws IOException
	{
		try ( InputStream in = is )
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			Element root = dbf.newDocumentBuilder().parse(in).getDocumentElement();
			if ( root.hasAttribute(KEY_VERSION) )
			{
				return root.getAttribute(KEY_VERSION).trim();
			}
			NodeList list = root.getElementsByTagName(KEY_VERSION);
			if ( list.getLength() > 0 )
			{
				return list.item(0).getTextContent().trim();
			}
			String text = root.getTextContent().trim();
			return text.length() == 0 ? null : text;
		}
		catch ( ParserConfigurationException | SAXException e )
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Implementation-Version, else Specification-Version of the main attributes; null if neither.
	 */
	public static String loadVersionAsManifest(Manifest manifest)
	{
		if ( manifest == null )
		{
			return null;
		}
		Attributes attrs = manifest.getMainAttributes();
		String ver = attrs.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
		if ( ver == null )
		{
			ver = attrs.getValue(Attributes.Name.SPECIFICATION_VERSION);
		}
		return ver;
	}

	/**
	 * Adds the jar files of dir to files, in name order, descending into sub folders when asked.
	 */
	public static void createFileList(File dir, List<File> files, boolean includeSubDir)
	{
		File[] list = dir.listFiles();
		if ( list == null )
		{
			return;
		}
		Arrays.sort(list);
		for ( File f : list )
		{
			if ( f.isDirectory() )
			{
				if ( includeSubDir )
				{
					createFileList(f, files, includeSubDir);
				}
			}
			else if ( f.getName().toLowerCase().endsWith(".jar") )
			{
				files.add(f);
			}
		}
	}

	/**
	 * Modification time of the named entry; null when it is missing or has no time.
	 */
	public static Date getJarEntryTime(JarFile jar, String name)
	{
		JarEntry entry = jar.getJarEntry(name);
		if ( entry == null || entry.getTime() < 0 )
		{
			return null;
		}
		return new Date(entry.getTime());
	}

	/**
	 * Latest modification time over all entries; null for a jar without timed entries.
	 */
	public static Date getLatestJarEntryTime(JarFile jar)
	{
		long latest = -1;
		for ( Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); )
		{
			long t = e.nextElement().getTime();
			if ( t > latest )
			{
				latest = t;
			}
		}
		return latest < 0 ? null : new Date(latest);
	}

	private VersionUtil()
	{
	}
}
