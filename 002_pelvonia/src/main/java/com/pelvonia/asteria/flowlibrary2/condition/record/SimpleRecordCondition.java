package com.pelvonia.asteria.flowlibrary2.condition.record;

import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.shared.ConditionResult;
import com.pelvonia.asteria.util.condition.shared.SimpleCondition;
import com.pelvonia.asteria.util.condition.shared.SimpleFieldCondition;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class models a comparison involving a record field.
 * <p>
 * This class is used to construct query trees when trying to
 * evaluate expressions involving record fields.
 * </p>
 * <p>
 * Simple record conditions have the form <code>
 * record.{id|name}{&}{operator}{value}</code>
 * </p>
 *
 * <p>
 *
 * @see com.pelvonia.asteria.flowlibrary2.condition.record.SimpleRecordVariableCondition
 * @see com.pelvonia.asteria.flowlibrary2.stream.Record
 */
class SimpleRecordCondition extends SimpleFieldCondition {

	/**
	 * Either a String field name or an Integer index. Index -1 means every field of the record.
	 */
	private Object field;

	/**
	 * Creates a new SimpleRecordCondition object
	 *
	 * @param fql
	 *            a FQL string
	 * @param field
	 *            a field identifier string or integer
	 * @param op
	 *            the comparison operator
	 * @param literal
	 *            a value
	 * @param lt
	 *            the type of the value
	 */
	public SimpleRecordCondition(String fql, Object field, SimpleCondition.Operator op, String literal,
			SimpleCondition.ValueType lt) {
		super(fql, op, literal, lt);

		this.field = field;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.pelvonia.asteria.util.condition.Condition#evaluate(java.util.Vector)
	 */
	public ConditionResult evaluate(Vector<Object> input) throws ConditionFilterException {
		com.pelvonia.asteria.flowlibrary2.stream.Record rec = (com.pelvonia.asteria.flowlibrary2.stream.Record) input.get(0);
		List<Value> fields = new ArrayList<Value>();
		try {
			// A field of any other type leaves the list empty, so the result is false.
			if (this.field instanceof String) {
				fields.add(rec.getValue((String) this.field));
			} else if (this.field instanceof Integer) {
				int ind = ((Integer) this.field).intValue();
				// With -1 the condition holds if any single field matches.
				if (ind == -1) {
					// Loop over all fields of the record
					for (int i = 0; i < rec.getFieldCount(); i++) {
						fields.add(rec.getValue(i));
					}
				} else {
					// A StreamException from any lookup is ignored. Fields gathered before the
					// failure are still compared, and a failed lookup counts as no match rather
					// than an error.
					fields.add(rec.getValue(ind));
				}
			}
		} catch (StreamException e) {
		}

		// Fields is a list of Values - any. If any evaluateField
		// results true, the result has to be true
		ConditionResult res = new ConditionResult(false);
		Iterator<Value> iter = fields.iterator();
		// Stops at the first field that matches.
		while (!res.getResult() && iter.hasNext()) {
			Value thisValue = iter.next();
			if (thisValue != null) {
				res.or(evaluateField(thisValue.toString(), thisValue));
			} else {
				// A null field never matches; the loop goes on with the next field.
				res = new ConditionResult(false);
			}
		}

		return res;
	}
}
