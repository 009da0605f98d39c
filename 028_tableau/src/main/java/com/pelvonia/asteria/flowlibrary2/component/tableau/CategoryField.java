/*
 * Holds one field's name, type and collation, set only by the constructor;
 * FieldsCategoryProperty.compile creates one per element and keeps them in declaration order.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau;

public class CategoryField {
  private String _name;
  private String _type;
  private String _collation;

  public CategoryField (String name, String type, String collation) {
    _name = name;
    _type = type;
    _collation = collation;
  }
  
  public String getName () {
    return _name;
  }
  
  public String getType () {
    return _type;
  }
  
  public String getCollation() {
    return _collation;
  }
}
