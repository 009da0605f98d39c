package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.config.Configuration;
import com.pelvonia.asteria.config.ConfigurationBuildException;
import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.config.ConfigurationParseException;
import com.pelvonia.asteria.iframework.res.ResourceManager;

import java.io.File;
import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class store the configuration of pdfbox. <br/>
 */
public class PDFConfigurationPdfbox extends Configuration {

  /**
   * The resource catalog name of the pdf configuration file.
   */
  private static final String CONF_RESOURCE_NAME = "FLOW_SERVICE_CONF_ASPDF_XCONF";

  /**
   * The name of the root element.
   */
  private static final String ROOT_ELEMENT = "PDFConfiguration";

  /**
   * The name of the version attribute.
   */
  private static final String VERSION_ATTR = "version";

  /**
   * The value of the version attribute.
   */
  private static final String VERSION = "1.0";

  /**
   * The name of the FontRoot element.
   */
  private static final String FONT_ROOT_ELEMENT = "FontRoot";

    /**
   * The name of the path attribute.
   */
  private static final String PATH_ATTR = "path";

  /**
   * Zero means the resource has not been read yet.
   */
  private long _lastReadTime;

  /**
   * The path to the font root.
   */
  private String _fontRootPath = null;

  /**
   * Constructor. <br/>
   *
   */
  public PDFConfigurationPdfbox() {

    _lastReadTime = 0;
  }

  /**
   * Returns the path to the font root.
   *
   * @return the path to the font root
   */
  protected String getFontRootPath() {

    // Rereads the configuration when the resource is newer. May still return null if no FontRoot
    // path has ever been read.
    checkFile();

    return _fontRootPath;
  }

  /**
   * For start element.
   *
   * @param doc - DOM document
   * @throws ConfigurationBuildException
   */
  protected void build(Document doc) throws ConfigurationBuildException {

    Element root = doc.createElement(ROOT_ELEMENT);
    root.setAttribute(VERSION_ATTR, VERSION);

    Element fontRootElem = doc.createElement(FONT_ROOT_ELEMENT);
    fontRootElem.setAttribute(PATH_ATTR, _fontRootPath);
    root.appendChild(fontRootElem);
    doc.appendChild(root);
  }

  /**
   * Parse the root element.
   *
   * @param root - DOM element
   * @return boolean  true, if it could be read, otherwise false
   * @throws ConfigurationParseException
   */
  protected boolean parse(Element root) throws ConfigurationParseException {

    if (!root.getLocalName().equals(ROOT_ELEMENT)) {
      throw new ConfigurationParseException("Root element [" +
              root.getLocalName() + "] is invalid ");
    }

    NodeList children = root.getChildNodes();

    for (int i = 0; i < children.getLength(); ++i) {
      Node child = children.item(i);

      if (child.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }

      // Unknown elements are ignored
      if (child.getLocalName().equals(FONT_ROOT_ELEMENT)) {
        Element fontRootElem = (Element) child;
        String path = fontRootElem.getAttribute(PATH_ATTR);
        // getAttribute returns an empty string for a missing attribute. Both cases keep the
        // previously read path instead of clearing it.
        if (path != null && path.length() > 0) {
          // Round-tripping through File normalises separators and drops a trailing separator.
          _fontRootPath = (new File(path)).getPath();
        }
      }
    }
    return true;
  }

  /**
   * Check the date of the file and read.
   *
   */
  private void checkFile() {

    long lastModified = ResourceManager.getInstance().getLastModified(CONF_RESOURCE_NAME);

    // Reads when the resource has no timestamp and nothing was read yet, or when it is newer than
    // the last read. A resource without a timestamp is therefore read only once.
    if (lastModified == 0 && _lastReadTime == 0 ||
        lastModified > _lastReadTime) {

      try {
        read(CONF_RESOURCE_NAME);
        _lastReadTime = ResourceManager.getInstance().getLastModified(CONF_RESOURCE_NAME);
        if (_lastReadTime == 0) {
          // Falls back to the current time so a timestamp-less resource is not reread on every
          // call.
          _lastReadTime = Calendar.getInstance().getTimeInMillis();
        }
      } catch (ConfigurationException e) {
        // Errors are only logged. _lastReadTime stays unchanged, so the next call retries the
        // read.
        e.log();
      }
    }
  }
}
