package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.property.PropertyHolder;

/**
 * このプロパティは, 「Yes/No」で表現されるboolean型の値を保持します。<br>
 * <br>
 * テンプレート表現は以下のように解釈されます。<br>
 * <br>
 *   テンプレート上の値 -&gt; 解釈後のBooleanオブジェクトにセットされる値<br>
 *   <ul>
 *     <li>true  -&gt; true</li>
 *     <li>false -&gt; false</li>
 *   </ul>
 */
public class BooleanProperty extends com.pelvonia.gui.property.BooleanProperty
{
  /**
   * Both constructors replace the inherited true and false values with the UI constants, so keep
   * the two in step.
   */
  public BooleanProperty(PropertyHolder owner, String name)
  {
    super(owner, name);

    setTrueValue(UI.BOOLEAN_TRUE);
    setFalseValue(UI.BOOLEAN_FALSE);
  }

  public BooleanProperty(String name)
  {
    super(name);

    setTrueValue(UI.BOOLEAN_TRUE);
    setFalseValue(UI.BOOLEAN_FALSE);
  }
}
