/*
 * Callback that can veto a proposed name for a field.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

public interface FieldNameChecker {
    public boolean checkName(FieldDefinition fieldDef, String name);
}
