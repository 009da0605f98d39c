/*
 * Holds the field definitions of a kintone Fields category property, which compile builds one XML
 * element at a time. Each element adds a CategoryField to an ordered list and a Value made from
 * its type text to a map keyed by field name. The list feeds getFields and getKeyFields; the map
 * backs getValue, size, isNull and keySet. clone and assign give the target its own list and map,
 * rebuilding each map value with new Value, but the CategoryField objects are shared.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone;

import com.cybozu.kintone.database.FieldType;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class FieldsCategoryProperty extends CategoryProperty {

    /** 列名属性名 */
    public static final String ATTRIBUTE_NAME = "Name";

    /** 型属性名 */
    public static final String ATTRIBUTE_TYPE = "Type";

    /** キーフィールドかどうか属性名 */
    public static final String ATTRIBUTE_KEY = "Key";

    /** プロパティ名と型のマップ */
    private Map<String, Value> _map = new HashMap<String, Value>();

    /** フィールドリスト */
    private List<CategoryField> _fields = new ArrayList<CategoryField>();

    /**
     * コンストラクタ。
     * @param name プロパティ名
     */
    public FieldsCategoryProperty(String name) {
        super(name);
    }

    /**
     * プロパティ名に対応づく型を取得する。
     * @param name プロパティ名
     * @return プロパティ名に対応づく型
     */
    public Value getValue(String name) {
        // Returns null for a name that compile never added.
        return _map.get(name);
    }

    /**
     * 属性値が設定されていないかを取得する。
     * @return 属性値が設定されていなければtrue
     */
    public boolean isNull() {
        // Emptiness is judged from the map, not from the field list.
        return (_map.size() == 0);
    }

    /**
     * 要素数を取得する
     * @return 要素数
     */
    public int size() {
        return _map.size();
    }

    /**
     * プロパティ名のセットを取得する。
     * @return プロパティ名のセット
     */
    public Set keySet() {
        return _map.keySet();
    }

    /**
     * 要素をコンパイルする。
     * @param el 要素
     * @throws CompileException コンパイルエラーが発生した場合
     */
    public void compile(Element el) throws CompileException {
        // DOM getAttribute yields an empty string when the attribute is absent, so a missing Name
        // reaches the length check below.
        String name = el.getAttribute(ATTRIBUTE_NAME);
        String strType = el.getAttribute(ATTRIBUTE_TYPE);
        // Only the exact text true marks a key field; an absent attribute or TRUE both give false.
        boolean isKey = el.getAttribute(ATTRIBUTE_KEY).equals("true");
        if (name.length() == 0) {
            throw new CompileException(
                2039,
                name);
        }
        FieldType fieldType = FieldType.getEnum(strType);
        // A type text that FieldType.getEnum does not resolve stops compilation, with the property
        // name, field name and raw type text as message arguments.
        if (fieldType == null) {
            throw new CompileException(
                2012,
                getName(),
                name,
                strType);
        }
        _fields.add(new CategoryField(name, fieldType, isKey));
        Value value = new Value(strType);

        // put returns the previous value for a reused name, so a second element with the same Name
        // raises a compile error.
        if (_map.put(name, value) != null) {
            throw new CompileException(
                2015,
                getName(),
                name);
        }
    }

    /**
     * 自身を複製したプロパティを取得する。
     * @return 自身を複製したプロパティ
     */
    @Override
    public Object clone() {
        FieldsCategoryProperty ret = (FieldsCategoryProperty)super.clone();
        // The clone gets a new list holding the same CategoryField objects, so a later add or
        // clear on either list does not reach the other.
        ret._fields = new ArrayList<CategoryField>(_fields);
        ret._map = new HashMap<String, Value>();
        for (Map.Entry<String, Value> entry : _map.entrySet()) {
            ret._map.put(entry.getKey(), new Value(entry.getValue()));
        }
        return ret;
    }

    /**
     * 自身の値を設定する。
     * @param prop 設定元プロパティ
     */
    public void assign(Property prop) {
        // Only a property with the same name may be assigned, and it must also be a
        // FieldsCategoryProperty or the cast below fails.
        if (!prop.getName().equals(getName())) {
            throw new IllegalStateException();
        }
        FieldsCategoryProperty rp = (FieldsCategoryProperty)prop;
        _fields.clear();
        _fields.addAll(rp._fields);
        _map.clear();
        for (Map.Entry<String, Value> entry : rp._map.entrySet()) {
            _map.put(entry.getKey(), new Value(entry.getValue()));
        }
    }

    /**
     * フィールド情報を取得する。
     * @return フィールド情報のリスト
     */
    public List<CategoryField> getFields() {
        // The internal list itself is returned, not a copy.
        return _fields;
    }

    /**
     * 定義されているキーフィールドの定義情報を取得する。
     * @return キーフィールドの定義情報のリスト
     */
    public List<CategoryField> getKeyFields() {
        // Filters in declaration order; if no field is marked as key, the result is an empty list.
        List<CategoryField> keyFields = new ArrayList<CategoryField>();
        for (CategoryField field : _fields) {
            if (field.isKey()) {
                keyFields.add(field);
            }
        }
        return keyFields;
    }

}
