/*
 * Describes one kintone field by name and type string, and sets its value type from the kintone
 * field type when constructed.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.wizard;

import com.cybozu.kintone.database.FieldType;
import com.pelvonia.asteria.flowlibrary2.plugin.DefaultField;
import com.pelvonia.asteria.value.Value;

public class KintoneField extends DefaultField {
    public KintoneField(String name, String type) {
        super(name, type);
        // Runs after super, so getType already returns the passed type string.
        setFieldValueType(convertFieldValueType());
    }

    private Value.Type convertFieldValueType() {
        FieldType fieldType = FieldType.getEnum(getType());
        // Id and revision become integer, number becomes decimal, the four date and time kinds
        // become datetime, and every other kind becomes string.
        switch (fieldType) {
            case __ID__:
            case __REVISION__:
                return Value.TYPE_INTEGER;
            case NUMBER:
                return Value.TYPE_DECIMAL;
            case DATE:
            case DATETIME:
            case CREATED_TIME:
            case UPDATED_TIME:
                return Value.TYPE_DATETIME;
            default:
                return Value.TYPE_STRING;
        }
    }

}
