/*
 * Turns a field chosen in a JSON field definition into a JSONPath string. The field's ancestor
 * chain is recovered from the definition's flat, depth-ordered field list and joined root-first
 * with dots, with [*] after repeated fields.
 */
package com.pelvonia.asteria.flowbuilder2.jsonpath;

import com.pelvonia.asteria.flowbuilder2.stream.field.FieldJSON;
import com.pelvonia.asteria.flowbuilder2.stream.field.JSONFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.NestedField;

import java.util.ArrayList;
import java.util.List;

/**
 * JSONFieldDefinition から JSONPath を生成するクラス
 */
public class JsonPathBuilder {
    protected JSONFieldDefinition _fieldDefinition;

    public JsonPathBuilder(JSONFieldDefinition json) {
        _fieldDefinition = json;
    }

    /**
     * Depth-0 fields are skipped because the leading $ already stands for the root; e.g. the chain
     * root, store, book (repeat), title gives $.store.book[*].title. Each field past the root must
     * be a FieldJSON, or the cast throws.
     */
    public String getPath(NestedField targetField) {
        List<NestedField> list = getFieldList(targetField);

        StringBuffer buf = new StringBuffer();
        buf.append("$");

        for(NestedField currentField : list) {
            if(currentField.getDepth() == 0) {
                continue;
            }
            buf.append('.');
            buf.append(currentField.getName());
            if(((FieldJSON) (Object) currentField).isRepeat()) {
                buf.append("[*]");
            }
        }
        return buf.toString();
    }

    private List<NestedField> getFieldList(NestedField field) {
        List<NestedField> list = new ArrayList<>();
        list.add(field);

        // Walks back from the field's index, taking the nearest earlier field one level shallower
        // each time; a depth-0 target yields only itself, so getPath returns $.
        int depth = field.getDepth() - 1;
        if(depth >= 0) {
            for(int i = _fieldDefinition.indexOf(field) - 1; i >= 0; i--) {
                NestedField candidate = (NestedField) _fieldDefinition.getField(i);
                if (candidate.getDepth() == depth) {
                    list.add(candidate);
                    depth--;
                }
            }
        }

        if(list.size() > 1) {
            List<NestedField> reversed = new ArrayList<>(list.size());
            for(int i = list.size() - 1; i >= 0; i--) {
                reversed.add(list.get(i));
            }
            list = reversed;
        }
        return list;
    }
}
