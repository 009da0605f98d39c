/*
 * Offers a string property whose value is picked from the scheduler holiday names reported by the
 * connected server. The choice list is fetched from the server again on every getChoiceItems call
 * and starts with a null entry meaning no holiday. The object is also its own display-name
 * provider: it shows null as UI.LABEL_NONE2 and maps that label back to null, so the editor and
 * the stored value agree on the empty choice.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.ChoicePropertyEditor;
import com.pelvonia.gui.property.editor.ChoicePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.util.DisplayNameProvider;

import java.io.IOException;

public class HolidayProperty
    extends StringProperty
    implements ChoiceItemProvider, DisplayNameProvider {

  public static final String PROPERTY_TYPE = "holiday";

  static {
    // Runs once, when the class is first initialized, and binds the type key returned by getType
    // to the choice editor and renderer.
    EditorCache.getInstance().registerEditor(PROPERTY_TYPE,
                                             ChoicePropertyEditor.class);
    EditorCache.getInstance().registerRenderer(PROPERTY_TYPE,
                                               ChoicePropertyRenderer.class);
  }

  public String getType() {
    return PROPERTY_TYPE;
  }

  public HolidayProperty(PropertyHolder owner, String name) {
    super(owner, name);
  }

  public HolidayProperty(String name) {
    super(name);
  }

  public Object getAdapter(Class clazz) {
    if (clazz == ChoiceItemProvider.class) {
      return this;
    }
    return super.getAdapter(clazz);
  }

  public Object[] getChoiceItems() {
    RootContext rc = Application.getInstance().getCurrentRootContext();
    // Only a server home node supplies a deploy client, so in any other root context the property
    // offers no choices.
    if (!(rc instanceof ServerHomeNode)) {
      return null;
    }
    FlowDeployClient client = ( (ServerHomeNode) rc).getClient();

    try {
      String[] holidays = client.getSchedulerHolidayNameList();
      String[] ret = new String[holidays.length + 1];
      // Slot 0 stays null as the none entry, so server names {"A","B"} become {null,"A","B"}.
      ret[0] = null;
      System.arraycopy(holidays, 0, ret, 1, holidays.length);
      return ret;
    }
    catch (IOException e) {
      return null;
    }
  }

  public DisplayNameProvider getChoiceItemDisplayNameProvider() {
    return this;
  }

  public boolean isChoiceOnly() {
    return true;
  }

  public String getDisplayName(Object obj) {
    return obj == null ? UI.LABEL_NONE2 : obj.toString();
  }

  public Object getRealObject(String displayName) {
    return UI.LABEL_NONE2.equals(displayName) ? null : displayName;
  }

}
