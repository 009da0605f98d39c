/*
 * SAX handler that makes recoverable parse errors fatal and resolves external entities to input
 * streams. resolveEntity opens non-file URLs directly. File URLs and system IDs that do not parse
 * as a URL become a file name, which is looked up under baseDirectory first by its relative path
 * and then by its bare name.
 */
package com.pelvonia.asteria.usutils.xml;

import com.pelvonia.asteria.usutils.URLEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class BaseDirectoryResolver extends DefaultHandler {

	private String baseDirectory;

	public BaseDirectoryResolver(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	/**
	 * Rethrowing stops parsing on recoverable errors, which DefaultHandler would otherwise ignore.
	 */
	public void error(SAXParseException e) throws SAXException {
		throw e;
	}

	public void fatalError(SAXParseException e) throws SAXException {
		throw e;
	}

	public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
		try{
			URL uri = null;
			try {
				// Relative or malformed IDs fail here and leave uri null, so the system ID is then
				// used as a plain file name.
				uri = new URI(systemId).toURL();
			} catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
			}
			String filename = null;
			if (uri != null) {
				if (uri.getProtocol().equalsIgnoreCase("file")) {
					filename = uri.getFile();
					URLEncoder enc = new URLEncoder();
					filename = enc.decode(filename);//decoding
					// The working directory is the parent of a dummy name's absolute path. With
					// '/' separators it can be cut from the URL path, e.g. /work/app/dtd/a.dtd
					// under /work/app becomes dtd/a.dtd.
					String cwd = new File(new File("foo").getAbsolutePath()).getParent();
					cwd = cwd.replace(File.separatorChar, '/');
					int index = filename.lastIndexOf(cwd);
					if (index != -1) {
						filename = filename.substring(index + cwd.length() + 1);
					}
				}
				else {
					return new InputSource(uri.openStream());
				}
			}
			else {
				filename = systemId;
			}
			if(filename == null){
				throw new IOException("Couldn't find entity " + systemId);
			}
			File thisFile = new File(filename);
			File entityFile = null;
			if (thisFile.isAbsolute()) {
				entityFile = thisFile;
			}
			else {
				entityFile = new File(baseDirectory, filename);
			}
			if (entityFile.exists()) {
				InputSource is = new InputSource(new FileInputStream(entityFile));
				return is;
			}
			else {
				// The fallback keeps only the last name, e.g. dtd/a.dtd becomes
				// baseDirectory/a.dtd.
				filename = new File(uri != null ? uri.getFile() : filename).getName();
				entityFile = new File(baseDirectory, filename);
				if (entityFile.exists()) {
					InputSource is = new InputSource(new FileInputStream(entityFile));
					return is;
				}
				else {
					throw new IOException("Couldn't find file " + entityFile.getAbsolutePath());
				}
			}
		}catch (IOException e) {
			throw new SAXException(e);
		}
	}
}
