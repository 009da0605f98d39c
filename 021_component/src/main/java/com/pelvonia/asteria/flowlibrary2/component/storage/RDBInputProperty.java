/*
 * Holds a category property of named, typed input fields, each marked as key, insert-only,
 * update-only or both, built one XML element at a time by compile. A name-keyed map holds each
 * field's Value, while a list of Info entries keeps declaration order and kind. getKeyList and
 * getValueList split the names, in declared order, into key fields and all others. Each Info can
 * carry a ColumnInfo attached later by callers. clone and assign build fresh Value objects from
 * the source entries instead of reusing the source's Value instances.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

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

class RDBInputProperty extends CategoryProperty
{
    public static final int KIND_KEY = 1;
    public static final int KIND_BOTH = 2;
    public static final int KIND_INSERT = 3;
	public static final int KIND_UPDATE = 4;

    private static final String _A_NAME = "Name";
    private static final String _A_TYPE = "Type";
    private static final String _A_KEY = "Key";

    /**
     * "true" and "false" match case-insensitively, while "insert" and "update" must match exactly;
     * for example, "TRUE" gives KIND_KEY but "Insert" falls through to KIND_BOTH, as does an empty
     * attribute.
     */
    private static int strToKind(String s)
    {
        if("true".equalsIgnoreCase(s))
            return KIND_KEY;
        if("false".equalsIgnoreCase(s))
            return KIND_BOTH;
        if("insert".equals(s))
            return KIND_INSERT;
		if("update".equals(s))
			return KIND_UPDATE;
        return KIND_BOTH;
    }

    /**
     * Name and kind are fixed at construction; the column info starts unset until setColumnInfo is
     * called.
     */
    public static class Info
    {
        private String _name;
        private int _kind;
        private ColumnInfo _col;
        private Info(String name, int kind)
        {
            _name = name;
            _kind = kind;
        }
        public String getName()
        {
            return _name;
        }
        public int getKind()
        {
            return _kind;
        }
        public boolean isPrimaryKey()
        {
            return _kind == KIND_KEY;
        }
        public ColumnInfo getColumnInfo()
        {
            return _col;
        }
        public void setColumnInfo(ColumnInfo col)
        {
            _col = col;
        }
    }
    /**
     * compile adds to the map and the list together, one entry per field name, so the list gives
     * the order and the map gives the value.
     */
    private Map<String, Value> _map = new HashMap<String, Value>();
    private List<Info> _list = new ArrayList<Info>();
    public RDBInputProperty(String name)
    {
        super(name);
    }
    @Override
    public Value getValue(String name)
    {
        return _map.get(name);
    }
    /**
     * True when no field has been compiled.
     */
    public boolean isNull()
    {
        return _map.size() == 0;
    }
    public Set keySet()
    {
        return _map.keySet();
    }
    public List<String> getKeyList()
    {
        List<String> ret = new ArrayList<String>();
        for(int i = 0; i < _list.size(); i++)
        {
            Info info = _list.get(i);
            if(info.getKind() == KIND_KEY)
            {
                ret.add(info.getName());
            }
        }
        return ret;
    }
    /**
     * Returns every name that is not a key, including insert-only and update-only fields, in
     * declared order.
     */
    public List<String> getValueList()
    {
        List<String> ret = new ArrayList<String>();
        for(int i = 0; i < _list.size(); i++)
        {
            Info info = _list.get(i);
            if(info.getKind() != KIND_KEY)
            {
                ret.add(info.getName());
            }
        }
        return ret;
    }
    /**
     * Returns the live list, so changes made by callers affect this property.
     */
    public List<Info> getInfoList()
    {
        return _list;
    }
    public String getFieldName(int idx)
    {
        return _list.get(idx).getName();
    }
    public int size()
    {
        return _map.size();
    }
    /**
     * Rejects an empty name with 2039, an unknown type with 2012 and a repeated name with 2015;
     * the repeat is detected through the previous value returned by put.
     */
    public void compile(Element el) throws CompileException
    {
        String name = el.getAttribute(_A_NAME);
        String strType = el.getAttribute(_A_TYPE);
        int kind = strToKind(el.getAttribute(_A_KEY));
        if(name.length() == 0)
        {
            throw new CompileException(2039, name);
        }

        Value.Type type = Value.strToType(strType);
        if(type == null)
        {
            throw new CompileException(2012, getName(), name, strType);
        }
        Value value = new Value(type);

        if(_map.put(name, value) != null)
        {
            throw new CompileException(2015, getName(), name);
        }
        _list.add(new Info(name, kind));
    }
    @Override
    public Object clone()
    {
        RDBInputProperty ret = (RDBInputProperty)super.clone();
        // The new list holds the same Info objects, so a ColumnInfo set on one copy is seen by the
        // other.
        ret._list = new ArrayList<Info>(_list);

        ret._map = new HashMap<String, Value>();
        for(Iterator it = _map.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            Value v = (Value)entry.getValue();
            ret._map.put((String)entry.getKey(), new Value(v));
        }
        return ret;
    }
    /**
     * Both properties must have the same name, otherwise IllegalStateException; the list is
     * replaced, while map entries are put over the existing ones.
     */
    public void assign(Property prop)
    {
        if(!prop.getName().equals(getName()))
            throw new IllegalStateException();
        RDBInputProperty rp = (RDBInputProperty)prop;

        _list.clear();
        _list.addAll(rp._list);

        for(Iterator it = rp._map.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            Value v = (Value)entry.getValue();
            _map.put((String)entry.getKey(), new Value(v));
        }
    }
}
