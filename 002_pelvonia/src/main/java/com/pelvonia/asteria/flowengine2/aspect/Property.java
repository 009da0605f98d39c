/*
 * Wraps a JDOM element in the fe namespace holding a name attribute, optional text and nested
 * Property and Namespace children, and serves as the base for Xsf and Format. Trees are
 * deep-copied from parsed JDOM elements through copyElement and copyProperties, searched by child
 * name with an XPath, and rendered as a compact name:text{...} string. toDefinition walks the tree
 * into W3C DOM elements, taking each tag from a DefinitionType the parent passes down, while
 * toProperty rebuilds a Property tree from a DOM element.
 */
package com.pelvonia.asteria.flowengine2.aspect;

import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.Text;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Property extends Element {

  private static final long serialVersionUID = 2612316738033472902L;

  public static final Namespace FLOW_NAMESPACE = Namespace.getNamespace("fe", "http://www.pelvonia.com/asteria/flowengine");

  public static final String A_FIELD_DEFINITION = "FieldDefinition";
  public static final String E_FIELDDEF = "FieldDef";
  public static final String E_ROW = "Row";
  public static final String E_NAMESPACE = "Namespace";
  
  /**
   * Selects the output tag in toDefinition: Normal becomes Property, FieldDefinition becomes
   * FieldDef, Field stays Field, AdditionalProperty becomes AdditionalProp and Row stays Row.
   */
  public static enum DefinitionType { Normal, FieldDefinition, Field, AdditionalProperty, Row };
  
  public Property(String nm) {
    this(nm, (String)null);
  }
  
  public Property(String nm, String val) {
    this("Property", nm, val);
  }
  
  protected Property(String tagnm, String nm, String val) {
    super(tagnm, FLOW_NAMESPACE);
    if (nm != null) {
      setAttr("name", nm);
    }
    if (val != null) {
      setText(val);
    }
  }

  protected Property(String tagname, Namespace ns){
    super(tagname, ns);
  }

  /**
   * Recursive deep copy; if cpElm is null or not named Property, the result is an empty Property.
   */
  protected Property(Element cpElm) {
    this("Property", FLOW_NAMESPACE);
    if (cpElm != null && "Property".equals(cpElm.getName())) {
      copyElement(cpElm);
      copyProperties(cpElm);
    }
  }

  /**
   * Copies every attribute by name and value into no namespace, then the text once. getText of the
   * source joins all its direct text nodes, so the loop stops at the first text node it finds.
   * Child elements are not copied here.
   */
  protected void copyElement(Element cpElm) {
    List<Attribute> attrs = cpElm.getAttributes();
    for (int aa = 0; aa < attrs.size(); aa++) {
      Attribute attr = attrs.get(aa);
      setAttribute(attr.getName(), attr.getValue());
    }
    if (cpElm.getContentSize() > 0) {
      List<Content> content = cpElm.getContent();
      for (int cc = 0; cc < content.size(); cc++) {
        Object o = content.get(cc);
        if (o instanceof Text) {
          setText(cpElm.getText());
          break;
        }
      }
    }
  }

  /**
   * All Namespace children are added first as shallow copies, then the Property children through
   * the copying constructor, which recurses. The source's interleaving of the two is therefore
   * lost, and only children in the fe namespace are taken.
   */
  protected void copyProperties(Element cpElm) {
    List<Element> children = cpElm.getChildren(E_NAMESPACE, namespace());
    Iterator<Element> itr = children.iterator();
    while (itr.hasNext()) {
        Element el = itr.next();
        Property p = new Property(E_NAMESPACE, namespace());
        p.copyElement(el);
        addContent(p);
    }
    children = cpElm.getChildren("Property", namespace());
    for (int cc = 0; cc < children.size(); cc++) {
      Element el = children.get(cc);
      addContent(new Property(el));
    }
  }
  
  public Namespace namespace() {
    return FLOW_NAMESPACE;
  }

  
  public int getType() {
    return 3;
  }
  
  public void setAttr(String k, String v) {
    setAttribute(k, v);
  }
  
  public String getAttr(String k) {
    return getAttributeValue(k);
  }
   
  @SuppressWarnings("unchecked")
  public List<Element> getProperties() {
    return getNodes("Property");
  }

  @SuppressWarnings("unchecked")
  public List<Element> getNodes(String nm) {
    return getChildren(nm, namespace());
  }

  /**
   * The name is bound as an XPath variable, so quotes in it cannot break the expression, and a
   * null name becomes the string null. The path is relative to this element, so only direct
   * children match and the first in document order wins.
   */
  public Element getProperty(String name) {
    try{
      // name は XPath 変数として渡す
      Map<String, Object> vars = new HashMap<String, Object>();
      vars.put("name", String.valueOf(name));
      XPathExpression<Object> xPathExpr = XPathFactory.instance().compile("fe:Property[@name=$name]",
              Filters.fpassthrough(), vars, namespace());
      Object o = xPathExpr.evaluateFirst(this);
      if (!(o instanceof Element)) {
        return null;
      }
      return (Element) o;
    }catch(NullPointerException | IllegalArgumentException e){
      e.printStackTrace();
      return null;
    }
  }
  
  public String getPropertyValue(String name) {
    return getPropertyValue(name, "");
  }
  
  /**
   * defaultvalue is used only when no matching child exists; a child found without text yields its
   * empty text.
   */
  public String getPropertyValue(String name, String defaultvalue) {
    Element e = getProperty(name);
    String s = null;
    if (e != null) {
      s = e.getText();
    }
    return s == null ? defaultvalue : s ;
  }
  
  /**
   * Reads the text of the child Property whose name attribute is Name, which is separate from this
   * element's own name attribute.
   */
  public String getPropertyName() {
    Element e = getProperty("Name");
    if (e != null) {
      return e.getText();
    }
    return null;
  }
  
  public Attribute[] attributesArray() {
    return attributesArray(new String[] {
      "name", "displayName", "type", "additional", "oldfieldname", "id"
    });
  }
  
  /**
   * Names are compared ignoring case, so with the default excludes, the attributes name=a,
   * width=10 and Type=x leave only width. A null excludes returns every attribute.
   */
  public Attribute[] attributesArray(String[] excludes) {
    List<Attribute> attrs = getAttributes();
    Attribute[] ret = attrs.toArray(new Attribute[attrs.size()]);

    if (excludes != null) {
      List<Attribute> alst = new ArrayList<Attribute>(attrs.size());
      for (Attribute atr : ret) {
        boolean ignore = false;
        for (String nm : excludes) {
          if (nm.equalsIgnoreCase(atr.getName())) {
            ignore = true;
            break;
          }
        }
        if (!ignore) {
          alst.add(atr);
        }
      }
      return alst.toArray(new Attribute[alst.size()]);
    }

    return ret;
  }
    
  /**
   * Falls back from displayName to name, then Name, then the Name child's text, and finally ---.
   */
  public String displayName() {
    String nm = getAttr("displayName");
    if (nm == null) {
      nm = getAttr("name");
    }
    if (nm == null) {
      nm = getAttr("Name");
    }
    if (nm == null) {
      nm = getPropertyName();
    }
    if (nm == null) {
      nm = "---";
    }
    return nm;
  }
  
  public String typeAttribute() {
    String ty = getAttr("type");
    if (ty == null) {
      return getAttr("Type");
    }
    return ty;
  }
  
  /**
   * Appends the Property children's strings comma-separated in braces and skips children named
   * Name. For example, p with text v and the children Name and q=1 gives p:v{q:1}, while a lone
   * Name child still leaves p:v{}.
   */
  public String paramString() {
    StringBuilder param = new StringBuilder( );
    String nm = displayName();
    param.append(nm).append(':').append(getText() == null ? "" : getText());

    List<Element> props = getProperties();
    if (props.size() > 0) {
      param.append("{");
      boolean addparam = false;
      for (int pp = 0; pp < props.size(); pp++) {
        Property e = (Property)props.get(pp);
        // name属性が "Name" のPropertyは無視
        if (!"Name".equals(e.getAttr("name"))) {
          if (addparam) {
            param.append(",");
          }
          param.append(e.paramString());
          addparam = true;
        }
      }
      param.append("}");
    }
    return param.toString();
  }  
  
  protected Document createDocument() {
    return DOMUtil.newInstance().createDocument();
  }

  /**
   * Unlike getText, this returns null when there is no text. A single non-text child gives null;
   * several children give the joined direct text nodes, or null if there are none.
   */
  public String getPropertyText() {
    int sz = getContentSize();
    if (sz > 0) {
      List<Content> content = getContent();
      Object obj;
      if (sz == 1) {
        obj = content.get(0);
        if (obj instanceof Text) {
          return ((Text)obj).getText();
        }
      }
      else {
        StringBuilder buf = new StringBuilder( );
        boolean hasText = false;
        for (int c = 0; c < content.size(); c++) {
          obj = content.get(c);
          if (obj instanceof Text) {
            buf.append(((Text)obj).getText());
            hasText = true;
          }
        }
        return hasText ? buf.toString() : null;
      }
    }
    return null;
  }
  
  public org.w3c.dom.Element toDefinition() {
    return toDefinition(createDocument());
  }
  
  /**
   * Property要素をXMLのPropertyのタグで構成されたElementに変換します。
   * 
   * @param document Document
   * @return 変換されたPropertyを構成する要素
   */
  public org.w3c.dom.Element toDefinition(Document document) {
    // A name of FieldDefinition wins, then a parent named FieldDefinition, then additional=true in
    // any case. Only this entry point inspects attributes; children get their type from the
    // parent.
    DefinitionType defType = DefinitionType.Normal;
    if (A_FIELD_DEFINITION.equals(getAttr("name"))) {
      defType = DefinitionType.FieldDefinition;
    }
    else if (getParentElement() != null &&  A_FIELD_DEFINITION.equals(getParentElement().getAttributeValue("name"))) {
      defType = DefinitionType.Field;
    }
    else if ("true".equalsIgnoreCase(getAttr("additional"))) {
      defType = DefinitionType.AdditionalProperty;
    }

    return toDefinition(document, defType);
  }

  public org.w3c.dom.Element toDefinition(Document document, DefinitionType defType) {
    String tagNm = "Property";
    // The parent's type fixes every child's type. FieldDef and Field children become Field,
    // AdditionalProp and Row children become Row, and Normal children stay Normal even if they
    // carry additional=true.
    DefinitionType childDefType = DefinitionType.Normal;
    switch(defType) {
      case FieldDefinition :
        tagNm = E_FIELDDEF;
        childDefType = DefinitionType.Field;
        break;
      case Field :
        tagNm = "Field";
        childDefType = DefinitionType.Field;
        break;
      case AdditionalProperty :
        tagNm = "AdditionalProp";
        childDefType = DefinitionType.Row;
        break;
      case Row :
        tagNm = E_ROW;
        childDefType = DefinitionType.Row;
        break;
    }
    
    // Field::Namespaceはそのまま変換
    if (defType == DefinitionType.Field && E_NAMESPACE.equals(getName())) {
      return toElement(document, this, this.getName());
    }
      
    org.w3c.dom.Element prop = toElement(document, this, tagNm);

    // Namespace children are emitted before Property children, and through toElement they carry
    // only their attributes and text.
    List<Element> props = getNodes(E_NAMESPACE);
    if (props.size() != 0) {
      for (int pp = 0; pp < props.size(); pp++) {
        Element p = props.get(pp);
        org.w3c.dom.Element child = toElement(document, p, E_NAMESPACE);
        prop.appendChild(child);        
      }
    }

    // 子Propertyを登録
    props = getProperties();
    if (props.size() != 0) {
      for (int pp = 0; pp < props.size(); pp++) {
        Property p = (Property)props.get(pp);
        org.w3c.dom.Element child = p.toDefinition(document, childDefType);
        prop.appendChild(child);        
      }
    }
    return prop;
  }

  /**
   * Shallow DOM copy: all attributes except displayName, plus the text when the element has any
   * content; child elements are not copied. A DOMException while setting the text is printed, and
   * the element is returned without it.
   */
  public static org.w3c.dom.Element toElement(Document doc, Element el, String tagNm) {
    org.w3c.dom.Element prop = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine", "fe:"+tagNm);

    List<Attribute> attrs = el.getAttributes();
    for (int aa = 0; aa < attrs.size(); aa++) {
      Attribute attr = attrs.get(aa);
      if (!"displayName".equals(attr.getName())) {
        prop.setAttribute(attr.getName(), attr.getValue());
      }
    }

    if (el.getContentSize() > 0) {
      try {
        prop.setTextContent(el.getText());
      }
      catch (DOMException e) {
        e.printStackTrace();
      }
    }
    return prop;
  }

  public static Property toProperty(org.w3c.dom.Element elm) {
    return toProperty(elm, null);
  }
  
  public static Property toProperty(org.w3c.dom.Element elm, String name) {
    return toProperty(elm, name, null);
  }
  
  /**
   * With localName, the result takes that tag and no name attribute; otherwise it is a Property
   * tag named name. Child elements named Namespace become Namespace entries and every other child
   * becomes a Property, so tags such as Field or Row come back as Property. The text of elm is not
   * copied.
   */
  public static Property toProperty(org.w3c.dom.Element elm, String name, String localName) {
    Property prop;
    if (localName != null) {
      prop = new Property(localName, null, null);
    }
    else {
      prop = new Property(name);
    }

    NamedNodeMap nnm = elm.getAttributes();
    for (int aa = 0; aa < nnm.getLength(); aa++) {
      Node node = nnm.item(aa);
      if (node instanceof Attr) {
        Attr attr = (Attr)node;
        prop.setAttr(attr.getName(), attr.getValue());
      }
    }
    Node child = elm.getFirstChild();
    while (child != null) {
      if (child instanceof org.w3c.dom.Element) {
        org.w3c.dom.Element el = (org.w3c.dom.Element)child;
        if (Property.E_NAMESPACE.equals(el.getLocalName())) {
          prop.addContent(toProperty(el, null, Property.E_NAMESPACE));          
        }
        else {
          prop.addContent(toProperty(el));
        }
      }
      child = child.getNextSibling();
    }
    return prop;
  }
  
  /**
   * Finds the largest count of non-excluded attributes over the whole subtree, and childrenOnly
   * skips only the root. Root 3, child 1 and grandchild 4 give 4 either way; root 5 with the same
   * children gives 5, or 4 with childrenOnly.
   */
  public static int getMaxAttributeCount(Property p, boolean childrenOnly) {
    int max = 0;
    if (!childrenOnly) {
      Attribute[] attrs = p.attributesArray();
      max = Math.max(attrs.length, max);
    }
    List<Element> ps = p.getProperties();
    for (int pp = 0; pp < ps.size(); pp++) {
      Property prop = (Property)ps.get(pp);
      max = Math.max(getMaxAttributeCount(prop, false), max);
    }
    return max;
  }
}
