/*
 * Builds the record field definition for a converted stream. It clones the current definition and
 * removes its fields. It then refills it from the input stream when that stream has one of four
 * accepted type codes. Either way, the same emptied and possibly refilled clone is returned.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

public class StreamConvertUtil {
    /**
     * レコード型フィールド定義をフィールド変換する際の新しいフィールド定義を作成します。
     * 
     * @param nowFieldDefinition 変換前のストリームフィールド定義
     * @param inputStreamDefinition 新しく変換するストリーム定義
     * @return 新しく作成されたフィールド定義
     */
    public static FieldDefinition toRecordFieldDefinition(FieldDefinition nowFieldDefinition,
            StreamDefinition inputStreamDefinition) {
        // 変換後のフィールド定義
        FieldDefinition newFieldDefinition = (FieldDefinition) nowFieldDefinition.clone();

        // The clone is emptied so that only fields copied from the input stream end up in it.
        if (newFieldDefinition.size() > 0) {
            // 現在のストリームのフィールド定義をクリアする
            newFieldDefinition.remove(0,
                    newFieldDefinition.size());
        }
        // With no input stream or any other type code, the emptied clone is returned as is.
        if (inputStreamDefinition != null) {
            int type = inputStreamDefinition.getStreamType();
            if ((type == 32)
                    || (type == 64)
                    || (type == 16)
                    || (type == 8)) {
                FieldDefinition inputFieldDefinition = inputStreamDefinition.getFieldDefinition();
                Field newField;
                int len = inputFieldDefinition.size();
                FieldType newtype;
                // 入力側のフィールドをコピーし、型を値型に変換して追加する
                for (int i = 0; i < len; i++) {
                    // Each input field is copied, then its type is replaced by the value type from
                    // FieldType.toValueType, passed through its string form back into a FieldType.
                    newField = new Field(inputFieldDefinition.getField(i));
                    newtype = FieldType.strToType(FieldType.toValueType(
                            inputFieldDefinition.getField(i).getType()).toString());
                    newField.setType(newtype);
                    newFieldDefinition.add(newField);
                }
                return newFieldDefinition;
            }
        }

        return newFieldDefinition;
    }
}
