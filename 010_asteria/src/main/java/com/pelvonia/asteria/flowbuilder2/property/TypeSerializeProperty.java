/*
 * Builds typed property objects from a type name or a Value.Type and wraps each one in this
 * decorator. When written to XML, the decorator adds a "type" attribute naming the wrapped
 * property's type, so the element records which kind of property it held. SubFunctionProperty uses
 * the Value.Type form to make one property per function variable.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.value.Value;
import com.pelvonia.gui.property.BigDecimalProperty;
import com.pelvonia.gui.property.DateProperty;
import com.pelvonia.gui.property.DatetimeProperty;
import com.pelvonia.gui.property.DoubleProperty;
import com.pelvonia.gui.property.IntegerProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyDecorator;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.TimeProperty;

import org.w3c.dom.Element;

/**
 * Specialized PropertyDecorator which handles `type` attribute.
 */
public class TypeSerializeProperty extends PropertyDecorator {

  /**
   * Creates property.
   * @param name property name
   * @param type property type
   * @return created Property
   */
  public static Property createProperty(String name, String type) {
    Property prop = null;

    // Names must match exactly and case-sensitively; an unknown name such as "long" gives null,
    // with no wrapper.
    if (type.equals("string"))
      prop = new StringProperty(name);
    else if (type.equals("int"))
      prop = new IntegerProperty(name);
    else if (type.equals("boolean"))
      prop = new com.pelvonia.gui.property.BooleanProperty(name);
    else if (type.equals("double"))
      prop = new DoubleProperty(name);
    else if (type.equals("decimal"))
      prop = new BigDecimalProperty(name);
    else if (type.equals("datetime"))
      prop = new DatetimeProperty(name);
    else if (type.equals("date"))
      prop = new DateProperty(name);
    else if (type.equals("time"))
      prop = new TimeProperty(name);

    return (prop != null) ? new TypeSerializeProperty(prop) : null;
  }


  /**
   * Creates property.
   * @param name property name
   * @param vt property type
   * @return created Property
   */
  public static Property createProperty(String name, Value.Type vt) {
    // This overload never returns null: any index not listed below falls to a StringProperty.
    Property prop = null;

    switch (vt.getIndex()) {
      default:
        prop = new StringProperty(name);
        break;
      case 2: // integer
        prop = new IntegerProperty(name);
        break;
      case 1: // boolean
        prop = new com.pelvonia.gui.property.BooleanProperty(name);
        break;
      case 3: // double
        prop = new DoubleProperty(name);
        break;
      case 4: // decimal
        prop = new BigDecimalProperty(name);
        break;
      case 6: // datetime
        prop = new DatetimeProperty(name);
        break;
    }

    return new TypeSerializeProperty(prop);
  }


  /**
   * Constructor.
   * @param prop wrapped property
   */
  public TypeSerializeProperty(Property prop) {
    super(prop);
  }

  /**
   * {@inheritDoc}
   */
  public void assignTo(Element el) {
    // The decorator's normal output is written first; the attribute then takes the wrapped
    // property's own type name, not this decorator's.
    super.assignTo(el);
    el.setAttribute("type", getWrappedProperty().getType());
  }
}
