/*
 * Loads and saves the PDF font settings: a PDFConfiguration root holding FontRoot path elements
 * and a FontCache size element. The parsed values are pushed into the static FontMapper. check()
 * is the entry point. With an xconf directory set, it parses aspdf.xconf from that directory on
 * every call; otherwise it rereads the named resource only when its modification time is newer
 * than the last read. build writes the current FontMapper roots back out as a document.
 */
package com.pelvonia.asteria.pdf.font;

import com.pelvonia.asteria.config.Configuration;
import com.pelvonia.asteria.config.ConfigurationBuildException;
import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.config.ConfigurationParseException;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PDFConfiguration extends Configuration {
    /**
     * Set by the first check() call and never cleared.
     */
    private boolean checked;
    /**
     * Modification time of the last resource read, or the wall-clock time of that read when the
     * resource reports none; 0 means never read.
     */
    private long lastReadTime;

    public PDFConfiguration() {
        lastReadTime = 0;
    }

    /**
     * Only FontRoot elements are written, not the cache size, so a built document carries no
     * FontCache element.
     */
    protected void build(Document doc) throws ConfigurationBuildException {

        Element root = doc.createElement(ROOT_ELEMENT);
        root.setAttribute(VERSION_ATTR, VERSION);
        doc.appendChild(root);
        
        for (Iterator iter = FontMapper.getFontRoots().iterator(); iter.hasNext(); ) {
            FontRoot fontRoot = (FontRoot)iter.next();
            Element fontRootElem = doc.createElement(FONT_ROOT_ELEMENT);
            fontRootElem.setAttribute(PATH_ATTR, fontRoot.getRoot());
            root.appendChild(fontRootElem);
        }
    }

    protected boolean parse(Element root) throws ConfigurationParseException {
        if (!root.getLocalName().equals(ROOT_ELEMENT)) {
            throw new ConfigurationParseException("Root element [" + root.getLocalName() + "] is invalid ");
        }

        // Roots are cleared before parsing so the document replaces the previous set rather than
        // extending it. An element with an empty or absent path is skipped.
        FontMapper.clearFontRoots();
        
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (child.getLocalName().equals(FONT_ROOT_ELEMENT)) {
                    Element fontRootElem = (Element)child;
                    String path = fontRootElem.getAttribute(PATH_ATTR);
                    if (path != null && path.length() > 0) {
                        FontMapper.addFontRoot(path);
                    }
                }
                else if (child.getLocalName().equals(FONT_CACHE_ELEMENT)) {
                    Element cacheSizeElem = (Element)child;
                    String valueStr = cacheSizeElem.getAttribute(SIZE_ATTR);
					if (valueStr != null && valueStr.length() > 0) {
	                    try {
		                    // A non-numeric size such as "large" is ignored and leaves the
		                    // previous cache size in place.
		                    int value = Integer.parseInt(valueStr);
		                    FontMapper.setCacheSize(value);
                    	}
	                    catch (NumberFormatException ignore) {
	                    }
                    }
                }
            }
        }
        return true;
    }

    public boolean isChecked() {
        return checked;
    }

    public void check() {
        checked = true;
        if(_xconfDirectory != null){
			parseFile();
        }else{
        	long lastModified = ResourceManager.getInstance().getLastModified(CONF_RESOURCE_NAME);
	        // Example: when the resource reports time 0, the first check reads it and stores the
	        // current time. Later checks evaluate 0 > that time as false and do not read again.
	        if (lastModified == 0 && lastReadTime == 0 // 更新日時が取得できなくても未読込なら読み込む
	            || lastModified > lastReadTime) {
	            try {
	                read(CONF_RESOURCE_NAME);
	                lastReadTime = ResourceManager.getInstance().getLastModified(CONF_RESOURCE_NAME);
	                if (lastReadTime == 0) {
	                    lastReadTime = Calendar.getInstance().getTimeInMillis();
	                }
	            }
	            catch (ConfigurationException e) {
	                e.log();
	            }
	        }
        }
    }
    
	/**
	 * Any failure, including a missing file or an exception thrown by parse, is printed to
	 * standard output rather than rethrown. Try-with-resources closes the stream.
	 */
	private void parseFile(){
		try
		{
			File f = new File( _xconfDirectory, FLOW_DESIGNER_XCONF_FILE_NAME);
			try (InputStream is = new FileInputStream(f))
			{

				DOMUtil domUtil = DOMUtil.newInstance();
				Document document = domUtil.parse(is);
				parse( document.getDocumentElement() );
			}
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
	}


	  
	/**
	 * A non-null directory makes check() parse the file there instead of reading the resource.
	 */
	public void setXconfDirectory(String xconfDirectory) {
		_xconfDirectory = xconfDirectory;
	}


    private String _xconfDirectory = null;
    private static final String ROOT_ELEMENT = "PDFConfiguration";
    private static final String VERSION_ATTR = "version";
    private static final String VERSION = "1.0";
    private static final String FONT_ROOT_ELEMENT = "FontRoot";
    private static final String PATH_ATTR = "path";
    private static final String FONT_CACHE_ELEMENT = "FontCache";
    private static final String SIZE_ATTR = "size";
    private static final String CONF_RESOURCE_NAME = "FLOW_SERVICE_CONF_ASPDF_XCONF";
	private static final String FLOW_DESIGNER_XCONF_FILE_NAME = "aspdf.xconf";
}
