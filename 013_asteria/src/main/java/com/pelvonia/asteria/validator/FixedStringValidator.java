/*
 * Field-grid validator limited to specs whose stream type is "FixedString"; the spec constructor
 * throws WrongStreamTypeException for any other type.
 */
package com.pelvonia.asteria.validator;

import org.w3c.dom.Document;

public class FixedStringValidator extends FieldValidator {
	public static final String STREAMTYPE = "FixedString";
	
	public FixedStringValidator() {	}
	
	public FixedStringValidator(Document validationSpec) throws ValidationException {
		super(validationSpec);

		if (!validationData.getStreamType().equals(STREAMTYPE))
			throw new WrongStreamTypeException(validationData.getStreamType());
	}
}
