/*
 * Wraps a given Value as a named property whose type is taken from that value and whose stored
 * value is set at construction.
 */
package com.pelvonia.asteria.flowlibrary2.property.simulate;

import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.value.Value;

/**
 * コンポーネントが保有するデータをモデル化する.
 */
public class ComponentValueProperty
    extends ValueProperty
{
    /**
     * 指定した名前及び値を保有するプロパティを構築する.
     *
     * @param name プロパティ名
     * @param value 値
     */
    public ComponentValueProperty(String name, Value value)
    {
        // A null value throws NullPointerException here, since its type is read before the base
        // constructor runs.
        super(name, value.getType(), false);
        _value.setValue(value);
    }
}
