/*
 * Stand-in for the old kintone Java SDK (com.cybozu.kintone.database, kintone-sdk 0.6.x), which no
 * registry serves as a jar. Only the members the tree calls are present.
 */
package com.cybozu.kintone.database;

/**
 * One field of a record: its code, its kintone type and its value. The value is a String for
 * single values, a List of String / UserDto / FileDto / Record for list types, a UserDto for
 * CREATOR and MODIFIER, or null.
 */
public class Field {
    private String name;
    private FieldType fieldType;
    private Object value;

    public Field(String name, FieldType fieldType, Object value) {
        this.name = name;
        this.fieldType = fieldType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
