/*
 * Root of an Xsf file: an fe Xsf element whose Format children are the formats, plus a file path
 * kept outside the XML that Format.getFormatId folds into composite ids. Every create overload
 * yields the Xsf100 subclass. readFile builds a JDOM tree and copies it into this model, while
 * getXsfName, existsFormat and formatIdArray(File) stream the file through SAX handlers without
 * building a tree. Every parser has external entities and external DTD loading turned off.
 */
package com.pelvonia.asteria.flowengine2.aspect;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class Xsf extends Property {
  private static final long serialVersionUID = 6293744541832166521L;

  public static final String FORMAT_ID = "Stream";
  
  public static Xsf create(Element elm) {
    return new Xsf100(elm);
  }
  
  public static Xsf create( ) {
    return create("1.0.0");
  }

  /**
   * Any version, including an unknown or null one, yields Xsf100.
   */
  public static Xsf create(String version) {
    if (Xsf100.VERSION.equals(version)) {
      return new Xsf100();
    }
    // デフォルトは１．０．０
    return new Xsf100();
  }

  /**
   * Not read from or written to the XML; readFile leaves it null, so formats carry plain ids until
   * setFilePath is called.
   */
  protected String filepath = null;
  
  protected Xsf( ) {
    super("Xsf", (String)null, (String)null);
  }
 
  /**
   * Copies attributes and the Property and Namespace children, then wraps each Format child as a
   * Format, so formats follow the properties. Any other child elements are dropped.
   */
  protected Xsf(Element elm) {
    super("Xsf", FLOW_NAMESPACE);
    if (elm != null && "Xsf".equals(elm.getName())) {
      copyElement(elm);
      copyProperties(elm);
      // Pull Format
      List<Element> formats = elm.getChildren("Format", namespace());
      for (int ff = 0; ff < formats.size(); ff++) {
        addContent(new Format(formats.get(ff)));
      }
    }
  }
  
  public abstract String getVersion();
  
  public String getFilePath() {
    return filepath;
  }
  
  public String getFileName() {
    if (filepath != null) {
      File f = new File(filepath);
      return f.getName();
    }
    return null;
  }

  public void setFilePath(String f) {
    filepath = f;
  }

  public int getType() {
    return 1;
  }

  public int formatCount() {
    return getFormats().size();
  }
  
  @SuppressWarnings("unchecked")
  public List<Element> getFormats() {
    return getNodes("Format");
  }
  
  /**
   * Ids follow document order and are tab-joined composites only when a file path is set.
   */
  public String[] formatIdArray() {
    List<Element> fmts = getFormats();
    String[] id = new String[fmts.size()];
    for (int ff = 0; ff < fmts.size(); ff++) {
      Format fmt = (Format)fmts.get(ff);
      id[ff] = fmt.getFormatId();
    }
    return id;
  }
  
  /**
   * Accepts a plain or a composite id. parseID takes the middle field, so Stream1, a tab, abc, a
   * tab and a path match the Format whose id is abc.
   */
  public Format getFormatByID(String id) {
    List<Element> fmts = getFormats();
    String fid = Format.parseID(id);
    for (int ff = 0; ff < fmts.size(); ff++) {
      Format f = (Format)fmts.get(ff);
      if (f.getID().equals(fid)) {
        return f;
      }
    }
    return null;
  }
  
  /**
   * Each name StreamN raises num to max(num, N) + 1, and other names are skipped through the
   * NumberFormatException. Stream1 then Stream3 give Stream4, the reverse order gives Stream5, and
   * no formats give Stream1.
   */
  public String nextFormatName() {
    int num = 1;
    List<Element> fs = getFormats();
    for (int ff = 0; ff < fs.size(); ff++) {
      String nm = ((Format)fs.get(ff)).getAttr("name");
      String id = null;
      if (nm.startsWith(FORMAT_ID)) {
        id = nm.substring(FORMAT_ID.length());
      }
      try {
        num = Math.max(num, Integer.parseInt(id));
        num++;
      }
      catch (NumberFormatException e) { }
    }
    return FORMAT_ID + num;
  }

  @Override
  public org.w3c.dom.Element toDefinition(Document document) {
    org.w3c.dom.Element xsf = document.createElementNS("http://www.pelvonia.com/asteria/flowengine", "fe:Xsf");
    List<Element> fmts = getFormats();
    for (int ff = 0; ff < fmts.size(); ff++) {
      Format fmt = (Format)fmts.get(ff);
      xsf.appendChild(fmt.toDefinition(document));
    }
    return xsf;
  }
  
  /**
   * The base string covers Property children only, since Format children have a different tag;
   * each format is then appended on its own line.
   */
  public String paramString() {
    StringBuilder param = new StringBuilder(super.paramString());
    List<Element> fmts = getFormats();
    for (int ff = 0; ff < fmts.size(); ff++) {
      param.append("\n");
      Format fmt = (Format)fmts.get(ff);
      param.append(fmt.paramString());
    }
    return param.toString();
  }  
 
  public static class Xsf100 extends Xsf {
    private static final long serialVersionUID = -1014133419520772670L;
    public static String VERSION = "1.0.0";
    
    protected Xsf100( ) {
      super( );
    }
    
    protected Xsf100(Element elm) {
      super(elm);
    }
 
    public String getVersion() {
      return VERSION;
    }
  }
  
  
  public static Xsf readFile(String filepath) throws IOException, JDOMException {
    return readFile(new File(filepath));
  }
  
  public static Xsf readFile(File file) throws IOException, JDOMException {
    SAXBuilder builder = new SAXBuilder();
    // 外部エンティティは読み込まない
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    org.jdom2.Document doc = builder.build(file);
    Element root = doc.getRootElement();
    // A root not named Xsf yields an empty Xsf100, and the file path is not recorded.
    Xsf xsf = Xsf.create(root);
    return xsf;
  }

  // 外部エンティティを読み込まないパーサーファクトリを生成
  private static SAXParserFactory newParserFactory() throws SAXException, ParserConfigurationException {
    SAXParserFactory fac = SAXParserFactory.newInstance();
    fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
    fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    fac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return fac;
  }
  
  /**
   * Each call makes a fresh factory and parser, and the answer is whatever the handler gathered
   * during the parse.
   */
  public static String getXsfName(File file) throws IOException, SAXException, ParserConfigurationException {
    XsfNameHandler handler = new XsfNameHandler( );
    SAXParserFactory fac = newParserFactory();
    SAXParser p = fac.newSAXParser();
    p.parse(file, handler);
    return handler.getName();
  }
  
  public static boolean existsFormat(File file, String formatId) throws IOException, SAXException, ParserConfigurationException {
    FormatIdHandler handler = new FormatIdHandler(formatId);
    SAXParserFactory fac = newParserFactory();
    SAXParser p = fac.newSAXParser();
    p.parse(file, handler);
    return handler.exists();
  }
  
  public static List<String> formatIdArray(File file) throws IOException, SAXException, ParserConfigurationException {
    FormatIdArrayHandler handler = new FormatIdArrayHandler();
    SAXParserFactory fac = newParserFactory();
    SAXParser p = fac.newSAXParser();
    p.parse(file, handler);
    return handler.idList();
  }
}
