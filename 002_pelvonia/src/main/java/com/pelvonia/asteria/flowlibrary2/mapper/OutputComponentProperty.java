/*
 * An output mapping item of type 3 that directs a mapping result into a property of another
 * component. The component is chosen by _componentName and the property by _propName. init
 * resolves that component's property and takes its value as _value. A ValueProperty supplies its
 * value directly; otherwise the property is treated as a CategoryProperty and the entry named by
 * _valueName is used. Each getValue then clears the macro on whichever property init resolved, so
 * init must run before getValue.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.value.Value;

/**
 * OutputComponentProperty
 */
class OutputComponentProperty extends OutputItem implements ComponentPropertyMapping {
    private String _componentName;
    private String _propName;
    /**
     * Only used when the resolved property is a CategoryProperty; it selects the entry within that
     * category.
     */
    private String _valueName = null;
    /**
     * init sets exactly one of these two fields, and getValue relies on that to decide which
     * property to clear.
     */
    private ValueProperty _vp = null;
    private CategoryProperty _cp = null;

    /**
     * コンストラクタ(publicメソッド)
     *
     * @param name 名称
     */
    public OutputComponentProperty(String name) {
        super(3, name);
    }

    /**
     * setComponentName(publicメソッド)
     *
     * @param name コンポーネント名
     */
    @Override public void setComponentName(String name) {_componentName = name;}

    /**
     * getComponentName(publicメソッド)
     *
     * @return コンポーネント名
     */
    @Override public String getComponentName() {return _componentName;}

    /**
     * setPropertyName(publicメソッド)
     *
     * @param name コンポーネントプロパティ名
     */
    @Override public void setPropertyName(String name) {_propName = name;}

    /**
     * getPropertyName(publicメソッド)
     *
     * @return コンポーネントプロパティ名
     */
    @Override public String getPropertyName() {return _propName;}

    /**
     * setValueName(publicメソッド)
     *
     * @param name 値名
     */
    @Override public void setValueName(String name) {_valueName = name;}

    /**
     * getValueName(publicメソッド)
     *
     * @return 値名
     */
    @Override public String getValueName() {return _valueName;}

    /**
     * 初期化.
     *
     * @param mapper マッパーコンポーネント
     * @param context 実行コンテキスト
     */
    @Override public void init(MapperComponent mapper, ExecuteContext context) {
        Component c = mapper.getOutputComponent(_componentName);
        // Any property that is not a ValueProperty is cast to CategoryProperty, so the named
        // property must be one of the two kinds.
        Property prop = c.getProperty(_propName);
        if (prop instanceof ValueProperty) {
            ValueProperty vp = (ValueProperty) prop;
            _value = vp.getValue();
            _vp  = vp;
        } else {
            CategoryProperty cp = (CategoryProperty) prop;
            // Uses the value name set through setValueName, so that setter has to be called before
            // init for category properties.
            _value = cp.getValue(_valueName);
            _cp  = cp;
        }
    }

    @Override public Value getValue() throws MapperException {
        // The value assigned by OutputItem is read before the macro is cleared. Clearing happens
        // on every call, including calls answered from the cached value.
        Value ret = super.getValue();
        if (_vp != null) {
            _vp.clearMacro();
        } else {
            _cp.clearMacro(_valueName);
        }
        return ret;
    }

    /**
     * 終了処理.
     *
     * @param mapper マッパーコンポーネント
     * @param context 実行コンテキスト
     */
    @Override public void term(MapperComponent mapper, ExecuteContext context) {}

    /**
     * 比較
     *
     * @param o 比較対象
     * @return true=等しい
     */
    @Override public boolean equals(Object o) {
        if (o == this) return true;
        if (! (o instanceof OutputComponentProperty)) return false;
        OutputComponentProperty mi = (OutputComponentProperty) o;
        // The component name is compared only when this item has one. A null name here skips that
        // check, and the result then rests on type and name alone.
        if (_componentName != null) {
            if (! _componentName.equals(mi._componentName)) return false;
        }
        // Two items with the same component are equal only if they also have the same type and
        // name.
        return mi.getType() == getType() && mi.getName().equals(getName());
    }

    /**
     * compareTo(publicメソッド)
     *
     * @param o 比較対象
     * @return 比較結果
     */
    @Override public int compareTo(MappingItem o) {
        // Ordering follows the base class first. A tie with another item of this class is broken
        // by component name, but only when this item's component name is non-null.
        int ret = super.compareTo(o);
        if (ret != 0) return ret;

        if (! (o instanceof OutputComponentProperty)) return ret;
        OutputComponentProperty mi = (OutputComponentProperty) o;
        if (_componentName != null) return _componentName.compareTo(mi._componentName);
        return ret;
    }

    /**
     * toString(publicメソッド)
     *
     * @return 文字列表現
     */
    @Override public String toString() {
        // Example: component "C", name "N", property "P" and value name "V" produce "C/N/P/V"
        // followed by the type text in parentheses. Without a value name the "/V" part is left
        // out.
        StringBuilder buf = new StringBuilder();
        buf.append(getComponentName()).append('/')
           .append(getName()).append('/')
           .append(getPropertyName());
        if (_valueName != null)
            buf.append('/').append(getValueName());
        buf.append('(').append(typeToString(getType())).append(')');
        return buf.toString();
    }

    /**
     * サブアイテムの状態名をセットします。
     *
     * @param state 状態名
     */
    @Override public void setStateName(String state) {}

    /**
     * サブアイテム状態名を取得します。
     *
     * @return 状態名。
     */
    @Override public String getStateName() {return null;}

    /**
     * コネクタ名を設定します。
     *
     * @param conName コネクタ名
     */
    @Override public void setConnectorName(String conName) {}

    /**
     * getConnectorName(publicメソッド)
     *
     * @return コネクタ名
     */
    @Override public String getConnectorName() {return null;}

}
