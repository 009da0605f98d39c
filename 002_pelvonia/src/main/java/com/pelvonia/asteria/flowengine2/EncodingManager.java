/*
 * Configures character-encoding support in four parts: converter factory classes keyed by real
 * encoding name, read aliases added to the Xerces parser's encoding table, write aliases made by
 * constructing a converter factory with the alias, and per-instance property aliases. init either
 * registers three built-in factory aliases or loads an XML resource whose child elements
 * processRoot dispatches to the matching add method. The converter map and the Xerces table are
 * static and shared by every instance, while the property alias map belongs to one instance.
 */
package com.pelvonia.asteria.flowengine2;

import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.iconv.CP932ConverterFactory;
import com.pelvonia.iconv.ConverterFactory;
import com.pelvonia.iconv.ShiftJISConverterFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.util.EncodingMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EncodingManager 
{
	private static final String EL_CONVERTER_MAP = "ConverterMap";
	private static final String EL_CONVERTER = "Converter";
	private static final String EL_XML_READ_ALIAS = "XMLReadAlias";
	private static final String EL_XML_WRITE_ALIAS = "XMLWriteAlias";
	private static final String EL_ENCODING_PROPERTY_ALIAS = "EncodingPropertyAlias";
	private static final String EL_ENCODING = "Encoding";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_CLASS = "class";
	private static final String ATTR_ALIAS = "alias";
	private static final String ATTR_REAL = "real";
	
	private static final Logger log = new Logger("com.pelvonia.asteria.flow.EncodingManager", EngineInfo.getInstance());
	
	// real encoding name -> ConverterFactory class
	private static Map<String,Class<? extends ConverterFactory>> _converterMap = new HashMap<String,Class<? extends ConverterFactory>>();

	// Derives the ConverterFactory class from the encoding name (hyphens removed), or null if none exists
	private static Class<? extends ConverterFactory> getFactoryClass(String realName)
	{
		// Builds the class name from the upper-cased name with every hyphen removed. For example,
		// "Shift-JIS" gives "com.pelvonia.iconv.SHIFTJIS_ConverterFactory".
		StringBuilder enc = new StringBuilder(realName.toUpperCase());
		
		// Hyphens are deleted from the last one backward, so deleting one never shifts the
		// positions of those still to be removed.
		for (int i = realName.lastIndexOf('-'); i != -1; i = realName.lastIndexOf('-', i - 1)) {
			enc.deleteCharAt(i);
		}
		
		enc.insert(0, "com.pelvonia.iconv.");
		enc.append("_ConverterFactory");
		
		// A missing class or one that is not a ConverterFactory subtype both end in null, leaving
		// the caller to decide how to fail.
		try {
			return Class.forName(enc.toString()).asSubclass(ConverterFactory.class);
		} 
		catch (ClassNotFoundException cnfe) {
		}
		catch (ClassCastException cce) {
		}
		
		return null;
	}
	
	/**
	 * Loads converterName and registers it under realName, replacing any earlier entry; the map
	 * changes only when the class exists and extends ConverterFactory, otherwise
	 * IllegalStateException carries the class name and nothing is logged.
	 */
	public static synchronized void addConverterFactory(String realName, String converterName)
	{
		Class<? extends ConverterFactory> clazz;
		try {
			clazz = (Class<? extends ConverterFactory>) Class.forName(converterName).asSubclass(ConverterFactory.class);
			_converterMap.put(realName, clazz);
		} 
		catch (ClassNotFoundException x) {
			throw new IllegalStateException( converterName );
		}
		catch (ClassCastException x) {
			throw new IllegalStateException( converterName );
		}
		
		log.debug(22, "addConverterFactory", realName, converterName);
	}
	
	// XML Parser (Read)
	
	public static synchronized void addXMLReadAlias(String alias, String realName)
	{
		// The Xerces table is static, so the alias applies to every parser in the JVM and is
		// stored under its upper-cased form.
		EncodingMap.putIANA2JavaMapping(alias.toUpperCase(), realName);
		
		log.debug(22, "addXMLReadAlias", alias, realName);
	}
	
	// XML Parser (Write)
	
	public static synchronized void addXMLWriteAlias(String alias, String realName)
	{
		// An explicitly registered factory takes precedence; the derived class name is tried only
		// when realName has no ConverterFactory entry.
		Class<? extends ConverterFactory> clazz = (Class<? extends ConverterFactory>)_converterMap.get(realName);
		if (clazz == null) {
			clazz = getFactoryClass(realName);
		}
		
		if (clazz == null) {
			throw new IllegalStateException(realName);
		}
		
		try {
			Class<?>[] argClass = { String.class };
			Constructor<? extends ConverterFactory> constructor = clazz.getConstructor(argClass);
			
			Object[] arg = {alias};
			// The new instance is not stored here, so only what the constructor itself does has
			// lasting effect.
			constructor.newInstance(arg);
		} 
		catch (NoSuchMethodException x) {
			throw new IllegalStateException(realName);
		}
		catch (InstantiationException x) {
			throw new IllegalStateException(realName);
		}
		catch (IllegalAccessException x) {
			throw new IllegalStateException(realName);
		}
		catch (InvocationTargetException x) {
			throw new IllegalStateException(realName);
		}
		
		log.debug(22, "addXMLWriteAlias", alias, realName);
	}
	
	// Encoding Manager
	
	private Map<String,String> _encodingAliasMap = null;
	
	/**
	 * The map is created on first use, so getEncodingRealName must handle it still being null.
	 */
	public synchronized void addEncodingAlias(String alias, String realName)
	{
		if (_encodingAliasMap == null) {
			_encodingAliasMap = new HashMap<String,String>();
		}
		_encodingAliasMap.put(alias, realName);
		
		log.debug(22, "addEncodingPropertyAlias", alias, realName);
	}
	
	/**
	 * Unknown aliases pass through unchanged: with no entry for "X", the result is "X".
	 */
	public String getEncodingRealName(String alias)
	{
		if (_encodingAliasMap == null) {
			return alias;
		}
		String ret = _encodingAliasMap.get(alias);
		return (ret != null) ? ret : alias;
	}

	// XML parser
	
	public void init(String confName)
	{
		// The defaults are used only without a configuration name; once a resource is given, none
		// of these three aliases is added unless the resource lists it.
		if (confName == null || confName.length() <= 0) {
			// Windows-31J
			new CP932ConverterFactory("Windows-31J");
			new CP932ConverterFactory("MS932");
			// Shift JIS
			new ShiftJISConverterFactory("SJIS");
		}
		else {
			try {
				Document doc = ResourceManager.getInstance().getResourceDocument(confName);
				processRoot(doc.getDocumentElement());
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void processRoot(Element el)
	{
		Node node;
		
		// Only direct element children are examined, in document order, so a ConverterMap must
		// come before the XMLWriteAlias entries that rely on its classes; unknown element names
		// are ignored.
		for (node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String name = node.getLocalName();
				if (name.equals(EL_CONVERTER_MAP)) {
					processConverterMap((Element)node);
				}
				else if (name.equals(EL_XML_READ_ALIAS)) {
					processEncoding((Element)node, 0);
				}
				else if (name.equals(EL_XML_WRITE_ALIAS)) {
					processEncoding((Element)node, 1);
				}
				else if (name.equals(EL_ENCODING_PROPERTY_ALIAS)) {
					processEncoding((Element)node, 2);
				}
			}
		}
	}
	
	private void processConverterMap(Element el)
	{
		Node node;
		
		for (node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals(EL_CONVERTER)) {
				Element conv = (Element)node;
				// A missing attribute gives an empty string under DOM rules, which makes
				// Class.forName fail and stops init's processing through the resulting
				// IllegalStateException.
				String name = conv.getAttribute(ATTR_NAME);
				String clazz = conv.getAttribute(ATTR_CLASS);
				addConverterFactory(name, clazz);
			}
		}
	}

	private void processEncoding(Element el, int mode)
	{
		Node node;
		
		for (node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals(EL_ENCODING)) {
				Element enc = (Element)node;
				String alias = enc.getAttribute(ATTR_ALIAS);
				String real = enc.getAttribute(ATTR_REAL);
				// Mode 0 is read aliases, 1 write aliases, 2 property aliases; any other value
				// skips every entry.
				switch (mode) {
					case 0:
						addXMLReadAlias(alias, real);
						break;
					case 1:
						addXMLWriteAlias(alias, real);
						break;
					case 2:
						addEncodingAlias(alias, real);
						break;
				}
			}
		}
	}
}
