/*
 * Keeps an ordered list of distinct, non-empty names, one per compiled element, taken from its
 * Name attribute. compile appends each name and rejects an empty or repeated name with a
 * CompileException. clone and assign give the copy or target its own list. keys hands out the live
 * list and keySet a fresh unordered set. getValue has no value for any key.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.redshift;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Name属性のみを持つ項目名のリストを管理するカテゴリプロパティ<br>
 *
 */
public class FieldsCategoryProperty extends CategoryProperty {

  private static final String ATTRIBUTE_NAME = "Name";
  
  private List<String> _list;
  
  public FieldsCategoryProperty(String name) {
    super(name);
    _list = new ArrayList<String>();
  }

  public boolean isNull() {
    return _list.size() == 0;
  }

  public int size() {
    return _list.size();
  }

  public void compile(Element el) throws CompileException {
    String name = el.getAttribute(ATTRIBUTE_NAME);
    // DOM getAttribute returns an empty string when the attribute is absent, so a missing Name
    // fails here as well.
    if (name.length() == 0) {
      throw new CompileException(2039, name);
    }
    if (_list.contains(name)) {
      throw new CompileException(2015, getName(), name);
    }
    
    _list.add(name);
  }
  
  @Override
  public Object clone() {
    FieldsCategoryProperty ret = (FieldsCategoryProperty) super.clone();
    ret._list = new ArrayList<String>(_list);
    return ret;
  }
  
  public void assign(Property prop) {
    // Only a property with the same name may be assigned; anything else throws
    // IllegalStateException.
    if (!prop.getName().equals(getName())) {
      throw new IllegalStateException();
    }
    FieldsCategoryProperty rp = (FieldsCategoryProperty) prop;
    // The other property's names replace the current ones, keeping their order.
    _list.clear();
    _list.addAll(rp._list);
  }

  public Value getValue(String key) {
    return null;
  }

  public Set keySet() {
    return new HashSet<String>(_list);
  }

  public List<String> keys() {
    // The internal list itself is returned, so a caller's changes alter this property's names.
    return _list;
  }

}
