package com.pelvonia.asteria.validator;

import com.pelvonia.asteria.util.value.ImmutableValue;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;
import com.pelvonia.asteria.validator.conditions.Condition;

import org.w3c.dom.Document;

/**
 * The record validator provides access to the input
 * record to allow you to validate input using the
 * values of its fields.
 * <p>
 * Fields are looked up through <code>NamedImmutableValueList</code>.
 */

public class RecordValidator extends ImmutableValueValidator {

	public static final String STREAMTYPE = "Record";
	public static final String VALUE_CATEGORY = "Record";

	public RecordValidator() { }
	
	public RecordValidator(Document validationSpec, String defaultCategory) throws ValidationException {
		super(validationSpec, defaultCategory);
		
		if (!validationData.getStreamType().equals(STREAMTYPE))
			throw new WrongStreamTypeException(validationData.getStreamType());
	}
	
	public RecordValidator(Document validationSpec) throws ValidationException {
		// The single-argument form looks fields up in the "Record" category by default.
		this(validationSpec, VALUE_CATEGORY);
	}
	
	/**
	 * Version 2 accepts "record[3]" (a value by index), "record.name" (by name in the default
	 * category), or "category.name". Version 1 looks the whole field up by name in the default
	 * category.
	 */
	protected ImmutableValue getImmutableValue(NamedImmutableValueList values, String field, Condition condition) throws ValidationException {
		/* Version 2 field specification */
		if (validationData.getVersion().equals("2")) {
			/* Test for and handle the magic "record" token */
			if (field.startsWith(RECORD_TOKEN)) {
				/* Make sure there's an indexed field identifier */
				int spos = RECORD_TOKEN.length();

				// Any field that starts with "record" is taken as the token, so "recordId" is
				// refused here rather than looked up by name.
				if (field.charAt(spos) == OPEN_BRACKET) {
					/* Find the start/end of the identifier */					
					spos = spos + 1;
					int epos = field.indexOf(CLOSE_BRACKET, spos);
	
					// Example: "record[3]" gives index 3.
					int index = Integer.parseInt(field.substring(spos, epos));
					return values.getImmutableValue(getDefaultCategory(), index);
				}
				else if (field.charAt(spos) == FIELD_SEPARATOR) {
					spos = spos + 1;
					return values.getImmutableValue(getDefaultCategory(), field.substring(spos));
				}
				else
					throw new InvalidConditionSpecificationException(condition);
			}
		
			String category, name;
	
			/* If there's no filter specified, use the default category */
			int pos = field.indexOf(CATEGORY_SEPARATOR);
			// Splits at the first ".", as ParameterListValidator does.
			if (pos == -1) {
				category = getDefaultCategory();
				name = field;
			}
			
			/* If a field is specified, split up the category and field name */
			else {
				category = field.substring(0, pos);
				name = field.substring(pos + 1);
			}
			
			if ((category == null) || (name == null))
				throw new InvalidConditionSpecificationException(condition);
	
			return values.getImmutableValue(category, name);
		}
		
		/* Use the old (version 1) behavior */
		else {		
			return values.getImmutableValue(getDefaultCategory(), field);
		}
	}

	/**
	 * Version 1 "amount" becomes "record.amount". Going from 2 back to 1 drops the first seven
	 * characters, which are the token and the dot.
	 */
	public String convertToVersion(String field, String currentVersion, String desiredVersion) {
		/* Handle the one version we know of */
		if (currentVersion.equals("1")) {
			if (desiredVersion.equals("2"))
				return RECORD_TOKEN + "." + field;
		}
		else if (currentVersion.equals("2")) {
			if (desiredVersion.equals("1")) {
				return field.substring(RECORD_TOKEN.length() + 1);
			}
		}
		
		/* We don't know of any other versions, so just return */
		return field;
	}
	
	private static final String RECORD_TOKEN = "record";
	private static final char OPEN_BRACKET = '[';
	private static final char CLOSE_BRACKET = ']';
	private static final char FIELD_SEPARATOR = '.';
	private static final String CATEGORY_SEPARATOR = ".";
}
