/*
 * Parses one record condition from a query string and adds the resulting condition object to the
 * ParseWorker. The field reference after the record token is read first, then the operator clause.
 * The clause's variable flag decides whether a variable-backed condition or a literal condition is
 * added. Each step takes a string index and returns the index just past what it consumed, and the
 * consumed text becomes the condition's query text.
 */
package com.pelvonia.asteria.flowlibrary2.condition.record;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.IllegalQLException;
import com.pelvonia.asteria.util.condition.shared.ParseWorker;
import com.pelvonia.asteria.util.condition.shared.Parser;
import com.pelvonia.asteria.util.condition.shared.SimpleCondition;

import java.util.Vector;

class RQLParser extends Parser {
	private final static String RECORD_TOKEN = "record";

	public int parseCond(String rql, int i, ParseWorker cf) throws ConditionFilterException {
		int start = i;
		Vector<Object> v = parseRecordblock(rql, i);
		i = ((Integer) v.get(0)).intValue();
		Object field = v.get(1);

		i = skipWhitespace(rql, i);
		v = parseClause(rql, i);
		i = ((Integer) v.get(0)).intValue();
		SimpleCondition.Operator op = (SimpleCondition.Operator) v.get(1);

		if (((Boolean) v.get(2)).booleanValue()) {
			// Variable clause
			String category = (String) v.get(3);
			String name = (String) v.get(4);
			cf.addCondition(new SimpleRecordVariableCondition(rql.substring(start, i), field, op, category, name));
		} else {
			// Literal clause
			SimpleCondition.ValueType lt = (SimpleCondition.ValueType) v.get(4);
			String literal;
			if (lt == SimpleCondition.ValueType.NUMBER) {
				// Number literals may come back from parseClause as a non-String object, so they
				// are turned into text with toString; other literals are cast directly.
				literal = v.get(3).toString();
			} else {
				literal = (String) v.get(3);
			}
			cf.addCondition(new SimpleRecordCondition(rql.substring(start, i), field, op, literal, lt));
		}
		return i;
	}

	private Vector<Object> parseRecordblock(String rql, int i) throws ConditionFilterException {
		Vector<Object> v = parseArrayOrFieldname(rql, i, RECORD_TOKEN, true, false, false);
		// Fewer than two entries means no field reference was read after the record token, so the
		// whole query is rejected.
		if (v.size() < 2) {
			throw new IllegalQLException(rql);
		}
		return v;
	}
}
