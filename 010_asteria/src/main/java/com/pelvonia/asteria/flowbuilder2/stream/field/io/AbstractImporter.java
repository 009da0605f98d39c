/*
 * Base for importers, holding the definition type and the accepted field types that subclasses
 * pass to FieldDefinitionFactory.
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

public abstract class AbstractImporter {
	protected String _fdType;
	protected FieldType[] _acceptFieldTypes;

	public AbstractImporter(String fdType, FieldType[] acceptFieldTypes) {
		super();
		this._fdType = fdType;
		this._acceptFieldTypes = acceptFieldTypes;
	}
}
