/*
 * String property whose choices are the connection types that already exist in the current root
 * context's ConnectionProvider. Items stay internal type names, and it acts as its own
 * DisplayNameProvider, translating between those names and the display names in the connection
 * manager's metadata. A missing context, a missing provider or an IOException gives no choices.
 * Only listed values may be chosen.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.ChoicePropertyEditor;
import com.pelvonia.gui.property.editor.ChoicePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.util.DisplayNameProvider;

import java.io.IOException;

/**
 * ConnectionTypeProperty<br>
 * 接続種別のタイプ
 */
public class ConnectionTypeProperty extends StringProperty
    implements ChoiceItemProvider, DisplayNameProvider
{
  public static final String PROPERTY_TYPE = "connectionType";

  public String getType()
  {
    return PROPERTY_TYPE;
  }

  static
  {
    EditorCache.getInstance().registerEditor(PROPERTY_TYPE, ChoicePropertyEditor.class);
    EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, ChoicePropertyRenderer.class);
  }

  public ConnectionTypeProperty(PropertyHolder owner, String name)
  {
    super(owner, name);
  }

  public ConnectionTypeProperty(String name)
  {
    super(name);
  }

  public Object getAdapter(Class clazz)
  {
    if (clazz == ChoiceItemProvider.class)
      return this;

    return super.getAdapter(clazz);
  }

  public Object[] getChoiceItems()
  {
    Context context = Application.getInstance().getCurrentContext();
    if (context == null) return null;
    
    RootContext rc = context.getRootContext();
    ConnectionProvider cp = rc.getConnectionProvider();
    if (cp == null) return null;

    try
    {
      return cp.getExistConnectionTypes();
    }
    catch (IOException e)
    {
      return null;
    }
  }

  public DisplayNameProvider getChoiceItemDisplayNameProvider()
  {
    return this;
  }

  public boolean isChoiceOnly()
  {
    return true;
  }

  /**
   * Looks up metadata by type name. A type with no metadata is shown under its own name.
   */
  public String getDisplayName(Object obj)
  {
    if (obj == null)
      return null;

    String name = obj.toString();
    BaseObjectMetaData meta =
        Application.getInstance().getConnectionManager().getMetaData(name);
    return (meta == null) ? name : meta.getDisplayName();
  }

  /**
   * The reverse lookup works by display name. An unknown display name is returned unchanged, so a
   * type shown under its raw name still maps back to itself.
   */
  public Object getRealObject(String displayName)
  {
    if (displayName == null)
      return null;

    BaseObjectMetaData meta =
        Application.getInstance().getConnectionManager().getMetaDataByDisplayName(displayName);
    return (meta == null) ? displayName : meta.getName();
  }
}
