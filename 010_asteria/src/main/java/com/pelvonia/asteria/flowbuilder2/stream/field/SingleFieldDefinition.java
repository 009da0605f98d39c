/*
 * Describes a stream with exactly one field, named "Object", of the given type. The constructor
 * adds that field, users cannot define fields, and no import or export types are offered.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field;

import com.pelvonia.asteria.flowbuilder2.stream.field.io.IOType;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

public class SingleFieldDefinition extends FieldDefinition {
	public static final String SFD_FIELD_NAME = "Object";

	public SingleFieldDefinition(FieldType ft) {
		super(new FieldType[] { ft });
		this.add(new Field(SFD_FIELD_NAME, ft, SFD_FIELD_NAME));
	}

	@Override
	public String getType() { return "Single"; }

	@Override
	public boolean isUserDefinable() { return false; }

	@Override
	public IOType[] supportImportTypes() { return new IOType[] {}; }

	@Override
	public IOType[] supportExportTypes() { return new IOType[] {}; }
}
