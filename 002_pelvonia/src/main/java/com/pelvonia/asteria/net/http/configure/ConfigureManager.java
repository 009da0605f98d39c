/*
 * Loads an XML configuration through ResourceManager into a JDOM document and hands out host,
 * context and filter wrappers that read and edit elements of that document in place. It writes the
 * document back to a deploy file. The wrappers hold no copies, so every edit made through them
 * changes the document held here and reaches disk only when save is called. Wrappers keep the
 * elements they were given, so after a second load they still point into the earlier document.
 */
package com.pelvonia.asteria.net.http.configure;

import com.pelvonia.asteria.iframework.res.ResourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/*
	<host name="" enable="false">
		<context path="" enable="false" docBase="" docRoot="" class="" bodysize="">
			<filter enable="false" class="" pattern="">
				<param name="">value</param>
			</filter>
			<param name="">value</param>
		</context>
		<filter enable="false" class="" pattern="">
			<param name="">value</param>
		</filter>
	</host>
*/
public class ConfigureManager
{
	private Document _document;
	private Element _rootElement;
	
	private String _filename;
	
	public ConfigureManager(String filename) throws Exception
	{
		load(filename);
	}
	
	public HostWrapper hostWrapper(Element element)
	{
		return new HostWrapper(this, element);
	}
	
	public ContextWrapper contextWrapper(Element element)
	{
		return new ContextWrapper(this, element);
	}
	
	public FilterWrapper filterWrapper(Element element)
	{
		return new FilterWrapper(this, element);
	}
	
	public void load(String filename) throws Exception
	{
		_filename = filename;
		try ( InputStream is = ResourceManager.getInstance().getResourceStreamByFileName(_filename, null) ) {
			// The reader is a non-validating Xerces SAX parser, named by its class.
			SAXBuilder builder = new SAXBuilder(new XMLReaderSAX2Factory(false,"org.apache.xerces.parsers.SAXParser"));
			// Do not resolve external entities or DTDs
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			_document = builder.build(is);
		};
		_rootElement = _document.getRootElement();
	}
	
	public void save() throws Exception
	{
		// Writes to the deploy file for the name last passed to load.
		save(_filename);
	}
	
	public void save(String filename) throws Exception
	{
		// a fresh data folder has no folder for the deploy file yet
		File file = ResourceManager.getInstance().getDeployFileByFileName(filename);
		file.getParentFile().mkdirs();
		try ( OutputStream os = new FileOutputStream(file) ) {
			// Starting from the raw format, the settings below add two-space indenting, CRLF line
			// ends, UTF-8 and normalized whitespace in text.
			Format format = Format.getRawFormat();
			format.setIndent("  ");
			format.setLineSeparator("\r\n");
			format.setEncoding("utf-8");
			format.setTextMode(Format.TextMode.NORMALIZE);
			XMLOutputter outputter = new XMLOutputter(format);
			outputter.output(_document, os);
		}
	}
	
	public HostWrapper getDefaultHost()
	{
		// Without any host element, the root itself acts as the default host, so contexts and
		// filters may sit directly under it. Otherwise the first host with a missing or empty name
		// wins, and null comes back when every host is named.
		List list = _rootElement.getChildren("host");
		if (list == null || list.size() == 0)
			return hostWrapper(_rootElement);
		
		for (Iterator iter = list.iterator(); iter.hasNext(); ) {
			Element elem = (Element)iter.next();
			String name = elem.getAttributeValue("name");
			if (name == null || name.length() == 0)
				return hostWrapper(elem);
		}
		
		return null;
	}
	
	public static String normalizePath(String path)
	{
		// The result has one leading slash and no trailing slash, e.g. "docs/" becomes "/docs".
		// The root "/" is returned unchanged because stripping its slash would leave it empty. At
		// most one slash is added at the front or removed from the end.
		if (path.equals("/")) return path;
		
		if (! path.startsWith("/"))
			path = "/"+path;
		if (path.endsWith("/"))
			path = path.substring(0, path.length()-1);
		
		return path;
	}
}
