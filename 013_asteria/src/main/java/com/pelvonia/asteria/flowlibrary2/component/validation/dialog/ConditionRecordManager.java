/*
 * Flattens a ConditionSet tree into numbered ConditionRecords and a spec string in the syntax
 * ConditionParser reads, so the tree can be edited as records and rebuilt. Ids come from one
 * static counter. getConditionRecordsFromConditionSet resets it to 1, the recursive helper numbers
 * conditions depth-first, and getNextId hands out the next unused id afterwards.
 */
package com.pelvonia.asteria.flowlibrary2.component.validation.dialog;

import com.pelvonia.asteria.validator.conditions.Condition;
import com.pelvonia.asteria.validator.conditions.ConditionSet;
import com.pelvonia.asteria.validator.conditions.RangeCondition;
import com.pelvonia.asteria.validator.conditions.ValueCondition;

import java.util.Iterator;
import java.util.Vector;

class ConditionRecordManager {
	private static final int FIRST_ID = 1;

	public static class ConditionInfo {
		public Vector conditionRecords = new Vector();
		public String conditionString = new String();
		ConditionInfo() {}
	}
	
	/**
	 * Resets numbering first; calling the helper directly continues from wherever the counter
	 * stands.
	 */
	public static ConditionInfo getConditionRecordsFromConditionSet(ConditionSet conditionSet) {
		id = FIRST_ID;
		return _getConditionRecordsFromConditionSet(conditionSet);
	}
	
	/**
	 * A null set yields no records and an empty string. Child sets are wrapped in parentheses,
	 * prefixed with '!' when negated. Example: AND{c1, !OR{c2, c3}} gives records 1, 2, 3 and "1 &
	 * !(2 | 3)". Children that are neither Condition nor ConditionSet are skipped.
	 */
	public static ConditionInfo _getConditionRecordsFromConditionSet(ConditionSet conditionSet) {
		ConditionInfo info = new ConditionInfo();
		if (conditionSet == null) {
			return info;
		}
		// Any operator other than AND is written as OR.
		String operatorString = conditionSet.getOp() == ConditionSet.Operator.AND ? AND : OR;
		Iterator iter = conditionSet.getChildren().iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof Condition) {
				Condition condition = (Condition)obj;
				ConditionRecord thisConditionRecord = new ConditionRecord();
				thisConditionRecord.setId(id++);
				thisConditionRecord.setName(condition.getField());
				thisConditionRecord.setType(condition.getType());
				thisConditionRecord.setErrorMessage(condition.getErrorMessage());
				thisConditionRecord.setAttribute(condition.getAttribute());
				thisConditionRecord.setConstraint(Constraint.get(condition.getConstraint()));
				if (condition instanceof RangeCondition) {
					RangeCondition rangeCondition = (RangeCondition)condition;
					if (rangeCondition.isRangeProvided()) {
						thisConditionRecord.setRangeProvided(true);
						thisConditionRecord.setMin(rangeCondition.getRangeMin());
						thisConditionRecord.setMax(rangeCondition.getRangeMax());
					}
				}	
				if (condition instanceof ValueCondition) {
					ValueCondition valueCondition = (ValueCondition)condition;
					Iterator valIter = valueCondition.getValues().iterator();
					// Values are joined with commas, which the parser splits back apart for enums.
					StringBuffer val = new StringBuffer();
					while(valIter.hasNext()) {
						if (val.length() > 0) {
							val.append(",");
						}
						val.append(valIter.next());
					}					
					thisConditionRecord.setValue(val.toString());
				}
				info.conditionRecords.add(thisConditionRecord);
				if (info.conditionString.length() > 0) {
					info.conditionString += operatorString;
				}
				if (condition.isNot()) {
					info.conditionString += NOT;
				}
				info.conditionString += thisConditionRecord.getId();
			} else if (obj instanceof ConditionSet) {
				ConditionInfo subInfo = _getConditionRecordsFromConditionSet((ConditionSet)obj);
				info.conditionRecords.addAll(subInfo.conditionRecords);
				if (info.conditionString.length() > 0) {
					info.conditionString += operatorString;
				}
				if (((ConditionSet)obj).isNot()) {
					info.conditionString += NOT;
				}				
				info.conditionString += "(" + subInfo.conditionString + ")";
			}
		}
		return info;
	}
	
	/**
	 * Returns the current counter value and then advances it, sharing the counter with the
	 * conversion above.
	 */
	public static int getNextId() {
		return id++;
	}
	
	private static int id = FIRST_ID;
	private static final String AND = " & ";
	private static final String OR = " | ";
	private static final String NOT = "!";
}
