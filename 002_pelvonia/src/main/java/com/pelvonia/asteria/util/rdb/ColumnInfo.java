/*
 * Describes one table column: its name, java.sql.Types code, optional database type name,
 * primary-key flag and an attached value. A static table, built by reflection over java.sql.Types,
 * translates between type codes and their constant names. sqlTypeToValueType maps a code onto a
 * Value type, and getValueType applies that mapping to the column's own code. Instances are
 * mutable, and clone makes a shallow copy.
 */
package com.pelvonia.asteria.util.rdb;

import com.pelvonia.asteria.value.Value;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * 테이블 컬럼 정보 (이름, SQL 타입(java.sql.Types), 타입명, 프라이머리 키 여부, 설정 값).
 */
public class ColumnInfo implements Cloneable {

    /**
     * Both maps are filled once in the static block below; if two constants shared a code,
     * whichever was put last would win in TYPE_NAMES.
     */
    private static final Map<Integer, String> TYPE_NAMES = new HashMap<Integer, String>();
    private static final Map<String, Integer> NAME_TYPES = new HashMap<String, Integer>();
    static {
        // java.sql.Types の定数名を SQL タイプの文字列表現として使う
        for (Field f : Types.class.getFields()) {
            // Only static int fields are taken, so any field of another type stays out of both
            // maps.
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
                try {
                    int v = f.getInt(null);
                    TYPE_NAMES.put(v, f.getName());
                    NAME_TYPES.put(f.getName(), v);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private String _name;
    /**
     * Columns built without a type default to Types.OTHER, which sqlTypeToValueType maps to null.
     */
    private int _type = Types.OTHER;
    private String _typeName = null;
    private boolean _primaryKey = false;
    private Object _value = null;

    public ColumnInfo(String name) {
        this(name, false);
    }

    public ColumnInfo(String name, boolean primaryKey) {
        _name = name;
        _primaryKey = primaryKey;
    }

    public ColumnInfo(String name, int type) {
        this(name, type, false);
    }

    public ColumnInfo(String name, int type, boolean primaryKey) {
        _name = name;
        _type = type;
        _primaryKey = primaryKey;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    /**
     * @return java.sql.Types の値
     */
    public int getType() {
        return _type;
    }

    public void setType(int type) {
        _type = type;
    }

    /**
     * @return データベース固有のタイプ名。未設定なら null
     */
    /**
     * このカラムの SQL タイプに対応する値タイプ。対応しない場合は null。
     */
    public Value.Type getValueType() {
        // The mapping is recomputed from the current type on each call, so it follows later
        // setType calls.
        return sqlTypeToValueType(_type);
    }

    public String getTypeName() {
        return _typeName;
    }

    public void setTypeName(String typeName) {
        _typeName = typeName;
    }

    public boolean isPrimaryKey() {
        return _primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        _primaryKey = primaryKey;
    }

    public Object getValue() {
        return _value;
    }

    public void setValue(Object value) {
        _value = value;
    }

    public String toString() {
        return _name;
    }

    /**
     * A copy with the same name, types, key flag and value; the value object itself is shared.
     */
    public Object clone() {
        try {
            // The class implements Cloneable, so super.clone cannot throw here; the catch only
            // satisfies the checked exception.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * SQL タイプの名前。例) Types.VARCHAR は "VARCHAR"。
     * 未知のタイプは数値の文字列。
     */
    public static String sqlTypeToString(int type) {
        String ret = TYPE_NAMES.get(type);
        // Codes with no constant fall back to their decimal text, e.g. 12345 gives "12345", which
        // strToSQLType turns back into 12345.
        return ret == null ? Integer.toString(type) : ret;
    }

    /**
     * sqlTypeToString の逆変換。大文字小文字は区別しない。
     * 数値の文字列はそのまま、それ以外の未知の名前は Types.OTHER。
     */
    public static int strToSQLType(String str) {
        if (str == null)
            return Types.OTHER;
        // The input is trimmed as well as upper-cased before the lookup, so " varchar " resolves
        // to Types.VARCHAR.
        String s = str.trim();
        Integer ret = NAME_TYPES.get(s.toUpperCase());
        if (ret != null)
            return ret.intValue();
        // A name that is not a constant is tried as a decimal number: "-5" yields -5, while "text"
        // fails to parse and gives Types.OTHER.
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return Types.OTHER;
        }
    }

    /**
     * SQL タイプに対応する値タイプ。対応しない場合は null。
     */
    public static Value.Type sqlTypeToValueType(int type) {
        // Several SQL codes share one value type; codes that are not listed, such as Types.OTHER,
        // Types.ARRAY or Types.JAVA_OBJECT, fall to default and give null.
        switch (type) {
        case Types.BIT:
        case Types.BOOLEAN:
            return Value.TYPE_BOOLEAN;

        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
            return Value.TYPE_INTEGER;

        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            return Value.TYPE_DOUBLE;

        case Types.NUMERIC:
        case Types.DECIMAL:
            return Value.TYPE_DECIMAL;

        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.CLOB:
        case Types.NCLOB:
        case Types.SQLXML:
            return Value.TYPE_STRING;

        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
        case Types.TIME_WITH_TIMEZONE:
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return Value.TYPE_DATETIME;

        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return Value.TYPE_BINARY;

        default:
            return null;
        }
    }
}
