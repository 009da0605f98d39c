/*
 * Evaluates one comparison between a field's text and a stored operand, either as strings or as
 * decimal numbers depending on valueType. Subclasses obtain the field text themselves and call
 * evaluateField, passing the object to report on a match. Text mode uses String equality,
 * substring search and lexicographic ordering. Numeric mode maps "true"/"false" to 1/0, parses
 * both sides as BigDecimal and supports only equality and the four orderings. Each comparison
 * result carries a QueryBasedConditionFilterResult.Result pairing getQL() with the matching
 * object, whether or not it matched, and setValue and setValueType change the operand for later
 * evaluations.
 */
package com.pelvonia.asteria.util.condition.shared;

import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.InputFormatException;
import com.pelvonia.asteria.util.condition.QueryBasedConditionFilterResult;

import java.math.BigDecimal;

// 《文字列の値で判定する条件式》を抽象化するクラスです。<BR>
public abstract class SimpleFieldCondition extends SimpleCondition {
    /**
     * Text mode accepts all eight operators tested below, while numeric mode rejects CONTAINS and
     * NOT_CONTAINS. Any operator a mode does not test ends in InputFormatException.
     */
    private SimpleCondition.Operator op;
    /**
     * Not final: the numeric path rewrites "true"/"false" to "1"/"0" in this field, and setValue
     * can replace it.
     */
    private String value;
    /**
     * STRING selects text comparison; any other ValueType, including null, selects the numeric
     * path.
     */
    private SimpleCondition.ValueType valueType;

    protected SimpleFieldCondition(String ql, SimpleCondition.Operator op, String value, SimpleCondition.ValueType valueType) {
        super(ql);
        this.op = op;
        this.value = value;
        this.valueType = valueType;
    }
    // 条件式を評価します。<BR>
    // 得られる <A>ConditionResult</A> は評価後の式を表します。<BR>
    // @param field 評価するフィールドの値
    // @param matchingObject 一致した時に結果に含めるオブジェクト
    // @throws ConditionFilterException 評価に失敗した時送出されます。<BR>
    protected ConditionResult evaluateField(String field, Object matchingObject)
      throws ConditionFilterException {
        ConditionResult result = new ConditionResult(false);
        // field must not be null, since both branches dereference it or parse it before any check.
        if (valueType == SimpleCondition.ValueType.STRING) {
            if (op == SimpleCondition.Operator.EQUAL) {
                 result = new ConditionResult(
                  field.equals(value),
                  new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
            } else
            if (op == SimpleCondition.Operator.NOT_EQUAL) {
                 result = new ConditionResult(
                  !field.equals(value),
                  new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
            } else
            if (op == SimpleCondition.Operator.CONTAINS) {
                 result = new ConditionResult(
                  (field.indexOf(value) != -1),
                  new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
            } else
            if (op == SimpleCondition.Operator.NOT_CONTAINS) {
                 result = new ConditionResult(
                  (field.indexOf(value) == -1),
                  new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
            } else
            if (op == SimpleCondition.Operator.LESS_THAN) {
                 // Ordering is lexicographic by character, so with value "9" the field "10" counts
                 // as LESS_THAN.
                 result = new ConditionResult(
                  (field.compareTo(value) < 0),
                  new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
            } else
            if (op == SimpleCondition.Operator.LESS_THAN_OR_EQUAL_TO) {
                 result = new ConditionResult(
                  (field.compareTo(value) <= 0),
                  new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
            } else
            if (op == SimpleCondition.Operator.GREATER_THAN) {
                 result = new ConditionResult(
                  (field.compareTo(value) > 0),
                  new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
            } else
            if (op == SimpleCondition.Operator.GREATER_THAN_OR_EQUAL_TO) {
                 result = new ConditionResult(
                  (field.compareTo(value) >= 0),
                  new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
            } else {
                throw new InputFormatException();
            }
        } else { // 文字列以外のデータタイプの場合
            // The rewrite is stored in the field and persists for later calls; value "true"
            // against field "1" is then EQUAL.
            if (Boolean.TRUE.toString().equals(value)) {
                value = "1";
            } else
            if (Boolean.FALSE.toString().equals(value)) {
                value = "0";
            }
            if (Boolean.TRUE.toString().equals(field)) {
                field = "1";
            } else
            if (Boolean.FALSE.toString().equals(field)) {
                field = "0";
            }
            BigDecimal bdValue;
            try {
                 // An operand that is not a number is a query error and propagates as
                 // InputFormatException.
                 bdValue = new BigDecimal(value);
            } catch (NumberFormatException e) {
                 throw new InputFormatException();
                // フィルタの指定値が数値ではない
            }
            BigDecimal bdField;
            try {
                // A non-numeric field is only a non-match: the result is false and, unlike the
                // comparisons below, carries no Result.
                bdField = new BigDecimal(field);
            } catch (NumberFormatException e) {
                return new ConditionResult(false);
                // CSV ファイルのデータが数値ではない
            }
            // compareTo ignores scale, so field "1.0" equals value "1" here, whereas
            // BigDecimal.equals would say they differ.
            if (op == SimpleCondition.Operator.EQUAL) {
                // ==
                 result = new ConditionResult(
                  (bdField.compareTo(bdValue) == 0),
                  new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
            } else
            if (op == SimpleCondition.Operator.NOT_EQUAL) {
                // !=
                 result = new ConditionResult(
                  (bdField.compareTo(bdValue) != 0),
                  new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
            } else
            if (op == SimpleCondition.Operator.LESS_THAN) {
                // <
                 result = new ConditionResult(
                  (bdField.compareTo(bdValue) == -1),
                  new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
            } else
            if (op == SimpleCondition.Operator.LESS_THAN_OR_EQUAL_TO) {
                // <=
                 result = new ConditionResult(
                  (bdField.compareTo(bdValue) <= 0),
                  new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
            } else
            if (op == SimpleCondition.Operator.GREATER_THAN) {
                // >
                 result = new ConditionResult(
                  (bdField.compareTo(bdValue) == 1),
                  new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
            } else
            if (op == SimpleCondition.Operator.GREATER_THAN_OR_EQUAL_TO) {
                // >=
                 result = new ConditionResult(
                  (bdField.compareTo(bdValue) >= 0),
                  new QueryBasedConditionFilterResult.Result(getQL(), matchingObject));
            } else {
                throw new InputFormatException();
            }
        }
        return result;
    }
    /**
     * Replaces the operand used by the next evaluateField call.
     */
    public void setValue(String value) {
        this.value = value;
    }
    /**
     * Switches between text and numeric comparison for the next evaluateField call.
     */
    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }
}
