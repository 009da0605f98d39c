/*
 * Holds one named, typed definition entry and its properties. Each property is a string, a string
 * array or a name-to-value parameter map, kept in a TreeMap sorted by property name and guarded by
 * synchronizing on that map. Setters pass through isSupportProperty, which subclasses override to
 * restrict what may be stored. getElement writes the struct to a DOM element and encrypts values
 * of the property named "password", which toString masks instead. assign copies properties from
 * another struct, and getMetaData summarizes which property names hold which kind.
 */
package com.pelvonia.asteria.definition;

import com.pelvonia.asteria.usutils.Base64;
import com.pelvonia.asteria.util.Encrypt;
import com.pelvonia.asteria.util.file.EncodingUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Struct implements Serializable {
    /**
     * Kind codes stored in PropertyInfo.type. getValue, getArray and getParam each return null
     * unless the stored kind matches.
     */
    public static final int TYPE_STRING = 1;
    public static final int TYPE_ARRAY	= 2;
    public static final int TYPE_PARAM	= 3;

    private static final String ASTERIA_DEFINITION_NS = Constant.NSURI;

    private String				_name = null;
    private String				_type = null;
    private String				_use = null;
    /**
     * Transient, so a deserialized struct has no owner file until setOwnerFile is called again.
     */
    private transient DefinitionFile	_ownerFile = null;

    /**
     * Maps property name to stored value. Every access in this class locks on this map.
     */
    protected Map<String, PropertyInfo>	_propMap = new TreeMap<String, PropertyInfo>();

    static final long serialVersionUID = -4429150767691928607L;

    protected Struct() {
    }

    public Struct(String type, String name) {
        this(type, name, null);
    }

    public Struct(String type, String name, String use) {
        _type = type;
        _name = name;
        _use = use;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return _name;
    }

    /**
     * @return Returns the type.
     */
    public String getStructType() {
        return _type;
    }

    /**
     * @return define use
     */
    public String getUse() {
        return _use;
    }

    void setName(String name) {
        _name = name;
    }

    void setStructType(String type) {
        _type = type;
    }

    void setUse(String use) {
        _use = use;
    }

    public DefinitionFile getOwnerFile() {
        return _ownerFile;
    }

    void setOwnerFile(DefinitionFile file) {
        _ownerFile = file;
    }

    /**
     * Only the map lookup is locked. Returns null both when the name is absent and when it holds
     * an array or parameter map.
     */
    public String getValue(String name) {
        PropertyInfo info = null;
        synchronized (_propMap) {
            info = _propMap.get(name);
        }

        if (info == null || info.type != TYPE_STRING) {
            return null;
        }

        return info.getValue();
    }

    /**
     * Returns the stored array itself, not a copy, so changes to it show up in this struct.
     */
    public String[] getArray(String name) {
        PropertyInfo info = null;
        synchronized (_propMap) {
            info = _propMap.get(name);
        }

        if (info == null || info.type != TYPE_ARRAY) {
            return null;
        }

        return info.getArray();
    }

    /**
     * Returns the live stored map, and addParam on the same name mutates this same map.
     */
    public Map<String, Object> getParam(String name) {
        PropertyInfo info = null;
        synchronized (_propMap) {
            info = _propMap.get(name);
        }

        if (info == null || info.type != TYPE_PARAM) {
            return null;
        }

        return info.getParam();
    }

    /**
     * Hook checked by every setter and by assign. The base class accepts everything; a false
     * result makes a setter return false without storing anything.
     */
    protected boolean isSupportProperty(String name, int type) {
        return true;
    }

    /**
     * Replaces whatever kind was stored under the name. A null value is stored and is later
     * written as a Property element with no text.
     */
    public boolean setValue(String name, String value) {
        if (!isSupportProperty(name, TYPE_STRING)) {
            return false;
        }

        synchronized (_propMap) {
            _propMap.put(name, new PropertyInfo(value));
        }

        return true;
    }

    public boolean setArray(String name, String[] value) {
        if (!isSupportProperty(name, TYPE_ARRAY)) {
            return false;
        }

        synchronized (_propMap) {
            _propMap.put(name, new PropertyInfo(value));
        }

        return true;
    }

    /**
     * Appends by building a new array one element longer, so an array returned earlier by getArray
     * is left unchanged. A missing name, or one holding another kind, is replaced by a one-element
     * array. Example: {"a"} plus "b" stores a new {"a","b"}.
     */
    public boolean addArray(String name, String value) {
        if (!isSupportProperty(name, TYPE_ARRAY)) {
            return false;
        }

        synchronized (_propMap) {
            PropertyInfo info = _propMap.get(name);
            if (info == null || info.type != TYPE_ARRAY) {
                String[] v = { value };

                _propMap.put(name, new PropertyInfo(v));
            } else {
                String[] v = info.getArray();
                String[] nv = new String[v.length + 1];
                System.arraycopy(v, 0, nv, 0, v.length);
                nv[nv.length - 1] = value;

                _propMap.put(name, new PropertyInfo(nv));
            }
        }

        return true;
    }

    public boolean setParam(String name, Map<String, Object> value) {
        if (!isSupportProperty(name, TYPE_PARAM)) {
            return false;
        }

        synchronized (_propMap) {
            _propMap.put(name, new PropertyInfo(value));
        }

        return true;
    }

    /**
     * Unlike addArray, this changes an existing parameter map in place, so an earlier param with
     * the same key is overwritten. A missing name, or one holding another kind, becomes a new
     * TreeMap with the single entry.
     */
    public boolean addParam(String name, String param, String value) {
        if (!isSupportProperty(name, TYPE_PARAM)) {
            return false;
        }

        synchronized (_propMap) {
            PropertyInfo info = _propMap.get(name);
            if (info == null || info.type != TYPE_PARAM) {
                Map<String, Object> m = new TreeMap<String, Object>();
                m.put(param, value);

                _propMap.put(name, new PropertyInfo(m));
            } else {
                Map<String, Object> m = info.getParam();
                m.put(param, value);
            }
        }

        return true;
    }

    /**
     * Only the property named "password" is treated as secret. This decides encryption in
     * getElement and masking in toString.
     */
    protected boolean isEncrypt(String name) {
        return "password".equals(name);
    }

    /**
     * Cipher failures are printed and rethrown unchecked, so getElement fails instead of writing
     * the value unencrypted.
     */
    protected String getEncryptText(String value) {
        try {
            return Encrypt.encryptText(value, getEncryptKey());
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
    }

    protected String getDecryptText(String value) {
        try {
            return Encrypt.decryptText(value, getEncryptKey());
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e.toString());
        }
    }

    /**
     * The key is the struct's name, used as is when ASCII, otherwise as the Base64 text of its
     * UTF-8 bytes. Renaming a struct therefore changes the key used for its secret values.
     */
    private String getEncryptKey() {
        String ret = getName();
        if (EncodingUtil.isAscii(ret)) {
            return ret;
        }

        try {
            return new String(Base64.encode(ret.getBytes("utf-8")), "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException();
        }
    }

    private String getSerializeText(String name, String value) {
        return (isEncrypt(name)) ? getEncryptText(value) : value;
    }

    /**
     * Builds a Struct element in the definition namespace with type, name and optional use
     * attributes, then adds one Property child per property in name order. Strings become the
     * Property's text, arrays become Array children, and parameter maps become Param children
     * named by key. The "type" attribute marks array or param properties.
     */
    Element getElement(Document doc) {
        Element ret = doc.createElementNS(ASTERIA_DEFINITION_NS, "Struct");
        ret.setAttribute("type", _type);
        ret.setAttribute("name", _name);
        if (_use != null) {
            ret.setAttribute("use", _use);
        }

        synchronized (_propMap) {
            Iterator<Map.Entry<String, PropertyInfo>> it = _propMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, PropertyInfo> entry = it.next();
                String  propName = entry.getKey();
                PropertyInfo info = entry.getValue();

                Element prop = doc.createElementNS(ASTERIA_DEFINITION_NS, "Property");
                prop.setAttribute("name", propName);
                switch (info.type) {
                case TYPE_STRING:
                    String v = info.getValue();
                    // A null string leaves the Property element without text.
                    if (v != null) {
                        DOMUtil.setChildText(prop, getSerializeText(propName, info.getValue()));
                    }
                    break;

                case TYPE_ARRAY:
                    prop.setAttribute("type", "array");
                    String[] array = info.getArray();
                    for (int i = 0; i < array.length; i++) {
                        // Null array elements are dropped, so the written array can be shorter
                        // than the stored one.
                        if (array[i] != null) {
                            Element elArray = doc.createElementNS(ASTERIA_DEFINITION_NS, "Array");
                            DOMUtil.setChildText(elArray, getSerializeText(propName, array[i]));
                            prop.appendChild(elArray);
                        }
                    }
                    break;

                case TYPE_PARAM:
                    prop.setAttribute("type", "param");
                    Iterator<Map.Entry<String, Object>> it2 = info.getParam().entrySet().iterator();
                    while (it2.hasNext()) {
                        Map.Entry<String, Object> entry2 = it2.next();
                        // Entries with a null key or value are skipped. Other values are cast to
                        // String, so a non-String value throws ClassCastException here.
                        if (entry2.getKey() == null || entry2.getValue() == null) {
                            continue;
                        }

                        Element elParam = doc.createElementNS(ASTERIA_DEFINITION_NS, "Param");
                        elParam.setAttribute("name", entry2.getKey());
                        DOMUtil.setChildText(elParam, getSerializeText(propName, (String)entry2.getValue()));
                        prop.appendChild(elParam);
                    }
                    break;

                }
                ret.appendChild(prop);
            }
        }

        return ret;
    }

    /**
     * Replaces all of this struct's properties with copies of those in struct, keeping only the
     * ones isSupportProperty accepts. Name, type and use are not copied.
     */
    public void assign(Struct struct) {
        String[] tempPropNames = null;
        PropertyInfo[] tempPropInfos = null;

        // The source entries are snapshotted under the source lock, and that lock is released
        // before this map's lock is taken, so only one lock is held at a time.
        synchronized (struct._propMap) {
            tempPropNames = new String[struct._propMap.size()];
            tempPropInfos = new PropertyInfo[struct._propMap.size()];

            int index = 0;
            for (Map.Entry<String, PropertyInfo> entry : struct._propMap.entrySet()) {
                tempPropNames[index] = entry.getKey();
                tempPropInfos[index] = entry.getValue();
                index++;
            }
        }

        synchronized (_propMap) {
            _propMap.clear();

            for (int i = 0; i < tempPropNames.length; i++) {
                String name = tempPropNames[i];
                PropertyInfo info = tempPropInfos[i];

                if (isSupportProperty(name, info.type)) {
                    // The copy constructor duplicates arrays and parameter maps, so later changes
                    // to either struct do not reach the other through them.
                    _propMap.put(name, new PropertyInfo(info));
                }
            }
        }
    }


    /**
     * Equality is by type, name and use, where two null uses count as equal. Properties are
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        Struct other = (Struct) o;
        return  (_type.equals(other._type)) && (_name.equals(other._name)) && ((_use == null && other._use == null) || (_use != null && _use.equals(other._use)));
    }


    /**
     * Uses only type and name, which equals also compares, so equal structs share a hash code.
     */
    @Override
    public int hashCode() {
        String key = _type + _name;
        return key.hashCode();
    }


    /**
     * Renders "type.name", then lines for each property in name order, with password values
     * replaced by asterisks. Example: type "db", name "main" and array hosts {"a","b"} give the
     * lines "db.main", "hosts={", tab "a,", tab "b", "}".
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(512);
        buf.append(_type).append('.').append(_name).append('\n');
        synchronized (_propMap) {
            ArrayList<String> list = new ArrayList<String>(_propMap.keySet());
            for (int i = 0; i < list.size(); i++) {
                String propName = list.get(i);
                PropertyInfo info = _propMap.get(propName);
                if (info == null) {
                    continue;
                }

                if (isEncrypt(propName)) {
                    buf.append(propName).append('=').append("*****\n");
                } else {
                    switch (info.type) {
                    case TYPE_STRING:
                        buf.append(propName).append('=').append(info.getValue()).append('\n');
                        break;

                    case TYPE_ARRAY:
                        buf.append(propName).append("={\n");
                        String[] array = info.getArray();
                        for (int j = 0; j < array.length; j++) {
                            buf.append('\t').append(array[j]);
                            if (j < array.length - 1) {
                                buf.append(',');
                            }
                            buf.append('\n');
                        }
                        buf.append("}\n");
                        break;

                    case TYPE_PARAM:
                        buf.append(propName).append("={\n");
                        Map<String, Object>	m = info.getParam();
                        Iterator<Map.Entry<String, Object>> it = m.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, Object> entry = it.next();
                            buf.append('\t').append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
                        }
                        buf.append("}\n");
                        break;
                    }
                }
            }
        }

        return buf.toString();
    }

    /**
     * Returns a StructMetaData listing property names under Value, Array or Param according to
     * their stored kind. Example: a string "user" and an array "hosts" yield Value {"user"} and
     * Array {"hosts"}.
     */
    public StructMetaData getMetaData() {
        StructMetaData meta = new StructMetaData(_type, _name);

        synchronized (_propMap) {
            for (Map.Entry<String, PropertyInfo> entry : _propMap.entrySet()) {
                String  propName = entry.getKey();
                PropertyInfo info = entry.getValue();

                String target = null;
                switch (info.type) {
                case TYPE_STRING:
                    target = StructMetaData.PROPERTY_STRING;
                    break;

                case TYPE_ARRAY:
                    target = StructMetaData.PROPERTY_ARRAY;
                    break;

                case TYPE_PARAM:
                    target = StructMetaData.PROPERTY_PARAM;
                    break;
                }

                meta.addArray(target, propName);
            }
        }

        return meta;
    }

    /**
     * One stored property: the value object plus the kind code that tells which getter's cast
     * applies.
     */
    protected static class PropertyInfo implements Serializable {
        private Object _value = null;
        public int type = TYPE_STRING;

        static final long serialVersionUID = 4967123660816290926L;

        public PropertyInfo(String value) {
            _value = value;
            type = TYPE_STRING;
        }

        public PropertyInfo(String[] value) {
            _value = value;
            type = TYPE_ARRAY;
        }

        public PropertyInfo(Map<String, Object> value) {
            _value = value;
            type = TYPE_PARAM;
        }

        /**
         * Copy used by assign. Arrays are copied element by element and parameter maps into a new
         * TreeMap, but the parameter values themselves are shared.
         */
        public PropertyInfo(PropertyInfo info) {
            type = info.type;

            switch (type) {
            case TYPE_STRING:
                _value = info.getValue();
                break;

            case TYPE_ARRAY:
                String[] array = new String[info.getArray().length];
                System.arraycopy(info.getArray(), 0, array, 0, info.getArray().length);
                _value = array;
                break;

            case TYPE_PARAM:
                _value = new TreeMap<String, Object>(info.getParam());
                break;
            }
        }

        /**
         * Each getter casts without checking type, so callers check type first, as the Struct
         * getters do.
         */
        public String getValue() {
            return (String) _value;
        }

        public String[] getArray() {
            return (String[]) _value;
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> getParam() {
            return (Map<String, Object>) _value;
        }
    }
}
