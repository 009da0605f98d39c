/*
 * String property whose editor offers the items of a ChoiceItemInfo, using its display names. When
 * the current value is not among the items, getChoiceItems adds it to the returned items so the
 * editor can still show it. The static block registers the shared choice editor and renderer under
 * the "choice" type.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.ChoicePropertyEditor;
import com.pelvonia.gui.property.editor.ChoicePropertyRenderer;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.util.DisplayNameProvider;

public class ChoiceProperty extends StringProperty
    implements ChoiceItemProvider
{
  public static final String PROPERTY_TYPE = "choice";

  public String getType()
  {
    return PROPERTY_TYPE;
  }

  static
  {
    EditorCache.getInstance().registerEditor(PROPERTY_TYPE, ChoicePropertyEditor.class);
    EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, ChoicePropertyRenderer.class);
  }

  private ChoiceItemInfo _info = null;
  private boolean _bChoiceOnly = false;

  public ChoiceProperty(PropertyHolder owner, String name)
  {
    super(owner, name);
  }

  public ChoiceProperty(String name)
  {
    super(name);
  }

  /**
   * For an unsupported value with items [A, B] and value "C": when not choice-only the result is
   * [C, A, B] and _info is left alone. When choice-only, _info is replaced by a copy that ends
   * with C, so later calls return [A, B, C]. That copy shares its display names with the old info
   * and has no default.
   */
  public Object[] getChoiceItems()
  {
    if (_info == null)
      return null;

    Object o = getValue();
    if (o != null && !isSupported(o))
    {
      if (!_bChoiceOnly)
      {
        Object[] temp = _info.getChoiceItems();
        Object[] ret = new Object[temp.length + 1];
        ret[0] = o;
        System.arraycopy(temp, 0, ret, 1, temp.length);
        return ret;
      }

      _info = new ChoiceItemInfo(_info, o.toString());
    }

    return _info.getChoiceItems();
  }

  public DisplayNameProvider getChoiceItemDisplayNameProvider()
  {
    return (_info == null) ? null : _info.getChoiceItemDisplayNameProvider();
  }

  public ChoiceItemInfo getChoiceItemInfo()
  {
    return _info;
  }

  public void setChoiceItemInfo(ChoiceItemInfo info)
  {
    _info = info;
  }

  public boolean isChoiceOnly()
  {
    return _bChoiceOnly;
  }

  public void setChoiceOnly(boolean choiceOnly)
  {
    _bChoiceOnly = choiceOnly;
  }

  /**
   * Lets callers ask for the choice-item view of this property, or for the raw ChoiceItemInfo,
   * which may be null.
   */
  public Object getAdapter(Class clazz)
  {
    if (clazz == ChoiceItemProvider.class)
      return this;

    if (clazz == ChoiceItemInfo.class)
      return _info;

    return super.getAdapter(clazz);
  }

  /**
   * 値が含まれているかどうかを調べる。<br>
   * <br>
   * @param o 調べるオブジェクト
   * @return 含まれているかどうかを表す真偽値
   */
  private boolean isSupported(Object o)
  {
    if (_info == null)
      return false;

    Object[] items = _info.getChoiceItems();
    if (items == null)
      return false;

    for (int i = 0; i < items.length; i++)
    {
      if (o.equals(items[i]))
        return true;
    }

    return false;
  }
}
