/*
 * Tests a variable, found by category and name, against the inherited field comparison using the
 * variable's toString text. evaluate calls getVariable, which scans the input vector from index 1
 * onward, past the data at index 0, through variable lists. A variable that is not found makes the
 * condition false. Only code in this package can construct it.
 */
package com.pelvonia.asteria.util.condition.shared;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.NoVariablesException;
import com.pelvonia.asteria.util.value.ImmutableValue;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;

import java.util.Vector;

// 《変数の値で判定する条件式》を表すクラスです。<BR>
public class SimpleVariableCondition extends SimpleFieldCondition {
    private String category;
    private String name;

    SimpleVariableCondition(String ql, String category, String name, SimpleCondition.Operator op, String value, ValueType valueType) {
        super(ql, op, value, valueType);
        this.category = category;
        this.name = name;
    }
    /**
     * Casts each element from index 1 upward to NamedImmutableValueList and stops at the first one
     * that yields a non-null value. Running past the end of the vector ends the search and returns
     * null, while a null element throws NoVariablesException.
     */
    protected ImmutableValue getVariable(Vector<Object> input, String category, String name)
      throws ConditionFilterException {
        ImmutableValue var = null;
        int i = 1;
        while (var == null) {
            try {
                NamedImmutableValueList variables = (NamedImmutableValueList) input
                        .get(i++);
                if (variables == null) {
                    throw new NoVariablesException();
                }
                var = variables.getImmutableValue(category, name);
            } catch (ArrayIndexOutOfBoundsException e) {
                break;
            }
        }
        return var;
    }
    // 条件式を評価します。<BR>
    // 得られる <A>ConditionResult</A> は評価後の式を表します。<BR>
    // @param PIDIV データを含む <A>Vector</A>
    // @throws ConditionFilterException 評価に失敗した時送出されます。<BR>
    @Override
    public ConditionResult evaluate(Vector<Object> PIDIV)
      throws ConditionFilterException {
        ConditionResult result = new ConditionResult(false);
        // 変数を抽出します。
        ImmutableValue var = getVariable(PIDIV, category, name);
        // A found variable is compared through its text and also becomes the matching object
        // carried in the result.
        if (var != null) {
            String field = var.toString();
            result = evaluateField(field, var);
        }
        return result;
    }
}
