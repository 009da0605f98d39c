/*
 * Base for validators whose input is a NamedImmutableValueList. Each condition's field is resolved
 * through the subclass's getImmutableValue, so a condition produces at most one string.
 * defaultCategory is stored here so subclasses can read it through getDefaultCategory when a field
 * names no category.
 */
package com.pelvonia.asteria.validator;

import com.pelvonia.asteria.util.value.ImmutableValue;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;
import com.pelvonia.asteria.validator.conditions.Condition;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;

public abstract class ImmutableValueValidator extends Validator {
	public ImmutableValueValidator() { }

	public ImmutableValueValidator(Document validationSpec, String defaultCategory) throws ValidationException {
		super(validationSpec);
		
		this.defaultCategory = defaultCategory;
	}

	public ImmutableValueValidator(Document validationSpec) throws ValidationException {
		this(validationSpec, null);
	}

	public String getDefaultCategory() { return defaultCategory; }
	public void setDefaultCategory(String defaultCategory) { this.defaultCategory = defaultCategory; }
	
	protected abstract ImmutableValue getImmutableValue(NamedImmutableValueList values, String field, Condition condition) throws ValidationException;
	
	public Iterator getFieldItems(Condition condition, Object input) throws ValidationException {
		List ret = new Vector();
		
		NamedImmutableValueList values = (NamedImmutableValueList)input;
		
		// A null lookup gives an empty iterator rather than a null entry, so a missing value
		// simply produces no items.
		ImmutableValue value = getImmutableValue(values, condition.getField().toString(), condition);
		if (value != null)
			ret.add(value.toString());
		
		return ret.iterator();
	}
	
	private String defaultCategory;
}
