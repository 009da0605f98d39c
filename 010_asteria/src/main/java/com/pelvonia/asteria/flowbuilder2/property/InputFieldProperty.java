/*
 * Lets the user pick one field name from the stream that flows into the owning component. The code
 * follows the owner's default input connector through the link at a configured index to the
 * upstream output connector. That connector's field definition supplies the choices, which can be
 * prefixed with the upstream component's name. setup reads the index and the prefix flag from the
 * property's metadata element; until it runs, the first link is used and no prefix is added.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.ChoicePropertyEditor;
import com.pelvonia.gui.property.editor.ChoicePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.util.DisplayNameProvider;
import com.pelvonia.gui.util.MetaData;

import org.w3c.dom.Element;

/**
 * <p>Title: Asteria Flow Builder</p>
 *
 */

public class InputFieldProperty
    extends StringProperty
    implements ChoiceItemProvider, MetaData {

  public static final String PROPERTY_TYPE = "inputField";

  public String getType() {
    return PROPERTY_TYPE;
  }

  static {
    EditorCache.getInstance().registerEditor(PROPERTY_TYPE,
                                             ChoicePropertyEditor.class);
    EditorCache.getInstance().registerRenderer(PROPERTY_TYPE,
        ChoicePropertyRenderer.class);
  }

  /**
   * Zero-based index of the link to follow on the owner's default input connector.
   */
  private int _targetIndex = 0;
  private boolean _bComponentName = false;

  public InputFieldProperty(PropertyHolder owner, String name) {
    super(owner, name);
  }

  public InputFieldProperty(String name) {
    super(name);
  }

  /* MetaData */

  public void setup(Element el) {
    String s = el.getAttribute("targetIndex");
    // A missing attribute reads as empty and keeps the default. A non-numeric value is ignored in
    // the same way.
    if (s.length() > 0) {
      try {
        _targetIndex = Integer.parseInt(s);
      }
      catch (NumberFormatException e) {}
    }

    s = el.getAttribute("addComponentName");
    if (s.length() > 0) {
      // Boolean.valueOf is true only for "true" in any letter case, so any other text turns the
      // prefix off.
      _bComponentName = Boolean.valueOf(s).booleanValue();
    }
  }

  /* end MetaData */

  public Object getAdapter(Class clazz) {
    if (clazz == ChoiceItemProvider.class) {
      return this;
    }
    return super.getAdapter(clazz);
  }

  private ComponentOutputConnector getTargetConnector() {
    // The owner must be a BaseObject. A property without an owner has no target.
    BaseObject obj = (BaseObject) getOwner();
    if (obj == null) {
      return null;
    }
    Connector con = obj.getDefaultInputConnector();
    // If the connector has fewer links than _targetIndex + 1, for example index 1 with a single
    // link, there is nothing to follow.
    if (con == null || con.getLinkCount() <= _targetIndex) {
      return null;
    }
    // The start end of the link is the upstream output connector that produces the stream.
    return (ComponentOutputConnector) con.getLink(_targetIndex).
        getStartConnector();
  }

  public Object[] getChoiceItems() {
    ComponentOutputConnector con = getTargetConnector();

    if (con == null) {
      return null;
    }

    BaseObject obj = con.getOwnerObject();
    StreamDefinition sd = con.getStreamDefinition();
    // Without an upstream component or a stream definition, no choices can be built.
    if (obj == null || sd == null) {
      return null;
    }
    FieldDefinition fd = sd.getFieldDefinition();
    if (fd == null) {
      return null;
    }

    String[] ret = new String[fd.size()];
    for (int i = 0; i < fd.size(); i++) {
      String s = fd.getField(i).getName();
      if (_bComponentName) {
        // With the flag set, an upstream component "Src" and a field "id" give "Src.id".
        s = obj.getName() + "." + s;
      }
      ret[i] = s;
    }
    return ret;
  }

  public DisplayNameProvider getChoiceItemDisplayNameProvider() {
    // The choices are plain strings, so no display-name mapping is supplied.
    return null;
  }

  public boolean isChoiceOnly() {
    return true;
  }

}
