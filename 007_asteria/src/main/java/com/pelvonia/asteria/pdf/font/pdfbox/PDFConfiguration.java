/*
 * Holds the PDF font settings: a set of font root directories and an optional font cache size.
 * They come from an XML document whose root is PDFConfiguration, with FontRoot path and FontCache
 * size children. readConfiguration loads them at most once, from aspdf.xconf in the directory
 * given to setXconfDirectory if there is one, and otherwise from the named resource through the
 * base Configuration read. getFontRootPaths triggers that load itself if needed. build writes the
 * same structure back, so parse and build must stay in step.
 */
package com.pelvonia.asteria.pdf.font.pdfbox;

import com.pelvonia.asteria.config.Configuration;
import com.pelvonia.asteria.config.ConfigurationBuildException;
import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.config.ConfigurationParseException;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PDFConfiguration extends Configuration {
    /**
     * Key passed to the base class read when no directory is set.
     */
    private static final String CONF_RESOURCE_NAME = "FLOW_SERVICE_CONF_ASPDF_XCONF";
    private static final String FLOW_DESIGNER_XCONF_FILE_NAME = "aspdf.xconf";
    private static final String ROOT_ELEMENT = "PDFConfiguration";
    private static final String VERSION_ATTR = "version";
    private static final String VERSION = "1.0";
    private static final String FONT_ROOT_ELEMENT = "FontRoot";
    private static final String FONT_CACHE_ELEMENT = "FontCache";
    private static final String PATH_ATTR = "path";
    private static final String SIZE_ATTR = "size";

    private String _xconfDirectory = null;
    /**
     * Holds normalized paths; the set drops duplicates.
     */
    private final Set<String> _fontRootPaths = new HashSet<String>();
    /**
     * -1 means no cache size is configured.
     */
    private int _cacheSize = -1;
    private boolean _isInitialized = false;

    /**
     * Returns the internal set itself, so changes made by the caller alter this configuration.
     */
    public Set<String> getFontRootPaths() {
        if (!_isInitialized) {
            readConfiguration();
        }
        return _fontRootPaths;
    }

    /**
     * Unlike getFontRootPaths this does not load anything, so it stays -1 until something has read
     * the configuration.
     */
    public int getFontCacheSize() {
        return _cacheSize;
    }

    public void setXconfDirectory(final String xconfDirectory) {
        _xconfDirectory = xconfDirectory;
    }
    
    /**
     * The instance is marked initialized even when reading failed, so a missing or broken file
     * leaves the defaults (no roots, cache size -1) and is not retried. A later setXconfDirectory
     * does not cause an already-read instance to read again.
     */
    public void readConfiguration() {    	
    	if (!_isInitialized) {
	    	if (_xconfDirectory != null) {
	    		parseFromDirectory();
	    	} else {
	    		parseFromResource();
	    	}
	    	_isInitialized = true;
    	}
    }
    

    /**
     * @see com.pelvonia.asteria.config.Configuration #build(org.w3c.dom.Document)
     */
    protected void build(Document doc) throws ConfigurationBuildException {
        final Element root = doc.createElement(ROOT_ELEMENT);
        root.setAttribute(VERSION_ATTR, VERSION);
        doc.appendChild(root);
        for(String fontRoot : _fontRootPaths) {
            final Element fontRootElem = doc.createElement(FONT_ROOT_ELEMENT);
            fontRootElem.setAttribute(PATH_ATTR, fontRoot);
            root.appendChild(fontRootElem);
        }
        // The cache size is written only when configured, matching parse, which treats a missing
        // element as unset.
        if (_cacheSize > -1) {
            final Element fontCacheElem = doc.createElement(FONT_CACHE_ELEMENT);
            fontCacheElem.setAttribute(SIZE_ATTR, Integer.toString(_cacheSize));
            root.appendChild(fontCacheElem);
        }
    }


    /**
     * @see com.pelvonia.asteria.config.Configuration#parse(org.w3c.dom.Element)
     */
    protected boolean parse(Element root) throws ConfigurationParseException {        
        // check root element
        final String rootName = root.getLocalName();         
        if (!rootName.equals(ROOT_ELEMENT)) {
            throw new ConfigurationParseException("Root element [" + rootName + "] is invalid ");
        }
        // Clearing the paths makes a re-parse replace the roots rather than add to them; the cache
        // size keeps its old value when no FontCache element is present.
        _isInitialized = true;
        _fontRootPaths.clear();
        final NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {            
            final Node child = children.item(i);                               
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (child.getLocalName().equals(FONT_ROOT_ELEMENT)) {
                    final Element fontRootElem = (Element)child;
                    final String path = fontRootElem.getAttribute(PATH_ATTR);
                    if (path != null && path.length() > 0) {                      
                        // File normalizes the string, for example by dropping a trailing
                        // separator, so two spellings of one directory give one entry. Empty path
                        // attributes are ignored.
                        _fontRootPaths.add(new File(path).getPath());
                    }
                } else if (child.getLocalName().equals(FONT_CACHE_ELEMENT)) {
                    final Element cacheSizeElem = (Element)child;
                    final String valueStr = cacheSizeElem.getAttribute(SIZE_ATTR);
                    if (valueStr != null && valueStr.length() > 0) {
                        try {
                            _cacheSize = Integer.parseInt(valueStr);
                        } catch (NumberFormatException e) {
                            // An unparseable size counts as unset.
                            _cacheSize = -1;
                        }
                    }
                }
            }
        }
        return true;
    }
    
    private void parseFromResource() {
        try {
            read(CONF_RESOURCE_NAME);
        } catch (ConfigurationException e) {
            e.log();
        }
    }
    
    private void parseFromDirectory() {
        try {    		
    		File f = new File(_xconfDirectory, FLOW_DESIGNER_XCONF_FILE_NAME);
    		try (InputStream is = new FileInputStream(f)) {
    	        final DOMUtil domUtil = DOMUtil.newInstance();
    	        final Document document = domUtil.parse(is);
    	        parse(document.getDocumentElement());
    		}
    	} catch (Exception e) {
    		// Any failure, including a missing file, is printed and swallowed, and the settings
    		// stay as they were.
    		System.out.println(e);
    	}
    }
}
