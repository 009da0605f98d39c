/*
 * Represents a JSON node in a nested field list. It uses the same element icon for every tree
 * state, compares equal only to other FieldJSON fields, and builds a slash path from its position
 * in its owner.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.swing.tree.NodeIconProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

public class FieldJSON extends NestedField implements NodeIconProvider
{

  private final static Icon ICON = IconConstants.getImageIcon("Element.png");

  public FieldJSON(String name, FieldType type, boolean array, int depth)
  {
    super(name, type, array, depth);
  }
  
  public FieldJSON(Field field)
  {
    super(field);
  }
  
  public FieldJSON(NestedField field)
  {
    super(field);
  }

  @Override
  protected NestedField getAsNewField()
  {
    return new FieldJSON(this);
  }

  @Override
  public boolean equalsIgnoreId(Field f)
  {
    // Besides the inherited comparison, the other field must also be a FieldJSON.
    if(!super.equalsIgnoreId(f))
      return false;

    if(!(f instanceof FieldJSON))
      return false;

    return true;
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
    return ICON;
  }

  @Override
  public String getCanonicalName()
  {
    StringBuilder buf = new StringBuilder();
    int depth = getDepth();
    // Ancestors are found by scanning earlier fields in the owner backwards for the nearest field
    // one level shallower. Each earlier same-named field at the depth of the current path node,
    // seen before its parent, raises that node's index, starting at 2. For root(0), item(1),
    // item(1), name(2), the last field gives /root/item[2]/name; a first occurrence gets no index.
    if(depth > 0 && getOwner() != null) {
      Map<FieldJSON, Integer> indexMap = null;
      FieldJSON temp = this;
      --depth;
      ArrayList<FieldJSON> list = new ArrayList<>();
      list.add(this);
      for(int i = getOwner().indexOf(this) - 1; i >= 0; i--) {
        FieldJSON f = (FieldJSON)getOwner().getField(i);
        
        if(f.getDepth() == temp.getDepth() && f.getName().equals(temp.getName())) {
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
        FieldJSON f = list.get(i);
        int idx = 0;
        if(indexMap != null) {
          Integer count = indexMap.get(f);
          if(count != null)
            idx = count;
        }
        buf.append(f.getName());
        if(idx != 0)
          buf.append("[").append(idx).append("]");
      }

      return buf.toString();
    }
    
    // Top-level or unowned fields are just /name.
    buf.append("/");
    buf.append(getName());
    return buf.toString();
  }
}
