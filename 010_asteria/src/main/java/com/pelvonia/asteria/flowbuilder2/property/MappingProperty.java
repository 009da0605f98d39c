/*
 * Exposes a component's field mappings as a read-only property. The value is not stored in the
 * property; it is read from the owning component's attribute under Mappings.KEY, so the setters
 * change nothing. Writing out serializes the mappings into the element, and reading back in is not
 * supported. Equality is decided by a mappings diff, and setup can attach a mapper table factory
 * named in the metadata.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.MapperTableFactory;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingSerializer;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.util.ClassUtil;
import com.pelvonia.asteria.flowdiff.diff.MappingsDiff;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.property.AbstractProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.util.MetaData;

import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

public class MappingProperty
    extends AbstractProperty
    implements MetaData {

  public static final String PROPERTY_TYPE = "mapping";

  public String getType() {
    return PROPERTY_TYPE;
  }

  /* MetaData */

  private MapperTableFactory _factory = null;
  public MapperTableFactory getFactory() { return _factory; }
  public void setFactory(MapperTableFactory factory) { _factory = factory; }

  public void setup(Element el) {
    String str = el.getAttribute("factory");
    // An empty or missing factory attribute keeps the current factory. Otherwise the named class
    // is instantiated and cast to MapperTableFactory.
    if (str.length() != 0) {
      _factory = (MapperTableFactory) ClassUtil.newInstance(str, MapperTableFactory.class);
    }
  }

  /* end MetaData */

  public MappingProperty(PropertyHolder owner, String name) {
    super(owner, name);
  }

  public MappingProperty(String name) {
    super(name);
  }

  public Mappings getMappings() {
    // The owner must be a Component. Without an owner there are no mappings.
    Component c = (Component) getOwner();
    return c != null ? (Mappings) c.getAttribute(Mappings.KEY) : null;
  }

  public Object getValue() {
    return getMappings();
  }

  public UndoableEdit setValue(Object o, boolean canUndo) throws PropertyException {
    // Both setters ignore their input and return no edit, because the mappings live on the
    // component.
    return null;
  }

  public UndoableEdit setValueAsString(String o, boolean canUndo) throws PropertyException {
    return null;
  }

  public void assign(Element el) {
    // Loading this property from an element always throws.
    throw new UnsupportedOperationException();
  }

  public void assignTo(Element el) {
    // The name is written even when there are no mappings, which leaves an element with only that
    // attribute.
    el.setAttribute("name", getName());

    Mappings map = getMappings();
    if (map == null) {
      return;
    }
    MappingSerializer ser = new MappingSerializer(el.getOwnerDocument());
    el.appendChild(ser.serialize(map));
  }

  public boolean valueEquals(Property prop) {
    Mappings m1 = getMappings();
    Mappings m2 = (Mappings) prop.getValue();
    // Two missing mappings count as equal. Otherwise any added, deleted or modified entry reported
    // by the diff makes them differ.
    if (m1 == null && m2 == null) {
      return true;
    }
    MappingsDiff diff = new MappingsDiff(m1, m2);
    if (diff.isAdded() || diff.isDeleted() || diff.isModified()) {
      return false;
    }
    return true;
  }

  protected Difference doGetDifference(Property prop) {
    // Reports the difference under the mapping label without comparing the values here.
    return new Difference(this, UI.LABEL_MAPPING, 3);
  }

}
