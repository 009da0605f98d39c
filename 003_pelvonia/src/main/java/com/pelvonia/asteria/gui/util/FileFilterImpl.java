package com.pelvonia.asteria.gui.util;

import java.io.File;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

/**
 * FileFilter for JFileChooser.
 */
public class FileFilterImpl extends FileFilter {

  /**
   * The same bundle that Resource uses, loaded separately for the default locale.
   */
  private static final ResourceBundle resource =
    ResourceBundle.getBundle("com.pelvonia.asteria.gui.resource.Resource");

  /**
   * Get FileFilter for identifying XML files.
   * @return FileFilter object for XML files
   */
  public static FileFilter getXMLFilter() {
    return new FileFilterImpl(resource.getString("FileDescription.XML"), ".xml");
  }

  /**
   * Get FileFilter for identifying WSDL files.
   * @return FileFilter object for WSDL files
   */
  public static FileFilter getWSDLFilter() {
    return new FileFilterImpl(resource.getString("FileDescription.WSDL"), ".wsdl");
  }

  /**
   * Get FileFilter for identifying DTD source files.
   * @return FileFilter object for DTD source files
   */
  public static FileFilter getDTDFilter() {
    return new FileFilterImpl(resource.getString("FileDescription.DTD"), ".dtd");
  }

  /**
   * Get FileFilter for identifying CSV source files.
   * @return FileFilter object for CSV source files
   */
  public static FileFilter getCSVFilter() {
    return new FileFilterImpl(resource.getString("FileDescription.CSV"), ".csv");
  }

  /**
   * Get FileFilter for identifying HTML source files.
   * @return FileFilter object for HTML source files
   */
  public static FileFilter getHTMLFilter() {
    return new FileFilterImpl(resource.getString("FileDescription.HTML"), ".html;.htm");
  }

  /**
   * Get FileFilter for identifying XFP source files.
   * @return FileFilter object for XFP source files
   */
  public static FileFilter getXFPFilter() {
    return new FileFilterImpl(resource.getString("FileDescription.XFP"), ".xfp");
  }

  /**
   * Get FileFilter for identifying XMP source files.
   * @return FileFilter object for XMP source files
   */
  public static FileFilter getXMPFilter() {
    return new FileFilterImpl(resource.getString("FileDescription.XMP"), ".xmp");
  }

  private String _desc;

  private String[] _ext;

  /**
   * Constructor.
   * @param desc description string of the filter
   * @param ext extension string, if using two or more extension strings,
   * separate extensions by semicolon delimiter, such as ".txt;.csv"
   */
  public FileFilterImpl(String desc, String ext) {
    _desc = desc;
    // StringTokenizer skips empty tokens, so ".a;;.b" yields two extensions. An empty ext yields
    // none, and then only directories are accepted.
    StringTokenizer st = new StringTokenizer(ext, ";");
    _ext = new String[st.countTokens()];
    int idx = 0;
    while (st.hasMoreTokens()) {
      _ext[idx++] = st.nextToken();
    }
  }

  public boolean accept(File f) {
    // Directories always pass so the user can browse into them.
    if (f.isDirectory()) {
      return true;
    }
    // Only the file name is lower-cased, so extensions must be given in lower case to match. No
    // dot is required, so "xml" would also match "fooxml".
    String name = f.getName().toLowerCase();
    for (int i = 0; i < _ext.length; i++) {
      if (name.endsWith(_ext[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Example: "HTML" with ".html;.htm" gives "HTML(*.html;*.htm)"; an extension given as "csv" is
   * shown as "*.csv".
   */
  public String getDescription() {
    StringBuffer buf = new StringBuffer();
    buf.append(_desc).append("(");
    for (int i = 0; i < _ext.length; i++) {
      if (i != 0) {
        buf.append(";");
      }
      buf.append("*");
      if (!_ext[i].startsWith(".")) {
        buf.append(".");
      }
      buf.append(_ext[i]);
    }
    buf.append(")");
    return buf.toString();
  }
}
