/*
 * Compares a record field against a value taken from a named variable at evaluation time instead
 * of a fixed literal. Before each evaluation it looks the variable up by category and name in the
 * variable lists that follow the record in the input vector. It then stores the variable's text
 * and a number-or-string type into the inherited comparison value and runs the parent's field
 * comparison.
 */
package com.pelvonia.asteria.flowlibrary2.condition.record;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.NoVariablesException;
import com.pelvonia.asteria.util.condition.shared.ConditionResult;
import com.pelvonia.asteria.util.condition.shared.SimpleCondition;
import com.pelvonia.asteria.util.value.ImmutableValue;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;

import java.util.Vector;

public class SimpleRecordVariableCondition extends SimpleRecordCondition {
	private String category;
	private String name;

	public SimpleRecordVariableCondition(String fql, Object field, SimpleCondition.Operator op, String category,
			String name) {
		// evaluate sets the comparison value and type before each comparison, so the null value
		// and STRING type given here are replaced before use.
		super(fql, field, op, null, SimpleCondition.ValueType.STRING);
		this.category = category;
		this.name = name;
	}

	// -----------------------
	// Internal
	// -----------------------
	private ImmutableValue getVariable(Vector<Object> input, String category, String name)
			throws ConditionFilterException {
		/*
		 * input is a Vector containing the arguments. The NamedImmutableValueLists follow the
		 * record at the head, so skip the head and look the variable up in the rest
		 */
		ImmutableValue var = null;
		// Lists are scanned from index 1 until one holds the variable; reading past the end of the
		// Vector throws ArrayIndexOutOfBoundsException, which ends the scan with null.
		int ind = 1;
		while (var == null) {
			try {
				NamedImmutableValueList vars = (NamedImmutableValueList) input.get(ind++);
				// A null entry stops the lookup with NoVariablesException instead of being skipped
				// as an empty list.
				if (vars == null) {
					throw new NoVariablesException();
				}
				var = vars.getImmutableValue(category, name);
			} catch (ArrayIndexOutOfBoundsException e) {
				break;
			}
		}
		return var;
	}

	private SimpleCondition.ValueType mapTypes(ImmutableValue.ImmutableValueType vt) {
		// Integer, decimal and double variables compare as numbers; every other type compares as
		// text.
		if (vt == ImmutableValue.ImmutableValueType.TYPE_INTEGER || vt == ImmutableValue.ImmutableValueType.TYPE_DECIMAL
				|| vt == ImmutableValue.ImmutableValueType.TYPE_DOUBLE) {
			return SimpleCondition.ValueType.NUMBER;
		} else {
			return SimpleCondition.ValueType.STRING;
		}
	}

	// ---------------------------
	// SimpleFieldCondition Support
	// ---------------------------
	public ConditionResult evaluate(Vector<Object> input) throws ConditionFilterException {
		ImmutableValue val = getVariable(input, this.category, this.name);
		// For example, a variable holding 42 as TYPE_INTEGER becomes value "42" with type NUMBER
		// before the parent's comparison runs.
		if (val != null && val.getImmutableValueObject() != null) {
			setValue(val.toString());
			setValueType(mapTypes(val.getImmutableValueType()));
		} else {
			// Missing or null variable: compare against an empty string
			setValue("");
			setValueType(SimpleCondition.ValueType.STRING);
		}
		return super.evaluate(input);
	}
}
