/*
 * Serializable holder for the field definition setting that is common to every stream format.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import java.io.Serializable;

/**
 * {@link StreamFactory}が使用する、全てのフォーマットに共通の設定値を保持するクラスです。
 */
public class StreamProperties implements Serializable {
    
    private static final long serialVersionUID = -7436979072075540020L;

    /**
     * Null until setFieldDef is called, and the setter stores the reference it is given.
     */
    private FieldDefinition _fieldDef = null;

    /**
     * @return フィールド定義
     */
    public FieldDefinition getFieldDef() {
        return _fieldDef;
    }

    /**
     * @param fieldDef セットする fieldDef
     */
    public void setFieldDef(FieldDefinition fieldDef) {
        _fieldDef = fieldDef;
    }
}
