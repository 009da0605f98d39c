/*
 * Decorates a wrapped Property with the flow settings DefaultPropertyFactory fills in after
 * building the inner property: required, designer-only and diff-target flags, a save mode, a
 * snapshot of the initial value, a mapping name, a replace-link index, a conversion hint, a
 * loading default and an optional macro. When a macro holds a value, it takes the place of the
 * wrapped value in valueEquals and getDifference; otherwise both fall through to the decorator.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.diff.Difference;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyDecorator;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.event.PropertyChangeAdapter;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;

import javax.swing.undo.UndoableEdit;

public class FlowProperty extends PropertyDecorator {
    // 必須プロパティ属性感知のためのフラグ
    private boolean _bRequired = false;
    /**
     * Save mode read by isSaveRequired, valid from 0 to 3; it defaults to 0, which means always
     * save.
     */
    private int _save = 0;
    private Object _default = null;

    private boolean _bUnknown = false;
    private boolean _bDesignerOnly = false;

    // マクロの可否と、マクロ値
    private StringProperty _macro = null;

    // マッピング可否の判定
    private String _mapping = null;
    private int _replaceLinkIndex = -1;

    private String _conversionHint = null;
    private String _loadingDefault = null;

    private boolean _bDiffTarget = true;

    public FlowProperty(Property prop) {
        super(prop);
    }

    public boolean isRequired() {
        return _bRequired;
    }

    public void setRequired(boolean b) {
        _bRequired = b;
    }

    public int getSaveType() {
        return _save;
    }

    public void setSaveType(int n) {
        _save = n;
    }

    /**
     * Mode 0 always saves, 1 never saves, 2 saves any non-null value, and 3 saves only a value
     * that differs from the _default snapshot; any other mode throws IllegalStateException. In
     * mode 3, a current value equal to the snapshot is skipped and a changed one is saved, and
     * with a null snapshot only a non-null value is saved.
     */
    public boolean isSaveRequired() {
        switch (_save) {
        case 0: return true;
        case 1: return false;
        case 2: return getValue() != null;
        case 3:
            Object o = getValue();
            return _default == null ? o != null : !_default.equals(o);
        default:
            throw new IllegalStateException();
        }
    }

    public Object getDefaultValue() {
        return _default;
    }

    public void setDefaultValue(Object o) {
        _default = o;
    }

    public String getLoadingDefault() {
        return _loadingDefault;
    }

    public void setLoadingDefault(String s) {
        _loadingDefault = s;
    }

    public boolean isUnknown() {
        return _bUnknown;
    }

    public void setUnknown(boolean b) {
        _bUnknown = b;
    }

    public boolean isDesignerOnly() {
        return _bDesignerOnly;
    }

    public void setDesignerOnly(boolean b) {
        _bDesignerOnly = b;
    }

    public boolean isEnableMacro() {
        return false;
    }

    public boolean isEnableMapping() {
        return false;
    }

    public String getMacro() {
        if (_macro == null) {
            return null;
        }
        return _macro.getValueAsString();
    }

    /**
     * The macro property is created on the first call. If the owner is a BaseObject at that
     * moment, each macro change is re-fired on the owner with this FlowProperty as the source, but
     * an owner set later gets no listener. A PropertyException from the string property is turned
     * into an IllegalStateException.
     */
    public UndoableEdit setMacro(String s) {
        if (_macro == null) {
            _macro = new StringProperty("Macro");
            if (getOwner() instanceof BaseObject) {
                final BaseObject obj = (BaseObject)getOwner();
                _macro.addPropertyChangeListener(new PropertyChangeAdapter() {
                    public void propertyChanged(PropertyChangeEvent e) {
                        obj.firePropertyValueChanged(new PropertyChangeEvent(FlowProperty.this, e.getOldValue(), e.getNewValue(), e.canUndo()));
                    }
                });
            }
        }
        try {
            return _macro.setValue(s);
        } catch (PropertyException e) {
            throw new IllegalStateException();
        }
    }

    /**
     * A macro counts as used only once it has been created and holds a non-null value.
     */
    public boolean isUseMacro() {
        return _macro != null && _macro.getValue() != null;
    }

    /**
     * The copy drops its mapping and gets its own cloned macro property instead of sharing this
     * one.
     */
    public Object clone() {
        FlowProperty ret = (FlowProperty)super.clone();
        ret._mapping = null;
        if (_macro != null) {
            ret._macro = (StringProperty)_macro.clone();
        }
        return ret;
    }

    public String getMapping() {
        return _mapping;
    }

    public void setMapping(String s) {
        _mapping = s;
    }

    public boolean isMapping() {
        return _mapping != null;
    }

    public int getReplaceLinkIndex() {
        return _replaceLinkIndex;
    }

    public void setReplaceLinkIndex(int n) {
        _replaceLinkIndex = n;
    }

    public String getConversionHint() {
        return _conversionHint;
    }

    public void setConversionHint(String s) {
        _conversionHint = s;
    }

    public boolean isDiffTarget() {
        return _bDiffTarget;
    }

    public void setDiffTarget(boolean b) {
        _bDiffTarget = b;
    }

    /**
     * Two flow properties differ when only one uses a macro. When both use one, only the macro
     * texts are compared and the wrapped values are ignored.
     */
    public boolean valueEquals(Property prop) {
        if (prop instanceof FlowProperty) {
            FlowProperty fp = (FlowProperty)prop;
            if (isUseMacro() != fp.isUseMacro()) {
                return false;
            }
            if (isUseMacro()) {
                return _macro.valueEquals(fp._macro);
            }
        }
        return super.valueEquals(prop);
    }

    /**
     * Returns null when both sides use the same macro text. When exactly one side uses a macro,
     * its text is set against the other side's display value, and if the two strings match, the
     * macro side is prefixed with the macro palette label so the change still shows. With no macro
     * on either side, the decorator decides.
     */
    public Difference getDifference(Property prop) {
        String v1 = null;
        String v2 = null;
        FlowProperty fp = null;
        if (prop instanceof FlowProperty) {
            fp = (FlowProperty)prop;
        }
        if (isUseMacro()) {
            if (fp != null && fp.isUseMacro()) {
                v1 = getMacro();
                v2 = fp.getMacro();
                if (v1.equals(v2)) {
                    return null;
                }
            } else {
                v1 = _macro.getValueAsString();
                v2 = getDisplayValue(prop);
                if (v1.equals(v2)) {
                    v1 = UI.LABEL_MACRO_PALETTE + ": " + v1;
                }
            }
        } else {
            if (fp == null || !fp.isUseMacro()) {
                return super.getDifference(prop);
            }
            v1 = getDisplayValue(this);
            v2 = fp._macro.getValueAsString();
            if (v2.equals(v1)) {
                v2 = UI.LABEL_MACRO_PALETTE + ": " + v2;
            }
        }
        Difference diff = new Difference(this, getDisplayName(), 3);
        diff.setOldValue(v1);
        diff.setNewValue(v2);
        return diff;
    }

    /**
     * Uses the choice item's display name for the value when the property adapts to a
     * ChoiceItemProvider that has a display-name provider, and otherwise the value as a string.
     */
    private static String getDisplayValue(Property prop) {
        ChoiceItemProvider cip = (ChoiceItemProvider)prop.getAdapter(ChoiceItemProvider.class);
        if (cip != null && cip.getChoiceItemDisplayNameProvider() != null) {
            return cip.getChoiceItemDisplayNameProvider().getDisplayName(prop.getValue());
        }
        return prop.getValueAsString();
    }
}
