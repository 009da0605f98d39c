/*
 * Compiles a record query once, at construction, into a condition tree and evaluates that tree
 * against record objects, wrapping the outcome in a RecordFilterResult. Evaluation hands the
 * condition tree a vector whose head is the record and whose next entry is the variable list.
 */
package com.pelvonia.asteria.flowlibrary2.condition.record;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.ConditionFilterResult;
import com.pelvonia.asteria.util.condition.InputFormatException;
import com.pelvonia.asteria.util.condition.QueryBasedConditionFilter;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;

import java.util.Vector;

/**
 * <p>
 * This class is a ConditionFilter for record queries.
 * </p>
 *
 *
 * @see com.pelvonia.asteria.flowlibrary2.condition.record.RecordFilterResult
 * @see com.pelvonia.asteria.flowlibrary2.stream.Record
 */
public class RecordFilter extends QueryBasedConditionFilter {

	public RecordFilter(String rql, NamedImmutableValueList variables) throws ConditionFilterException {
		super(rql, variables);

		// Parse query and determine validity
		setCondition((new RQLParser()).parse(rql));
	}

	public RecordFilter(String rql) throws ConditionFilterException {
		this(rql, null);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.pelvonia.asteria.util.condition.ConditionFilter#evaluate(java.lang.Object)
	 */
	public ConditionFilterResult evaluate(Object input) throws ConditionFilterException {
		// Any input that is not a Record, including null, is rejected with InputFormatException
		// before the condition tree is touched.
		if (!(input instanceof com.pelvonia.asteria.flowlibrary2.stream.Record)) {
			throw new InputFormatException();
		}

		// The order is required: record conditions cast index 0 to the record, and variable
		// conditions scan for variable lists from index 1 onward.
		Vector<Object> v = new Vector<Object>();
		v.add(input);
		v.add(getVariables());

		return new RecordFilterResult(getCondition().evaluate(v));
	}
}
