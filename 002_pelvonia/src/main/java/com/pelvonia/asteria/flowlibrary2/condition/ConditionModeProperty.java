/*
 * Enumeration property limited to the three condition mode names, with the given mode as the
 * initial value. getMode maps the stored string back to a shared Mode constant.
 */
package com.pelvonia.asteria.flowlibrary2.condition;

import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;

/**
 * 条件判定モードのプロパティを表すクラスです。
 * 
 *
 */
public class ConditionModeProperty extends EnumProperty {

    /**
     * プロパティ名と初期モードを指定するコンストラクタです。
     */
    public ConditionModeProperty(String name, ConditionProperty.Mode mode) {
        super(name, true, false, mode.toString());
        addEnumeration(ConditionProperty.MODE_OLDSPEC.toString());
        addEnumeration(ConditionProperty.MODE_NEWSPEC_ANY.toString());
        addEnumeration(ConditionProperty.MODE_NEWSPEC_ALL.toString());
    }

    /**
     * Returns null when the stored text matches none of the three names exactly.
     */
    public ConditionProperty.Mode getMode() throws PropertyException {
        String ret = strValue();
        return ConditionProperty.strToMode(ret);
    }

}
