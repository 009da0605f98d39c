/*
 * Validator for field-grid input that accepts only a spec whose stream type is "CSV", otherwise
 * throwing WrongStreamTypeException.
 */
package com.pelvonia.asteria.validator;

import org.w3c.dom.Document;

public class CSVValidator extends FieldValidator {

	public static final String STREAMTYPE = "CSV";
	
	public CSVValidator() { }
	
	public CSVValidator(Document validationSpec) throws ValidationException {
		super(validationSpec);
		
		if (!validationData.getStreamType().equals(STREAMTYPE))
			throw new WrongStreamTypeException(validationData.getStreamType());
	}
}
