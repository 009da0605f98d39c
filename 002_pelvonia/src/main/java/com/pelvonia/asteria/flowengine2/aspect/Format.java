/*
 * Models one format as a Format-tagged Property keyed by its id attribute. When it sits under an
 * Xsf that has a file path, getFormatId joins name, id and path with tabs, and the static helpers
 * split such ids apart again. toDefinition asks AspectModel.matchType for the format's kind and
 * builds a W3C DOM fe:Stream, fe:Flow or fe:Component element from the nested Property children.
 */
package com.pelvonia.asteria.flowengine2.aspect;

import com.pelvonia.asteria.flowlibrary2.stream.StreamType;

import java.util.List;

import org.jdom2.Element;
import org.w3c.dom.Document;

public class Format extends Property {
  private static final long serialVersionUID = -4179085184274066742L;

  /**
   * A part that itself contains a tab would split back wrongly.
   */
  public static final String ID_SEPARATOR = "\t";

  public Format(String type) {
    this(null, type);
  }
  
  public Format(String nm, String type) {
    super("Format", nm, null);
    if (type != null) {
      setAttr("type", type);
    }
  }
  
  /**
   * Copies only from a source named Format; any other source, or null, leaves this Format empty.
   */
  protected Format(Element cpElm) {
    super("Format", FLOW_NAMESPACE);
    if (cpElm != null && "Format".equals(cpElm.getName())) {
      copyElement(cpElm);
      copyProperties(cpElm);
    }
  }
  
  public int getType() {
    return 2;
  }
  
  public void setID(String id) {
    setAttr("id", id);
  }
  
  public String getID() {
    return getAttr("id");
  }

  /**
   * フォーマットを識別するIDを取得します。
   * 
   * 親タグが Xsfであり、ファイルパスが設定されている場合、
   * name属性、id属性、ファイルパスをタブで連結した文字列を返します。
   * それ以外の場合は id属性の値を返します。
   * 
   * @return id属性の値もしくは、name、id、ファイルパスをタブで連結した文字列
   */
  public String getFormatId() {
    String fp = null;
    // This is the JDOM parent, so the composite form applies only once this Format has been added
    // to an Xsf.
    Object o = getParent();
    if (o instanceof Xsf) {
      Xsf x = (Xsf)o;
      fp = x.getFilePath();
    }
    if (fp != null) {
      return getAttr("name") + ID_SEPARATOR + getID() + ID_SEPARATOR + fp;
    }
    return getID();
  }
  
  public static String getXsfFilePath(String id) {
     return formatIdAt(id, 2);
  }
  
  public static String parseID(String id) {
     return formatIdAt(id, 1);
  }
  
  public static String parseName(String id) {
    return formatIdAt(id, 0);
  }
  
  /**
   * Drops the first field, so "A\tB\tC" gives "B\tC"; an id without a tab comes back unchanged.
   */
  public static String getDefinitionId(String id) {
    int idx = id.indexOf(ID_SEPARATOR);
    if (idx == -1) {
      return id;
    }
    return id.substring(idx+1);
  }
  
  /**
   * For "A\tB\tC", pos 0 gives A, pos 1 gives B and any other pos gives C. For "A\tB", every pos
   * but 0 gives B, and an id without a tab is returned whole; id must not be null.
   */
  public static String formatIdAt(String id, int pos) {
    int idx = id.indexOf(ID_SEPARATOR);
    if (idx == -1) {
      return id;
    }
    if (pos == 0) {
      return id.substring(0, idx);
    }
    int idIdx = id.indexOf(ID_SEPARATOR, idx+1);
    if (idIdx == -1) {
      return id.substring(idx+1);
    }
    
    if (pos == 1) {
      return id.substring(idx+1, idIdx);
    }
    else {
      return id.substring(idIdx+1);
    }
  }
  
  public AspectModel.FormatType getFormatType() {
    return AspectModel.matchType(this);
  }
  
  public org.w3c.dom.Element toDefinition(Document document) {
    AspectModel.FormatType ftype = getFormatType();
    if (ftype == null) {
      return null;
    }
    // Kinds numbered below Flow are stream formats; no match, or any other kind, gives null.
    if (ftype.type() < AspectModel.FormatType.Flow.type()) {
      return createStreamDefinition(document, ftype);
    }
    else if (AspectModel.FormatType.Flow.type() == ftype.type()) {
      return createDefinition(document, ftype, "Flow");
    }
    else if (ftype.type() == AspectModel.FormatType.Component.type()) {
      return createDefinition(document, ftype, "Component");
    }
    return null;
  }
  
  protected org.w3c.dom.Element createStreamDefinition(Document doc, AspectModel.FormatType ftype) {
    // Only the format attribute comes from this Format, so its id and name are not carried over,
    // and each child Property picks its own tag.
    org.w3c.dom.Element stream = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine", "fe:Stream");
    stream.setAttribute("format", StreamType.toString(ftype.type()));

    List<Element> props = getProperties();
    if (props.size() != 0) {
      for (int pp = 0; pp < props.size(); pp++) {
        Property p = (Property)props.get(pp);
        org.w3c.dom.Element child = p.toDefinition(doc);
        stream.appendChild(child);        
      }
    }
    return stream;
  }
  
  protected org.w3c.dom.Element createDefinition(Document doc, AspectModel.FormatType ftype, String topTagName) {
    org.w3c.dom.Element definition = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine", "fe:"+topTagName);

    List<Element> props = getProperties();
    for (int pp = 0; pp < props.size(); pp++) {
      Property p = (Property)props.get(pp);
      org.w3c.dom.Element child = p.toDefinition(doc);
      definition.appendChild(child);        
    }
    return definition;
  }
}
