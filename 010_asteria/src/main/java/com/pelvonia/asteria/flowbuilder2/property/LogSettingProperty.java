/*
 * Chooses a connection of type LogSetting for a component. Two extra choices come before the
 * connections: none (null) and INHERIT. ConnectionProperty does the lookup and display of
 * connections, and this subclass adds only the INHERIT marker and its label UI.LABEL_LOG_INHERIT.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.editor.ChoicePropertyEditor;
import com.pelvonia.gui.property.editor.ChoicePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;

import org.w3c.dom.Element;

public class LogSettingProperty
    extends ConnectionProperty {

  /**
   * Marker stored as the value when the setting is inherited. It is mapped to and from its label
   * below.
   */
  public static final String INHERIT = "$inherit$";

  public static final String PROPERTY_TYPE = "logsetting";

  static {
    EditorCache.getInstance().registerEditor(PROPERTY_TYPE,
                                             ChoicePropertyEditor.class);
    EditorCache.getInstance().registerRenderer(PROPERTY_TYPE,
                                               ChoicePropertyRenderer.class);
  }

  public String getType() {
    return PROPERTY_TYPE;
  }

  public LogSettingProperty(PropertyHolder owner, String name) {
    super(owner, name);
  }

  public LogSettingProperty(String name) {
    super(name);
  }

  public void setup(Element el) {
    // Writes the connection type onto the passed element before the base setup reads it, replacing
    // any value already there.
    el.setAttribute("connection", "LogSetting");
    super.setup(el);
  }

  public Object[] getChoiceItems() {
    Object[] cons = super.getChoiceItems();
    // Three connections give {null, INHERIT, c1, c2, c3}. No connections give only the first two
    // entries.
    String[] ret = new String[cons == null ? 2 : cons.length + 2];
    ret[0] = null;
    ret[1] = INHERIT;
    if (cons != null) {
      System.arraycopy(cons, 0, ret, 2, cons.length);
    }
    return ret;
  }

  public String getDisplayName(Object obj) {
    if (INHERIT.equals(obj)) {
      return UI.LABEL_LOG_INHERIT;
    }
    return super.getDisplayName(obj);
  }

  public Object getRealObject(String displayName) {
    if (UI.LABEL_LOG_INHERIT.equals(displayName)) {
      return INHERIT;
    }
    return super.getRealObject(displayName);
  }

}
