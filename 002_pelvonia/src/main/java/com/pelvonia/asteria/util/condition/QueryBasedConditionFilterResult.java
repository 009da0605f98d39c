/*
 * Wraps a ConditionResult as a filter result, passing its result to the parent constructor and
 * keeping its QL and matching objects for callers.
 */
package com.pelvonia.asteria.util.condition;

import com.pelvonia.asteria.util.condition.shared.ConditionResult;

import java.util.Vector;

public class QueryBasedConditionFilterResult extends ConditionFilterResult {
	
	private String query;
	private Vector<Object> results;
	
	protected QueryBasedConditionFilterResult(ConditionResult res) {
		super(res.getResult());
		this.query = res.getQL();
		this.results = res.getMatchingObjects();
	}
	
	public String getQuery() {
		return query;
	}

	/**
	 * Holds one query string alongside one matching object, both as public fields.
	 */
	public static class Result {
		
		public String query;
		public Object matchingObject;

		public Result(String query, Object object) {
			this.query = query;
			matchingObject = object;
		}
		
	}

	public Vector<Object> getResults() {
		return results;
	}

}
