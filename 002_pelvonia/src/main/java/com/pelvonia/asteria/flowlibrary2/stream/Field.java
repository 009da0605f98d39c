/*
 * Describes one record field as a name plus a FieldType, with the value type derived from the
 * field type. The type is transient and serialized by hand as its string form, then rebuilt
 * through FieldType.strToType on read. Equality compares both name and type.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.util.HasName;
import com.pelvonia.asteria.value.Value;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * フィールドの名称と型を保持するオブジェクトです。
 */

public class Field implements HasName, Serializable {

    private String _name;
    /**
     * Transient because writeObject stores it as text; readObject must restore it before the
     * object is used.
     */
    private transient FieldType _type;

    static final long serialVersionUID = -2845673265590834176L;

    protected Field(String name, FieldType type) {
        _name = name;
        _type = type;
    }

    /**
     * フィールド名を返します。
     *
     * @return フィールド名
     */

    @Override
    public String getName() {
        return _name;
    }

    protected void setName(String name) {
        _name = name;
    }

    /**
     * フィールドの型を返します。
     *
     * @return フィールドの型
     */

    public FieldType getType() {
        return _type;
    }

    /**
     * フィールドの値型を返します。
     *
     * @return フィールドの値型
     */

    public Value.Type getValueType() {
        return FieldType.toValueType(_type);
    }
    public boolean isArray() {
    	return _type.isArray();
    }

    /**
     * Reads the default fields first and then the type string, the same order writeObject writes
     * them; swapping either side breaks deserialization.
     */
    private void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException {
	stream.defaultReadObject();
	String type = (String)stream.readObject();
	_type = FieldType.strToType(type);
    }

    private void writeObject(ObjectOutputStream stream)
	throws IOException {
	stream.defaultWriteObject();
	stream.writeObject(_type.toString());
    }

    /**
     * Two fields are equal only when both name and type match, so fields of the same name but
     * different types differ.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Field)) return false;
            
        Field f = (Field) o;
        return _name.equals(f._name) && _type.equals(f._type);
    }

    @Override
    public String toString() {
	StringBuilder buf = new StringBuilder();
	buf.append(_name).append(": ").append(_type.toString());
	return buf.toString();
    }
}
