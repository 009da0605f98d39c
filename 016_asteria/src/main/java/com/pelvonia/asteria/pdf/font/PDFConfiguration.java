/*
 * Reads and writes the aspdf.xconf settings that drive FontMapper: font root directories and the
 * font cache size. check reads the file from the configured directory when it is newer than the
 * last successful read. parse replaces FontMapper's roots and cached fonts with the elements it
 * finds, and build writes the current roots back as FontRoot elements. FontMapper calls check only
 * while isChecked is false, so later edits to the file are seen only through another check call,
 * such as the one in setXconfDirectory.
 */
package com.pelvonia.asteria.pdf.font;

import com.pelvonia.asteria.config.Configuration;
import com.pelvonia.asteria.config.ConfigurationBuildException;
import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.config.ConfigurationParseException;
import com.pelvonia.asteria.iframework.PathManager;

import java.io.File;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * PDFBeans configuration.
 */
class PDFConfiguration extends Configuration {

    public PDFConfiguration() {
    }

    protected void build(Document doc) throws ConfigurationBuildException {
        // The output has a PDFConfiguration root with version 1.0 and one FontRoot element per
        // current root, in list order; the cache size is not written.
        Element root = doc.createElement(ROOT_ELEMENT);
        root.setAttribute(VERSION_ATTR, VERSION);
        doc.appendChild(root);

        Iterator iter = FontMapper.getFontRoots().iterator();
        while (iter.hasNext()) {
            FontRoot fontRoot = (FontRoot) iter.next();

            Element fontRootElem = doc.createElement(FONT_ROOT_ELEMENT);
            fontRootElem.setAttribute(PATH_ATTR, fontRoot.getRoot());
            root.appendChild(fontRootElem);
        }
    }

    protected boolean parse(Element root) throws ConfigurationParseException {
        if (!root.getLocalName().equals(ROOT_ELEMENT))
            throw new ConfigurationParseException("Root element [" + root.getLocalName() + "] is invalid ");

        // Clearing first drops both the old roots and every cached font, so fonts resolved against
        // the old directories are not served after a re-read.
        FontMapper.clearFontRoots();
        NodeList children = root.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);

            if (child.getNodeType() == Node.ELEMENT_NODE) {
            	// FontRoot
                if (child.getLocalName().equals(FONT_ROOT_ELEMENT)) {
                    Element fontRootElem = (Element) child;
                    String path = fontRootElem.getAttribute(PATH_ATTR);

                    // An empty path attribute adds no root.
                    if (path != null && path.length() > 0) {
                        FontMapper.addFontRoot(path);
                    }
                }
                //FontCache
                else if (child.getLocalName().equals(FONT_CACHE_ELEMENT)) {
                    Element cacheSizeElem = (Element) child;
                    String valueStr = cacheSizeElem.getAttribute(SIZE_ATTR);

                    if (valueStr != null && valueStr.length() > 0) {
                        try {
                            // A size that is not an integer is ignored, and the cache keeps its
                            // current limit.
                            int value = Integer.parseInt(valueStr);
                            FontMapper.setCacheSize(value);
                        } catch (NumberFormatException ignored) {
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
        // The flag is set before reading, so a missing or failing file still counts as checked.
        checked = true;

        String filePath = xconfDirectory + File.separator + "aspdf.xconf";
        File f = new File(filePath);
        // lastReadTime starts at 0, so the first existing file is read; it advances only after a
        // successful read, so a file that failed to parse is tried again on the next check.
        // ConfigurationException is logged, not thrown.
        if (f.exists() && f.lastModified() > lastReadTime) {
            try {
                read(filePath);
                lastReadTime = f.lastModified();
            } catch (ConfigurationException e) {
                e.log();
            }
        }
    }

    public void setXconfDirectory(String xconfDirectory) {
        this.xconfDirectory = xconfDirectory;
    }

    private boolean checked;
    private long lastReadTime = 0;
    /**
     * The default directory comes from PathManager's conf path for flowservice when the object is
     * created.
     */
    private String xconfDirectory = PathManager.getConfPath("flowservice");

    private static final String ROOT_ELEMENT = "PDFConfiguration";

    private static final String VERSION_ATTR = "version";

    private static final String VERSION = "1.0";

    private static final String FONT_ROOT_ELEMENT = "FontRoot";

    private static final String PATH_ATTR = "path";

    private static final String FONT_CACHE_ELEMENT = "FontCache";

    private static final String SIZE_ATTR = "size";
}
