/*
 * A condition filter that tests an expression against named variables only. The constructor parses
 * the query once and stores the condition. evaluate never reads its input stream: it hands the
 * condition a two-element vector, null followed by the variable list, and wraps the outcome in a
 * VariablesFilterResult.
 */
package com.pelvonia.asteria.flowlibrary2.condition.old;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.InputStreamQueryBasedConditionFilter;
import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;
import com.pelvonia.asteria.util.condition.shared.Parser;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;

import java.io.InputStream;
import java.util.Vector;

public class VariablesFilter extends InputStreamQueryBasedConditionFilter
{
    public VariablesFilter (
            String vql,
            NamedImmutableValueList variables)
    throws ConditionFilterException {

        super (vql, variables);
        setCondition (new Parser ().parse (vql));
    }

    public QueryBasedConditionFilterResult evaluate (
            InputStream input)
    throws ConditionFilterException
    {
        // The first slot is left null and the second holds the variables given to the constructor;
        // the input argument is never read.
        Vector<Object> vec = new Vector<Object> ();
        vec.add (null);
        vec.add (getVariables ());

        return new VariablesFilterResult (
                getCondition ().evaluate (vec));
    }
}
