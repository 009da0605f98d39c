/*
 * String property for condition expressions. The static block registers ConditionPropertyEditor
 * under the "condition" type, so the editor cache can find it the first time this class is loaded.
 * No renderer is registered here.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.property.editor.ConditionPropertyEditor;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.EditorCache;

/**
 * ConditionProperty<br>
 * 条件プロパティのタイプ
 */
public class ConditionProperty extends StringProperty
{
  public static final String PROPERTY_TYPE = "condition";

  static
  {
    EditorCache.getInstance().
        registerEditor(PROPERTY_TYPE, ConditionPropertyEditor.class);
  }

  public String getType()
  {
    return PROPERTY_TYPE;
  }

  public ConditionProperty(PropertyHolder owner, String name)
  {
    super(owner, name);
  }

  public ConditionProperty(String name)
  {
    super(name);
  }
}
