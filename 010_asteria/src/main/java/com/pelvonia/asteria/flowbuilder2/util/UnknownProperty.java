/*
 * Names a plain StringProperty, adding no behaviour of its own.
 */
package com.pelvonia.asteria.flowbuilder2.util;

import com.pelvonia.gui.property.StringProperty;

class UnknownProperty extends StringProperty {
  public UnknownProperty(String name) {
    super(name);
  }
}
