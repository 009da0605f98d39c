/*
 * A boolean property that copies its value onto one output connector of its owning component as a
 * loop-process flag. setup picks the target connector by state and name from the metadata element.
 * Each instance listens to its own changes, and after a change it pushes booleanValue() to that
 * connector and fires the component's state change. Nothing happens when the owner is not a
 * Component or when the target connector set or connector cannot be found.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.editor.ChoicePropertyEditor;
import com.pelvonia.gui.property.editor.ChoicePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;

import lombok.SneakyThrows;

import org.w3c.dom.Element;

/**
 * <p>Title: Asteria Flow Builder</p>
 *
 */

public class LoopProcessProperty
    extends BooleanProperty
    implements PropertyChangeListener {

  private static final String TARGET_STATE = "targetConnectorState";
  private static final String TARGET_NAME = "targetConnectorName";

  public static final String PROPERTY_TYPE = "loopProcess";

  static {
    EditorCache.getInstance().registerEditor(PROPERTY_TYPE,
                                             ChoicePropertyEditor.class);
    EditorCache.getInstance().registerRenderer(PROPERTY_TYPE,
                                               ChoicePropertyRenderer.class);
  }

  public String getType() {
    return PROPERTY_TYPE;
  }

  private String _connectorState = null;
  private String _connectorName = null;

  public LoopProcessProperty(PropertyHolder owner, String name) {
    super(owner, name);
    // Registering itself makes each value change it is notified of reach propertyChanged.
    addPropertyChangeListener(this);
  }

  public LoopProcessProperty(String name) {
    super(name);
    addPropertyChangeListener(this);
  }

  public void setup(Element el) {
    super.setup(el);
    String state = el.getAttribute(TARGET_STATE);
    // A missing attribute falls back to the default connector state, and a missing name falls back
    // to "default".
    if (state.length() == 0) {
      state = ConnectorSet.STATE_DEFAULT;
    }
    String name = el.getAttribute(TARGET_NAME);
    if (name.length() == 0) {
      name = "default";
    }

    _connectorState = state;
    _connectorName = name;
  }

  /* PropertyChangeListener */

  public void propertyChanging(PropertyChangeEvent event) {}

  public void propertyChanged(PropertyChangeEvent event) {
    if (! (getOwner() instanceof Component)) {
      return;
    }

    Component c = (Component) getOwner();

    // Any missing step in this lookup ends the update without an error.
    ConnectorSet cs = c.getOutputConnectorSet(_connectorState);
    if (cs == null) {
      return;
    }
    ComponentOutputConnector con = (ComponentOutputConnector) cs.getConnector(
        _connectorName);
    if (con == null) {
      return;
    }

    con.setLoopProcess(booleanValue());
    // Notifies the component's listeners that the connector changed.
    c.fireStateChanged();
  }


  @SneakyThrows
  public Object clone(){
    LoopProcessProperty ret = (LoopProcessProperty) super.clone();
    // The copy registers itself as a listener, so changes made on the copy reach the copy's own
    // propertyChanged.
    ret.addPropertyChangeListener(ret);
    return ret;
  }


  public void assign(Element el){
    try {
      String s = DOMUtil.getChildText(el);
      // Missing text reads as false. Otherwise new Boolean is true only for "true" in any letter
      // case, so "yes" gives false.
      Boolean b = s == null ? Boolean.FALSE : new Boolean(s);
      this.setValue(b);
    }
    catch (PropertyException e) {
      // A rejected value is printed and not rethrown.
      e.printStackTrace();
    }
  }

}
