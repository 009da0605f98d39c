/*
 * Collects fixed-length field definitions, one per compiled XML element, each giving a name, field
 * type, start position, length and fraction length. The definitions stay in compile order and are
 * read back by index, as a list or as a name set, while the category-map view (keySet, getValue)
 * exposes no entries.
 */
package com.pelvonia.asteria.flowlibrary2.property;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.FieldFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.value.ImmutableValue;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

public class FixedLengthCategoryProperty extends CategoryProperty {

    /**
     * The order of compile calls fixes each field's index for getField.
     */
    private List<FieldFixedString> _fldef = new ArrayList<>();
    protected static final String _A_NAME = "Name";
    protected static final String _A_TYPE = "Type";
    protected static final String _A_STARTPOSTION = "StartPosition";
    protected static final String _A_LENGTH = "Length";
    protected static final String _A_FRACTION_LENGTH = "FractionLength";

    public FixedLengthCategoryProperty(String name) {
        super(name);
    }

    @Override
    public Set<String> keySet() {
        return Collections.emptySet();
    }

    @Override
    public Value getValue(String key) {
        return ImmutableValue.NULL_STRING;
    }

    @Override
    public int size() {
        return _fldef.size();
    }

    @Override
    public void assign(Property prop) {
        if (prop.getName().equals(this.getName()) == false) {
            throw new IllegalStateException();
        }
        FixedLengthCategoryProperty fxprop = (FixedLengthCategoryProperty) prop;
        // Shares the source's list instead of copying it, so a later compile on either property
        // adds to both.
        this._fldef = fxprop._fldef;
    }

    @Override
    public void compile(Element el) throws CompileException {
        String name = el.getAttribute(_A_NAME);
        String strType = el.getAttribute(_A_TYPE);
        // A missing or empty Type defaults to the string type.
        if (strType.length() == 0) {
            strType = Value.TYPE_STRING.toString();
        }
        String strSpos = el.getAttribute(_A_STARTPOSTION);
        String strLen = el.getAttribute(_A_LENGTH);
        String strFlen = el.getAttribute(_A_FRACTION_LENGTH);

        if (name.length() == 0) {
            throw new CompileException(
                    2039,
                    name);
        }

        FieldType type = FieldType.strToType(strType);
        if (type == null) {
            throw new CompileException(
                    2012,
                    getName(),
                    name,
                    strType);
        }
        // DOM returns an empty string for an absent attribute, which parseInt rejects, so
        // StartPosition, Length and FractionLength must all be present as integers; for example,
        // FractionLength="" fails with a CompileException naming that attribute.
        int spos = 0, len = 0, flen = 0;
        try {
            spos = Integer.parseInt(strSpos);
        } catch (NumberFormatException e) {
            throw new CompileException(2038, _A_STARTPOSTION, strSpos);
        }
        try {
            len = Integer.parseInt(strLen);
        } catch (NumberFormatException e) {
            throw new CompileException(2038, _A_LENGTH, strLen);
        }
        try {
            flen = Integer.parseInt(strFlen);
        } catch (NumberFormatException e) {
            throw new CompileException(2038, _A_FRACTION_LENGTH, strFlen);
        }
        FieldFixedString fix = new FieldFixedString(name, type, spos, len, flen);
        // A repeated name is not checked, so duplicates are kept as separate entries.
        _fldef.add(fix);
    }

    @Override
    public boolean isNull() {
        // The property counts as null until at least one field has been compiled.
        return _fldef.size() == 0;
    }

    public FieldFixedString getField(int idx) {
        return _fldef.get(idx);
    }

    public Set<String> fieldKeySet() {
        // Builds a fresh table on each call; with duplicate names the later definition wins and
        // the set has fewer entries than size() reports, and removing from the returned set does
        // not touch the definitions.
        Hashtable<String, FieldFixedString> tab = new Hashtable<String, FieldFixedString>(_fldef.size());
        for (int kk = 0; kk < _fldef.size(); kk++) {
            tab.put(_fldef.get(kk).getName(), _fldef.get(kk));
        }
        return tab.keySet();
    }

    public List<FieldFixedString> getFieldList() {
        // Returns the live list, so changes made by the caller alter this property's definitions.
        return this._fldef;
    }
}
