/*
 * String property restricted to allowed values registered through addEnumeration. setString
 * rejects values outside the list, and strValue and getIndex check the stored value again when it
 * is read, because an initial value from the constructor is stored without that check. Macros are
 * disabled for it.
 */
package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.value.Value;

public class EnumProperty extends ValueProperty {

    private java.util.List<String> _list = new java.util.ArrayList<String>();

    public EnumProperty(String name) {
        this(name, false, false, null);
    }

    public EnumProperty(String name, boolean required) {
        this(name, required, false, null);
    }

    public EnumProperty(String name, boolean required, boolean mapable) {
        this(name, required, mapable, null);
    }

    public EnumProperty(String name, boolean required, boolean mapable, String value) {
        super(name, Value.TYPE_STRING, required, mapable);
        if (value != null) {
            // Written straight into the value, bypassing the list check in setString, so it is
            // validated only when read.
            _value.setValue(value);
        }
    }

    public boolean canUseMacro() {
        return false;
    }

    public void addEnumeration(String val) {
        _list.add(val);
    }

    public java.util.List<String> getEnumList() {
        return _list;
    }

    public void setString(String val) throws PropertyException {
        for (int ii = 0; ii < _list.size(); ii++) {
            if (val.equals(_list.get(ii))) {
                super.setString(val);
                return;
            }
        }
        throw new PropertyException(val);
    }

    public Object clone() {
        EnumProperty ret = (EnumProperty) (super.clone());
        // Gives the clone its own list, so later addEnumeration calls on either copy do not affect
        // the other.
        ret._list = new java.util.ArrayList<String>(this._list);
        return ret;
    }

    public String strValue() throws PropertyException {
        String ret = this._value.strValue();
        if(_list.contains(ret) == false) {
            String msg = ExecuteInfo.getInstance().getMessage(
            2102,
            getName(),
            ret);
            throw new PropertyException(msg);
        }
        return ret;
    }

    public int getIndex() throws PropertyException {
        // Position in registration order: for example, list [A, B, C] with value B returns 1, and
        // -1 means the value is not registered, which becomes a PropertyException.
        int ret = _list.indexOf(_value.strValue());
        if (ret == -1) {
            String msg = ExecuteInfo.getInstance().getMessage(2102, getName(), _value);
            throw new PropertyException(msg);
        }
        return ret;
    }
}
