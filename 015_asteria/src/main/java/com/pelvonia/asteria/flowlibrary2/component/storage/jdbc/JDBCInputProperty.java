/*
 * Holds a named set of typed values compiled from XML elements, each tagged by its Key attribute
 * as a key field or as a field used on insert, update or both. A map gives lookup by name, and a
 * parallel Info list keeps declaration order and kind. The list drives getKeyList, getValueList
 * and getFieldName.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage.jdbc;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.util.rdb.ColumnInfo;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class JDBCInputProperty extends CategoryProperty {

    public JDBCInputProperty(String name) {
        super(name);
    }

    /**
     * KIND_KEY marks a key field. The other three kinds are all returned by getValueList.
     */
    public static final int KIND_KEY = 1;
    public static final int KIND_BOTH = 2;
    public static final int KIND_INSERT = 3;
    public static final int KIND_UPDATE = 4;

    /**
     * "true" and "false" match in any case, while "insert" and "update" must be lower case.
     * Anything else, including an empty or missing attribute, gives KIND_BOTH. For example, "TRUE"
     * gives KIND_KEY and "Insert" gives KIND_BOTH.
     */
    private static int strToKind(String s) {
        if ("true".equalsIgnoreCase(s)) {
            return KIND_KEY;
        } else if ("false".equalsIgnoreCase(s)) {
            return KIND_BOTH;
        } else if ("insert".equals(s)) {
            return KIND_INSERT;
        } else if ("update".equals(s)) {
            return KIND_UPDATE;
        } else {
            return KIND_BOTH;
        }
    }

    private static final String _A_NAME = "Name";
    private static final String _A_TYPE = "Type";
    private static final String _A_KEY = "Key";

    /**
     * Both collections hold the same names, filled together by compile. The map is for lookup and
     * the list is for order and kind.
     */
    private Map<String, Value> _map = new HashMap<String, Value>();
    private List<Info> _list = new ArrayList<Info>();

    /**
     * Returns null for a name that was never compiled.
     */
    public Value getValue(String name) {
        return _map.get(name);
    }

    /**
     * True when no fields have been compiled.
     */
    public boolean isNull() {
        return _map.size() == 0;
    }

    public Set<String> keySet() {
        return _map.keySet();
    }

    /**
     * Key field names, in declaration order.
     */
    public List<String> getKeyList() {
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < _list.size(); i++) {
            Info info = _list.get(i);
            if (info.getKind() == KIND_KEY) {
                ret.add(info.getName());
            }
        }
        return ret;
    }

    /**
     * Names of every field that is not a key (BOTH, INSERT, UPDATE), in declaration order.
     */
    public List<String> getValueList() {
        List<String> ret = new ArrayList<String>();
        for (int i = 0; i < _list.size(); i++) {
            Info info = _list.get(i);
            if (info.getKind() != KIND_KEY) {
                ret.add(info.getName());
            }

        }
        return ret;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this property.
     */
    public List<Info> getInfoList() {
        return _list;
    }

    /**
     * The index follows declaration order. An index out of range throws IndexOutOfBoundsException.
     */
    public String getFieldName(int idx) {
        return _list.get(idx).getName();
    }

    public int size() {
        return _map.size();
    }

    /**
     * An empty name gives error 2039 and an unknown type name gives 2012. A duplicate name gives
     * 2015 after the map entry has already been replaced, while the list keeps only the first
     * Info.
     */
    public void compile(Element el) throws CompileException {
        String name = el.getAttribute(_A_NAME);
        String strType = el.getAttribute(_A_TYPE);
        int kind = strToKind(el.getAttribute(_A_KEY));

        if (name.length() == 0) {
            throw new CompileException(2039, name);
        }
        Value.Type type = Value.strToType(strType);
        if (type == null) {
            throw new CompileException(2012, getName(), name, strType);
        }
        Value value = new Value(type);

        if (_map.put(name, value) != null) {
            throw new CompileException(2015, getName(), name);
        }
        _list.add(new Info(name, kind));
    }

    /**
     * The list is copied, but its Info objects are shared, so setColumnInfo on a clone is also
     * seen by the original. Each Value is rebuilt with new Value.
     */
    public Object clone() {
        JDBCInputProperty ret = (JDBCInputProperty) super.clone();

        ret._list = new ArrayList<Info>(_list);
        ret._map = new HashMap<String, Value>();
        Iterator<Map.Entry<String, Value>> it = _map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Value> entry = it.next();
            Value v = entry.getValue();
            ret._map.put(entry.getKey(), new Value(v));
        }
        return ret;
    }

    /**
     * The names must match, otherwise IllegalStateException is thrown. Info objects are shared
     * with the source, as in clone.
     */
    public void assign(Property prop) {
        if (!prop.getName().equals(getName())) {
            throw new IllegalStateException();
        }
        JDBCInputProperty rp = (JDBCInputProperty) prop;
        _list.clear();
        _list.addAll(rp._list);
        _map.clear();
        // Entries from the source are copied. Names the source lacks are no longer in the
        // map.
        Iterator<Map.Entry<String, Value>> it = rp._map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Value> entry = it.next();
            Value v = entry.getValue();
            _map.put(entry.getKey(), new Value(v));
        }
    }

    /**
     * Name and kind for a field, plus column info that stays null until setColumnInfo is called.
     */
    public static class Info {
        private Info(String name, int kind) {
            _name = name;
            _kind = kind;
        }

        private String _name;
        private int _kind;
        private ColumnInfo _col;

        public String getName() {
            return _name;
        }

        public int getKind() {
            return _kind;
        }

        public boolean isPrimaryKey() {
            return _kind == KIND_KEY;
        }

        public ColumnInfo getColumnInfo() {
            return _col;
        }

        public void setColumnInfo(ColumnInfo col) {
            _col = col;
        }
    }

}
