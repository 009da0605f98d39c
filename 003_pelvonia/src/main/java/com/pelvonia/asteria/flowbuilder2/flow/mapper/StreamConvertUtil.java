/*
 * Builds a replacement field definition whose fields mirror an input stream's fields, with each
 * type converted to its value-type form.
 */
package com.pelvonia.asteria.flowbuilder2.flow.mapper;

import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

public class StreamConvertUtil {

    public static FieldDefinition toRecordFieldDefinition(FieldDefinition nowFieldDefinition, StreamDefinition inputStreamDefinition) {
        // Starts from a clone of the current definition and empties its field list, so only the
        // fields change.
        FieldDefinition newFieldDefinition = (FieldDefinition)nowFieldDefinition.clone(); // remove all field
        if (newFieldDefinition.size() > 0) {
            newFieldDefinition.remove(0, newFieldDefinition.size());
        }
        
        int type = inputStreamDefinition.getStreamType();
        // Stream types outside these four codes yield a definition with no fields.
        if (type == 32
            || type == 64
            || type == 16
		    || type == 8
   		 ) {
            FieldDefinition inputFieldDefinition = inputStreamDefinition.getFieldDefinition();
            
            //newFieldDefinition set begin
            int len = inputFieldDefinition.size();
            for(int i = 0; i < len; i++){
            	Field newField = new Field(inputFieldDefinition.getField(i));          	
            	
            	// The field's type is mapped to its value type, then turned back into a FieldType
            	// through that type's string form.
            	FieldType newtype = FieldType.strToType(FieldType.toValueType(inputFieldDefinition.getField(i).getType()).toString());
            	newField.setType(newtype);
            	newFieldDefinition.add(newField);
            }
        }
        
        return newFieldDefinition;
     }

}
