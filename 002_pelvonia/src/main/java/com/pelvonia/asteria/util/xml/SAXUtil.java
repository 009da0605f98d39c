/*
 * Builds SAX XMLReaders and InputSources for one of two parser libraries, chosen by a static
 * setting that all instances share. setLibrary changes the choice for the whole process. Readers
 * and input sources made afterwards follow it, so both should be created under the same setting.
 */
package com.pelvonia.asteria.util.xml;

import com.pelvonia.ipex.sax.InputSourceImpl;
import com.pelvonia.ipex.sax.XMLReaderImpl;
import com.pelvonia.ipex.stream.InputStreamByFile;
import com.pelvonia.ipex.stream.InputStreamByStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SAXUtil {
	/**
	 * Xerces
	 */
	public static final int USE_XERCES = 1;

	/**
	 * IPEX
	 */
	public static final int USE_IPEX = 2;

	/**
	 * Static, so setLibrary also affects instances that already exist.
	 */
	private static int _library = USE_XERCES;
	private static String SAX_PROPERTY = "javax.xml.parsers.SAXParserFactory";

	/**
	 * @param value USE_XERCES or USE_IPEX
	 */
	public static void setLibrary(int value) {
		switch (value) {
		case 1:
			// Sets the JAXP system property so that SAXParserFactory.newInstance picks the Xerces
			// factory. Value 2 leaves the property unchanged.
			System.setProperty(SAX_PROPERTY, "org.apache.xerces.jaxp.SAXParserFactoryImpl");
			break;
		case 2:
			break;
		default:
			throw new IllegalArgumentException(Integer.toString(value));
		}
		_library = value;
	}

	/**
	 * @return SAXUtil instance
	 */
	public static SAXUtil newInstance() {
		return new SAXUtil();
	}

	private SAXUtil() {
	}

	/**
	 * Returns null if the JAXP parser cannot be configured or created, so callers must check the
	 * result. The JAXP path is namespace-aware.
	 */
	public XMLReader newXMLReader() {
		switch (_library) {
		case 1:
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				return factory.newSAXParser().getXMLReader();
			} catch (SAXException e) {
				return null;
			} catch (ParserConfigurationException e) {
				return null;
			}
		case 2:
			return new XMLReaderImpl();
		default:
			return null;
		}
	}

	public InputSource getInputSource(File file) throws FileNotFoundException {
		switch (_library) {
		case 1:
			// The file is opened here, so FileNotFoundException comes from this call.
			return new InputSource(new BufferedInputStream(new FileInputStream(file)));
		case 2:
			return new InputSourceImpl(new InputStreamByFile(file));
		default:
			return null;
		}
	}

	public InputSource getInputSource(InputStream stream) throws FileNotFoundException {
		switch (_library) {
		case 1:
			return new InputSource(new BufferedInputStream(stream));
		case 2:
			return new InputSourceImpl(new InputStreamByStream(stream));
		default:
			return null;
		}
	}
}
