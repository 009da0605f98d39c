/*
 * String property whose choices are names of flow components, taken from the component that owns
 * the property. The "range" attribute read in setup selects whether every component in the current
 * flow is offered, or only those returned by ComponentUtil.getBefore with one of three flag
 * combinations. The current flow is found through the application's current context at the moment
 * the choices are requested. Only listed names may be chosen, and no display names are used.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.component.ComponentUtil;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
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
 * ComponentNameProperty
 */
public class ComponentNameProperty extends StringProperty
    implements ChoiceItemProvider, MetaData
{
  private static final int ALL = 1;
  private static final int BEFORE = 2;
  private static final int BEFORE_ALL = 3;
  private static final int LOOP_START = 4;

  /**
   * Compared case-insensitively; a missing, empty or unknown range falls back to ALL.
   */
  private static int strToRange(String name)
  {
    if ("before".equalsIgnoreCase(name))
      return BEFORE;
    if ("beforeAll".equalsIgnoreCase(name))
      return BEFORE_ALL;
    if ("loopStart".equalsIgnoreCase(name))
      return LOOP_START;

    return ALL;
  }

  public static final String PROPERTY_TYPE = "componentName";

  public String getType()
  {
    return PROPERTY_TYPE;
  }

  static
  {
    EditorCache.getInstance().registerEditor(PROPERTY_TYPE, ChoicePropertyEditor.class);
    EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, ChoicePropertyRenderer.class);
  }

  private int _range = ALL;

  public ComponentNameProperty(PropertyHolder owner, String name)
  {
    super(owner, name);
  }

  public ComponentNameProperty(String name)
  {
    super(name);
  }

  public void setup(Element el)
  {
    String rangeName = el.getAttribute("range");
    _range = strToRange(rangeName);
  }

  public Object getAdapter(Class clazz)
  {
    if (clazz == ChoiceItemProvider.class)
      return this;

    return super.getAdapter(clazz);
  }

  /**
   * The owner is cast to a flow component, so an owner of another type raises ClassCastException.
   * With no current flow context or no owner, no choices are returned.
   */
  public Object[] getChoiceItems()
  {
    Application app = Application.getInstance();
    FlowContext fc = ContextUtil.getFlowContext(app.getCurrentContext());

    com.pelvonia.asteria.flowbuilder2.component.Component c =
        (com.pelvonia.asteria.flowbuilder2.component.Component) getOwner();

    if (fc == null || c == null) return null;

    String[] ret = null;
    switch (_range)
    {
      case ALL:
        ret = ComponentUtil.getAll(fc.getFlow(), c);
        break;

      case BEFORE:
        ret = ComponentUtil.getBefore(c, false, false);
        break;

      case BEFORE_ALL:
        ret = ComponentUtil.getBefore(c, true, false);
        break;

      case LOOP_START:
        ret = ComponentUtil.getBefore(c, true, true);
        break;
    }
    // これはあり得ないけど、range が変な値だったら全部を返す
    if (ret == null)
      ret = ComponentUtil.getAll(fc.getFlow(), c);
    return ret;
  }

  public DisplayNameProvider getChoiceItemDisplayNameProvider()
  {
    return null;
  }

  public boolean isChoiceOnly()
  {
    return true;
  }
}
