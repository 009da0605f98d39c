/*
 * Builds a named set of typed fields from XML elements: each compile call reads one element and
 * records a CategoryField in a list and a Value of that type in a map keyed by name. The list
 * keeps declaration order for getFields, while the map serves lookup, size and emptiness checks.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.w3c.dom.Element;

public class FieldsCategoryProperty extends CategoryProperty {
  public static final String ATTRIBUTE_NAME = "Name";
  public static final String ATTRIBUTE_TYPE = "Type";
  public static final String ATTRIBUTE_COLLATION = "Collation";

  /**
   * Each entry maps a field name to a Value built from that field's type, and this map alone
   * decides size() and isNull().
   */
  private Map<String, Value> _map = new HashMap<String, Value>();
  private List<CategoryField> _fields = new ArrayList<CategoryField>();

  public FieldsCategoryProperty(String name) {
    super(name);
  }

  
  public Value getValue(String name) {
      return _map.get(name);
  }
  
  public boolean isNull () {
    return _map.size() == 0;
  }
  
  public int size () {
    return _map.size();
  }
  
  public Set keySet () {
    return _map.keySet();
  }
  
  /**
   * DOM getAttribute returns an empty string for a missing attribute, so an absent or empty Name
   * fails with error 2039.
   */
  public void compile(Element el) throws CompileException
  {
	  String name = el.getAttribute(ATTRIBUTE_NAME);
	  if (name.length() == 0) {
		  throw new CompileException(2039, name);
		}
	  String type = el.getAttribute(ATTRIBUTE_TYPE);
	  if (type == null) {
		  throw new CompileException
          (2012, this.getName(), name, type);
	  }
	  
	  String collation = el.getAttribute(ATTRIBUTE_COLLATION);
      _fields.add(new CategoryField(name, type, collation));

      Value value = new Value(type);
      // put returns the earlier mapping, so a non-null result means the name was already declared
      // and error 2015 is thrown.
      if (_map.put(name, value) != null) {
            throw new CompileException
              (2015, this.getName(), name);
          }
}
  
  @Override
  public Object clone () {
	    FieldsCategoryProperty ret = (FieldsCategoryProperty) super.clone();
	    // The new list holds the same CategoryField objects, which have no setters, while each
	    // Value below is rebuilt by the Value copy constructor so the clone does not share map
	    // entries.
	    ret._fields = new ArrayList<CategoryField>(_fields);
	    ret._map = new HashMap<String, Value>();
	    Iterator<Entry<String, Value>> iter = _map.entrySet().iterator();
	    while (iter.hasNext()) {
	      Entry<String, Value> entry = iter.next();
	      ret._map.put(entry.getKey(), new Value(entry.getValue()));
	    }
	    return ret;
	  }

  	public void assign (Property prop) {
	    // Only a property with the same name may be copied in, otherwise IllegalStateException;
	    // the cast below assumes prop is a FieldsCategoryProperty.
	    if (prop.getName().equals(getName()) == false)
	      throw new IllegalStateException();
	    FieldsCategoryProperty cp = (FieldsCategoryProperty) prop;
	    // The field list and the map are both replaced.
	    _fields.clear();
	    _fields.addAll(cp._fields);
	    _map.clear();
	    Iterator<Entry<String, Value>> iter = cp._map.entrySet().iterator();
	    while (iter.hasNext()) {
	      Entry<String, Value> entry = iter.next();
	      _map.put(entry.getKey(), new Value(entry.getValue()));
	    }
  	  }
  
  	/**
  	 * Returns the live list, not a copy, so a caller's changes affect this property.
  	 */
  	public List<CategoryField> getFields() {
  		return _fields;
  	}
}
