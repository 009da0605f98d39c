package com.pelvonia.asteria.validator;

import com.pelvonia.asteria.util.value.ImmutableValue;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;
import com.pelvonia.asteria.validator.conditions.Condition;

import org.w3c.dom.Document;

/**
 * The parameter list validator provides access to
 * the current parameter list to allow you to validate input
 * using values from that parameter list.
 * <p>
 * Fields are specified as "category.name"; without a category,
 * the default category is used.
 */
public class ParameterListValidator extends ImmutableValueValidator {
	public ParameterListValidator() { }
	
	public ParameterListValidator(Document validationSpec, String defaultCategory) throws ValidationException {
		super(validationSpec, defaultCategory);
		
		if (!validationData.getStreamType().equals(STREAMTYPE))
			throw new WrongStreamTypeException(validationData.getStreamType());
	}
	
	public ParameterListValidator(Document validationSpec) throws ValidationException {
		this(validationSpec, null); 
	}
	
	/**
	 * Splits at the first "." only, so "user.name.first" gives category "user" and name
	 * "name.first". A field without a dot uses the default category.
	 */
	protected ImmutableValue getImmutableValue(NamedImmutableValueList values, String field, Condition condition) throws ValidationException {
		String category, name;

		/* If there's no filter specified, use the default category */
		int pos = field.indexOf(CATEGORY_SEPARATOR);
		if (pos == -1) {
			category = getDefaultCategory();
			name = field;
		}
		
		/* If a field is specified, split up the category and field name */
		else {
			category = field.substring(0, pos);
			name = field.substring(pos + 1);
		}
		
		// Only the default category can be null here, because substring never returns null.
		if ((category == null) || (name == null))
			throw new InvalidConditionSpecificationException(condition);

		return values.getImmutableValue(category, name);
	}
	
	public String convertToVersion(String field, String currentVersion, String desiredVersion) {
		/* Our field information didn't change; just return what we were passed in */
		return field;
	}
	public static final String STREAMTYPE = "ParameterList";

	private static final String CATEGORY_SEPARATOR = ".";
}
