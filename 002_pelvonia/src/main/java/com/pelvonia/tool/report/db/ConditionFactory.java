/*
 * Each call returns a new, empty ConditionProperty as the Condition.
 */
package com.pelvonia.tool.report.db;

public class ConditionFactory {

	public static Condition getCondition(){
		return new ConditionProperty();
	}
	
}
