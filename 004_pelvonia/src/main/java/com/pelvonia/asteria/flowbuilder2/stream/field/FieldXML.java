/*
 * Represents an XML node in a nested field list that is either an element (node type 1) or an
 * attribute (2). It adds the node type to copying, equality, DOM persistence and the NodeType
 * property, and picks its icon by that type. It builds a path in which attributes carry @ and only
 * elements are numbered.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.stream.command.FieldXMLChangeCommand;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.swing.tree.NodeIconProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

public class FieldXML extends NestedField implements NodeIconProvider
{
  private static final String STR_NODE_TYPE  = "nodeType";
  private static final Icon   ICON_ELEMENT   = IconConstants.getImageIcon("Element.png");
  private static final Icon   ICON_ATTRIBUTE = IconConstants.getImageIcon("Attribute.png");
  
  /**
   * Any code other than 1 reads as Attribute, and str2NodeType maps any string other than Element
   * to 2, so the two round-trip only for codes 1 and 2.
   */
  public static String nodeType2Str(int nodeType)
  {
    return (nodeType == 1) ? "Element" : "Attribute";
  }
  
  public static int str2NodeType(String str)
  {
    return str.equals("Element") ? 1 : 2;
  }
  
  // 1 = element, 2 = attribute
  private int _nodeType = 1;

  public FieldXML(String name, FieldType type, boolean repeat, int nodeType, int depth)
  {
    super(name, type, repeat, depth);
    
    _nodeType = nodeType;
  }
  
  /**
   * The Field and NestedField copies keep the initial node type of 1, so only the FieldXML copy
   * constructor preserves an attribute.
   */
  public FieldXML(Field field)
  {
    super(field);
  }
  
  public FieldXML(NestedField field)
  {
    super(field);
  }
  
  public FieldXML(FieldXML field)
  {
    super(field);
    _nodeType = field.getNodeType();
  }
  
  @Override
  protected NestedField getAsNewField()
  {
    return new FieldXML(this);
  }

  public int getNodeType()
  {
    return _nodeType;
  }
  
  /**
   * Returns null when the type is unchanged. The copy is taken before the change so the undo
   * command can restore it, and switching to an attribute also clears the repeat flag. An owned
   * field passes the edit through the owner's fireEvent with the old node type and returns
   * whatever that gives back.
   */
  public UndoableEdit setNodeType(int nodeType)
  {
    if(nodeType == _nodeType)
      return null;

    FieldXML old = new FieldXML(this);
    _nodeType = nodeType;
    if(nodeType == 2)
      _repeat = false;
    
    UndoableEdit undo = new FieldXMLChangeCommand(this, old, nodeType);
    if(_owner != null)
      undo = _owner.fireEvent(21, this, undo, Integer.valueOf(old.getNodeType()));
    
    return undo;
  }
  
  public boolean isElement()
  {
    return _nodeType == 1;
  }
  
  public boolean isAttribute()
  {
    return _nodeType == 2;
  }
  
  @Override
  public void assignTo(Element el)
  {
    super.assignTo(el);
    el.setAttribute(STR_NODE_TYPE, nodeType2Str(_nodeType));
  }
  
  @Override
  public void assign(Element el)
  {
    super.assign(el);
    // Reads back the string written by assignTo; anything other than Element becomes an attribute.
    _nodeType = str2NodeType(el.getAttribute(STR_NODE_TYPE));
  }
  
  @Override
  public boolean equalsIgnoreId(Field f)
  {
    if(!super.equalsIgnoreId(f))
      return false;
    
    // Beyond the inherited comparison, only the node type is compared.
    FieldXML fx = (FieldXML)f;
    
    return (_nodeType == fx.getNodeType());
  }

  @Override
  public Icon getLeafIcon()
  {
    return getIcon();
  }
  
  @Override
  public Icon getClosedIcon()
  {
    return getIcon();
  }
  
  @Override
  public Icon getOpenIcon()
  {
    return getIcon();
  }
  
  @Override
  public Icon getIcon()
  {
    return isElement() ? ICON_ELEMENT : ICON_ATTRIBUTE;
  }
  
  @Override
  public String getCanonicalName()
  {
    StringBuilder buf = new StringBuilder();
    int depth = getDepth();
    // Uses the same backward ancestor scan as FieldJSON, but duplicate counting only matches
    // elements, so same-named attributes are never numbered. For root(0), item(1), item(1),
    // attribute id(2), the last field gives /root/item[2]/@id.
    if(depth > 0 && getOwner() != null) {
      Map<FieldXML, Integer> indexMap = null;
      FieldXML temp = this;
      --depth;
      ArrayList<FieldXML> list = new ArrayList<>();
      list.add(this);
      for(int i = getOwner().indexOf(this) - 1; i >= 0; i--) {
        FieldXML f = (FieldXML)getOwner().getField(i);
        
        if(f.getDepth() == temp.getDepth() && f.isElement() && temp.isElement() &&
           f.getName().equals(temp.getName())) {
          if(indexMap == null)
            indexMap = new HashMap<>();
          Integer count = indexMap.get(temp);
          count = (count == null) ? 2: count + 1;
          indexMap.put(temp, count);
        }
        if(f.getDepth() == depth) {
          list.add(f);
          --depth;
          temp = f;
        }
      }
      
      for(int i = list.size() - 1; i >= 0; i--) {
        buf.append("/");
        FieldXML f = list.get(i);
        int idx = 0;
        if(indexMap != null) {
          Integer count = indexMap.get(f);
          if(count != null)
            idx = count;
        }
        if(f.isAttribute())
          buf.append("@");
        buf.append(f.getName());
        if(idx != 0)
          buf.append("[").append(idx).append("]");
      }
      
      return buf.toString();
    }
    
    // Top-level or unowned fields are /name, or /@name for attributes.
    buf.append("/");
    if(isAttribute())
      buf.append("@");
    buf.append(getName());
    return buf.toString();
  }
  
  @Override
  public String getString(String name)
  {
    // Exposes the node type under the property name NodeType; every other name goes to the
    // superclass.
    if("NodeType".equals(name))
      return isElement() ? "Element" : "Attribute";
    
    return super.getString(name);
  }
}
