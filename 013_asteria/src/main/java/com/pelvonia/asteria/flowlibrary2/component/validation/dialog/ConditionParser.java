/*
 * Turns a condition spec such as "1 & !(2 | 3)" into a ConditionSet tree, where each number refers
 * by id to a ConditionRecord in the given list. parseConditions reads operands joined by & or |,
 * recursing at '(' and consuming the matching ')'. parseCondition reads one id, which getCondition
 * turns into a typed Condition built from that record. Operators have no precedence and combine
 * strictly left to right. The result carries the tree and the set of every id referenced.
 */
package com.pelvonia.asteria.flowlibrary2.component.validation.dialog;

import com.pelvonia.asteria.validator.ValidationException;
import com.pelvonia.asteria.validator.conditions.BooleanCondition;
import com.pelvonia.asteria.validator.conditions.Condition;
import com.pelvonia.asteria.validator.conditions.ConditionSet;
import com.pelvonia.asteria.validator.conditions.DoubleCondition;
import com.pelvonia.asteria.validator.conditions.EnumCondition;
import com.pelvonia.asteria.validator.conditions.IntCondition;
import com.pelvonia.asteria.validator.conditions.RegexCondition;
import com.pelvonia.asteria.validator.conditions.StringCondition;
import com.pelvonia.asteria.validator.conditions.Validatable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

class ConditionParser {
	private static final String WHITESPACE = " \t";
	private static final char OPEN_GROUP = '(';
	private static final char CLOSE_GROUP = ')';
	private static final char AND = '&';
	private static final char OR = '|';
	private static final char NOT = '!';
	
	/**
	 * conditionSet is always a ConditionSet, since parse wraps a lone condition in a new one.
	 */
	public static class ConditionParserResult {
		public ConditionSet conditionSet;
		public Set ids = new HashSet();
		ConditionParserResult() {}
	}
	
	public static ConditionParserResult parse(String spec, List conditionRecords) throws ConditionParserException {
		ConditionParserResult ret = null;
		ConditionInfo info = parseConditions(spec, 0, conditionRecords, false);
		if (info != null) {
			ret = new ConditionParserResult();
			if (info.validatable instanceof ConditionSet) {
				ret.conditionSet = (ConditionSet)info.validatable;
			} else {
				ret.conditionSet = new ConditionSet();
				ret.conditionSet.addChild(info.validatable);
			}
			ret.ids.addAll(info.ids);
		}
		return ret;
	}
	
	/**
	 * Only spaces and tabs are skipped; any other character, including a line break, stops the
	 * scan.
	 */
	private static int skipWhitespace(String spec, int index) {
		while (index < spec.length() && WHITESPACE.indexOf(spec.charAt(index)) != -1) {
			index++;
		}
		return index;
	}
	
	/**
	 * Result of one parse step: the node built, the ids it used, and the position just past what
	 * it consumed.
	 */
	private static class ConditionInfo {
		public Validatable validatable;
		public Set ids = new HashSet();
		public int index;
		ConditionInfo() {}
	}
	
	/**
	 * Parses operands separated by & or | until another character or the end. Example "1 | 2 & 3":
	 * after 1, | and 2 the tree is OR{1,2}; the & then wraps it, giving AND{OR{1,2},3}. When
	 * inGroup is true the list must end at ')', which is consumed.
	 */
	private static ConditionInfo parseConditions(String spec, int index, List conditionRecords, boolean inGroup)  throws ConditionParserException {
		ConditionInfo ret = new ConditionInfo();
		ConditionSet.Operator op = null;
		index = skipWhitespace(spec, index);
		boolean isNot = false;
		boolean retIsNot = false;
		while (true) {
			ConditionInfo conditionInfo = null;
			index = skipWhitespace(spec, index);
			// Running out of input where an operand is expected, as with an empty spec or "1 &",
			// is an error.
			if (index >= spec.length()) {
				throw new InvalidExpressionException();
			}
			if (spec.charAt(index) == OPEN_GROUP) {
				index++;
				conditionInfo = parseConditions(spec, index, conditionRecords, true);
			} else if (spec.charAt(index) == NOT) {
				isNot = true;
				index++;
				continue;
			} else {
				if (index >= spec.length()) {
					if (ret.validatable != null) {
						throw new InvalidExpressionException();
					} else {
						break;
					}
				} else {
					conditionInfo = parseCondition(spec, index, conditionRecords, isNot);
				}
			}
			// A new operand joins the current set only if that set already uses the same operator
			// and was not negated as the first operand; otherwise the current node is wrapped in a
			// new set. Example "!(1 & 2) & 3" gives AND{!AND{1,2},3}, keeping 3 out of the negated
			// group.
			if (ret.validatable != null) {
				if (ret.validatable instanceof ConditionSet && ((ConditionSet)ret.validatable).getOp() == op && !retIsNot) {
					
				} else {
					retIsNot = false;
					ConditionSet set = new ConditionSet(op, false);
					set.addChild(ret.validatable);
					ret.validatable = set;
				}
				conditionInfo.validatable.setNot(isNot);
				((ConditionSet)ret.validatable).addChild(conditionInfo.validatable);
			} else {
				conditionInfo.validatable.setNot(isNot);
				// Remembers that the first operand was negated, so a later operand is never added
				// inside it.
				retIsNot = isNot;
				ret.validatable = conditionInfo.validatable;
			}
			ret.ids.addAll(conditionInfo.ids);
			index = ret.index = conditionInfo.index;
			index = skipWhitespace(spec, index);
			if (index >= spec.length()) {
				break;
			}
			// Switching operator makes the whole tree so far the first child of a set for the new
			// operator.
			if (spec.charAt(index) == AND) {
				if (op != null && op != ConditionSet.Operator.AND) {
					ConditionSet newSet = new ConditionSet(ConditionSet.Operator.AND, false);
					newSet.addChild(ret.validatable);
					ret.validatable = newSet;
				}
				op = ConditionSet.Operator.AND;
				index++;
			} else if (spec.charAt(index) == OR) {
				if (op != null && op != ConditionSet.Operator.OR) {
					ConditionSet newSet = new ConditionSet(ConditionSet.Operator.OR, false);
					newSet.addChild(ret.validatable);
					ret.validatable = newSet;
				}
				op = ConditionSet.Operator.OR;
				index++;
			} else { 
				// Any other character ends the list; inside a group it must be ')', which is
				// checked below.
				break; 
			}
			isNot = false;
		}
		ret.index = skipWhitespace(spec, ret.index);
		if (inGroup) {
			if (ret.index >= spec.length() || spec.charAt(ret.index) != CLOSE_GROUP) {
				throw new InvalidExpressionException();
			}
			ret.index++;
		}
		return ret;
	}
	
	/**
	 * Linear search returning the first record with the id; an unknown id fails with
	 * InvalidConditionReferenceException carrying that id.
	 */
	private static ConditionRecord findRecord(List conditionRecords, int id) throws ConditionParserException {
		Iterator iter = conditionRecords.iterator();
		while (iter.hasNext()) {
			ConditionRecord thisRecord = (ConditionRecord)iter.next();
			if (thisRecord.getId() == id) {
				return thisRecord;
			}
		}
		throw new InvalidConditionReferenceException(id);
	}
	
	/**
	 * Builds a Condition by the record's type string: boolean, enum, string, int, double or regex;
	 * any other type is an expression error. min and max are cast to int for every ranged type
	 * except double. Each built condition gets the record's error message and attribute.
	 */
	private static Condition getCondition(List conditionRecords, int id, boolean isNot) throws ConditionParserException {
		ConditionRecord record = findRecord(conditionRecords, id);
		Condition ret = null;
		if (record.getType().equals("boolean")) {
			ret = new BooleanCondition(record.getName(), record.getConstraint().getConstraint(), Boolean.valueOf(record.getValue()).booleanValue(), isNot);
		} else if (record.getType().equals("enum")) {
			EnumCondition cond = new EnumCondition(record.getName(), record.getConstraint().getConstraint(), isNot);
			// Enum values are the record value split on commas, matching how
			// ConditionRecordManager joins them.
			StringTokenizer tok = new StringTokenizer(record.getValue(), ",");
			while (tok.hasMoreTokens()) {				
				cond.addValue(tok.nextToken());
			}
			ret = cond;
		} else if (record.getType().equals("string")) {
			if (record.isRangeProvided()) {
				ret = new StringCondition(record.getName(), record.getConstraint().getConstraint(), (int)record.getMin(), (int)record.getMax(), isNot);
			} else {
				ret = new StringCondition(record.getName(), record.getConstraint().getConstraint(), isNot);
			}
			((StringCondition)ret).addValue(record.getValue());
		} else if (record.getType().equals("int")) {
			if (record.isRangeProvided()) {
				ret = new IntCondition(record.getName(), record.getConstraint().getConstraint(), (int)record.getMin(), (int)record.getMax(), isNot);
			} else {
				ret = new IntCondition(record.getName(), record.getConstraint().getConstraint(), isNot);
			}
			String value = record.getValue();
			// A null or empty value adds nothing; otherwise it must parse as an int or the
			// record's id is reported with InvalidConditionValueException. It is still stored as
			// the string.
			if (value != null && value.length() > 0) {
				try {
					Integer.parseInt(value);
				} catch (NumberFormatException e) {
					throw new InvalidConditionValueException(id);
				}
				((IntCondition)ret).addValue(value);
			}
		} else if (record.getType().equals("double")) {
			if (record.isRangeProvided()) {
				ret = new DoubleCondition(record.getName(), record.getConstraint().getConstraint(), record.getMin(), record.getMax(), isNot);
			} else {
				ret = new DoubleCondition(record.getName(), record.getConstraint().getConstraint(), isNot);
			}
			String value = record.getValue();
			if (value != null && value.length() > 0) {
				try {
					Double.parseDouble(value);
				} catch (NumberFormatException e) {
					throw new InvalidConditionValueException(id);
				}
				((DoubleCondition)ret).addValue(value);
			}
		} else if (record.getType().equals("regex")) {
			try {
				if (record.isRangeProvided()) {
					ret = new RegexCondition(record.getName(), record.getConstraint().getConstraint(), (int)record.getMin(), (int)record.getMax(), record.getValue(), isNot);
				} else {
					ret = new RegexCondition(record.getName(), record.getConstraint().getConstraint(), record.getValue(), isNot);
				}
			} catch (ValidationException e) {
				throw new InvalidExpressionException();
			}
		}
		if (ret != null) {
			ret.setErrorMessage(record.getErrorMessage());
			ret.setAttribute(record.getAttribute());
		} else {
			throw new InvalidExpressionException();
		}
		return ret;
	}
	
	/**
	 * Reads the run of digits at index as the id. No digits, as in "x", or a number too large for
	 * int makes parseInt fail and gives InvalidExpressionException. The returned index points just
	 * past the digits.
	 */
	private static ConditionInfo parseCondition(String spec, int index, List conditionRecords, boolean isNot) throws ConditionParserException {
		int end = index;
		while (end < spec.length() && Character.isDigit(spec.charAt(end))) {
			end++;
		}
		int number = 0;
		try {
			number = Integer.parseInt(spec.substring(index, end));
		} catch (NumberFormatException e) {
			throw new InvalidExpressionException();
		}
		ConditionInfo ret = new ConditionInfo();
		ret.validatable = getCondition(conditionRecords, number, isNot);
		ret.ids.add(new Integer(number));
		ret.index = end;
		return ret;
	}
}
