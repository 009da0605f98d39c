/*
 * Builds a FileSet from an XML description read with a SAX parser. Every load overload funnels
 * into load(File, InputStream). The URL and File variants open a stream and close it in finally,
 * and the one-argument variant reads a resource bundled on the class path. The handler calls
 * addSubDir once per dir element, in document order, passing its name, include and exclude
 * attributes; all other elements are ignored.
 */
package com.pelvonia.asteria.version;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 Example of fileset XML format file

 <pre>
 &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 &lt;fileset&gt;
   &lt;dir name="asteria" include="*.jar *.zip" exclude="" /&gt;
 &lt;/fileset&gt;
 </pre>
 */
public class FileSetLoader
{
	private static final String ELEM_DIR = "dir";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_INCLUDE = "include";
	private static final String ATTR_EXCLUDE = "exclude";
	
	private static final String FILESET_FILENAME = "/META-INF/asteria/libfiles.xml";
	
	
	public static FileSet load(File base, InputStream is) 
		throws ParserConfigurationException, SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// external entities and DTDs are not needed to read a fileset
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = factory.newSAXParser();
		
		// The base directory is checked before parsing, so a missing base fails without reading
		// the stream.
		FileSet fs = FileSet.newInstance(base);
		
		parser.parse(is, new FileSetHandler(fs));
		return fs;
	}
	
	public static FileSet load(File base) 
		throws FileNotFoundException, ParserConfigurationException, SAXException, IOException
	{
		// The leading slash makes Class.getResource look from the class-path root rather than this
		// class's package.
		return load(base, FileSetLoader.class.getResource(FILESET_FILENAME));
	}
	
	public static FileSet load(File base, File pattern)
		throws ParserConfigurationException, SAXException, IOException
	{
		InputStream is = new BufferedInputStream(new FileInputStream(pattern));
		try
		{
			return load(base, is);
		}
		finally
		{
			// Close errors are swallowed so they never replace the parse result or the exception
			// thrown by the parse.
			try 
			{
				is.close(); 
			} 
			catch ( IOException e ) { }
		}
	}
	
	public static FileSet load(File base, URL pattern)
		throws FileNotFoundException, ParserConfigurationException, SAXException, IOException
	{
		InputStream is = pattern.openStream();
		try
		{
			return load(base, is);
		}
		finally
		{
			try 
			{ 
				is.close(); 
			} 
			catch ( IOException e ) { }
		}
	}
	
	private FileSetLoader()
	{
	}
	
	private static class FileSetHandler extends DefaultHandler
	{
		FileSet _fs; 
		
		private FileSetHandler(FileSet fs)
		{
			_fs = fs;
		}
		
		public void startElement(String uri, String localName, String qName, Attributes attributes) 
			throws SAXException
		{
			// The qualified name is compared, so a prefixed element such as x:dir does not match.
			if ( !ELEM_DIR.equals(qName) )
			{
				return;
			}
			
			// Absent attributes come back as null; a null name means the base directory itself,
			// and null patterns become match-all include and no exclude in PatternFileFilter.
			String subDir = attributes.getValue(ATTR_NAME);
			String includePattern = attributes.getValue(ATTR_INCLUDE);
			String excludePattern = attributes.getValue(ATTR_EXCLUDE);
			
			try
			{
				_fs.addSubDir(subDir, includePattern, excludePattern);
			} 
			catch (FileNotFoundException e)
			{
				// A missing subdirectory is reported and skipped, and parsing continues with the
				// next dir element.
				e.printStackTrace();
			}
		}
	}
}
