/*
 * Abstract root validator. A spec Document is parsed into a ValidationData, which receives this
 * validator when validating and when converting versions. Subclasses supply getFieldItems and the
 * per-field convertToVersion.
 */
package com.pelvonia.asteria.validator;

import com.pelvonia.asteria.validator.conditions.Condition;
import com.pelvonia.asteria.validator.conditions.ValidationData;

import java.util.Iterator;

import org.w3c.dom.Document;

public abstract class Validator {
	protected Validator() {	}
	
	protected Validator(Document validationSpec) throws ValidationException {
		setValidationSpec(validationSpec);
	}
	
	public ValidationResult validate(Object input) throws ValidationException {
		// Until a spec is set through the constructor or setValidationSpec, validation returns the
		// shared GENERIC_FAILURE.
		if (validationData != null)
			return validationData.validate(this, input);
		else
			return ValidationResult.GENERIC_FAILURE;
	}
	
	public abstract String convertToVersion(String field, String currentVersion, String desiredVersion);
	public void convertToVersion(String desiredVersion) {
		if (validationData != null)
			validationData.convertToVersion(this, desiredVersion);
	}
	
	public void setValidationSpec(Document validationSpec) throws ValidationException {
		validationData = new ValidationData(validationSpec);
	}
	
	public ValidationData getValidationData() {
		return validationData;
	}
	
	public abstract Iterator getFieldItems(Condition condition, Object input) throws ValidationException;
	
	protected ValidationData validationData;
}
