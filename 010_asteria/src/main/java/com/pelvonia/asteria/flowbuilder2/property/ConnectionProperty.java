/*
 * String property whose choices are connection names of one connection type, read from the root
 * context's ConnectionProvider each time the editor asks. The setup attributes decide whether a
 * leading null "none" entry is offered and whether only dynamic connections are listed. The class
 * is its own DisplayNameProvider, showing null as UI.LABEL_NONE2 and mapping that label back to
 * null.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.ChoicePropertyEditor;
import com.pelvonia.gui.property.editor.ChoicePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.util.DisplayNameProvider;
import com.pelvonia.gui.util.MetaData;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * ConnectionProperty<br>
 * 接続情報のタイプ
 */
public class ConnectionProperty extends StringProperty
    implements ChoiceItemProvider, MetaData, DisplayNameProvider
{
  public static final String PROPERTY_TYPE = "connection";

  public String getType()
  {
    return PROPERTY_TYPE;
  }

  static
  {
    EditorCache.getInstance().registerEditor(PROPERTY_TYPE, ChoicePropertyEditor.class);
    EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, ChoicePropertyRenderer.class);
  }

  private boolean _bAllowNone = false;
  private String _connection = null;
  private boolean _bDynamicOnly = false;

  public ConnectionProperty(PropertyHolder owner, String name)
  {
    super(owner, name);
  }

  public ConnectionProperty(String name)
  {
    super(name);
  }

  /**
   * Boolean.valueOf turns a missing attribute (an empty string) into false. A missing "connection"
   * attribute gives an empty type string.
   */
  public void setup(Element el)
  {
    _bAllowNone = Boolean.valueOf(el.getAttribute("allowNone")).booleanValue();
    _connection = el.getAttribute("connection");
    _bDynamicOnly = Boolean.valueOf(el.getAttribute("dynamicOnly")).booleanValue();
  }

  public String getConnectionType()
  {
    return _connection;
  }

  public void setConnectionType(String connection)
  {
    _connection = connection;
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
      String[] ret = null;
      // Entries are counted first so that the array can be sized exactly. For example, 3 entries
      // of which 2 are dynamic, with allowNone set, give a length of 3: [null, name1, name2]. The
      // cnt > 0 check also skips the second loop when list is null.
      if (_bDynamicOnly)
      {
        ConnectionEntry[] list = cp.getConnectionList(_connection);
        int cnt = 0;
        if (list != null && list.length > 0)
        {
          for (int i = 0; i < list.length; i++)
          {
            if (list[i].isDynamic()) cnt++;
          }
        }
        ret = new String[_bAllowNone ? cnt + 1 : cnt];
        int idx = 0;
        if (_bAllowNone)
          ret[idx++] = null;
        if (cnt > 0)
        {
          for (int i = 0; i < list.length; i++)
          {
            if (list[i].isDynamic())
              ret[idx++] = list[i].getName();
          }
        }
      }
      else
      {
        ret = cp.getConnectionNames(_connection);
        // A null name array is returned as is, without the none entry, even when allowNone is set.
        if (ret != null && _bAllowNone)
        {
          String[] temp = new String[ret.length + 1];
          temp[0] = null;
          System.arraycopy(ret, 0, temp, 1, ret.length);
          ret = temp;
        }
      }
      
      return ret;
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
   * Together with getRealObject, this forms a round trip between null and the UI.LABEL_NONE2 label
   * for the none entry.
   */
  public String getDisplayName(Object obj)
  {
    return (obj == null) ? UI.LABEL_NONE2 : obj.toString();
  }

  public Object getRealObject(String displayName)
  {
    return UI.LABEL_NONE2.equals(displayName) ? null : displayName;
  }
}
