/*
 * Describes a form field as a tree: each node can hold child nodes keyed by string.
 */
package com.cybozu.kintone.database;

import java.util.Map;

public class FormDto {
    /** フィールドコード */
    private String code;
    /** フィールドタイプ */
    private FieldType type;
    /** ステータスが「有効」か否か */
    private Boolean enabled;

    private Map<String, FormDto> fields;

    public String getCode() {
        return code;
    }

    public FieldType getFieldType() {
        return type;
    }

    /**
     * Unboxing throws NullPointerException when enabled is null, so call hasEnabled first.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasEnabled() {
        return enabled != null;
    }

    public Map<String, FormDto> getFields() {
        return fields;
    }
}
