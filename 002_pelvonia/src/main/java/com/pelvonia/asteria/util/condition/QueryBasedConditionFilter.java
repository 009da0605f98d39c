package com.pelvonia.asteria.util.condition;

import com.pelvonia.asteria.util.condition.shared.Condition;
import com.pelvonia.asteria.util.value.NamedImmutableValueList;

/**
 * QL 기반 조건 판별기
 * (질의문 형식에 따르는 판별기)
 * 
 */
public abstract class QueryBasedConditionFilter implements ConditionFilter {
	private String ql;
	/**
	 * Stays null until a subclass calls setCondition.
	 */
	private Condition condition;
	private NamedImmutableValueList variables;

	/**
	 * 생성자.
	 * @param ql 질의문
	 * @param variables 질의문에 사용되는 변수 목록
	 */
	protected QueryBasedConditionFilter(String ql, NamedImmutableValueList variables) {
		this.ql = ql;
		this.variables = variables;
	}

	/**
	 * Declares ConditionFilterException, so an override may reject a condition.
	 */
	protected void setCondition(Condition condition) throws ConditionFilterException {
		this.condition = condition;
	}

	/**
	 * QL 을 돌려준다.
	 *
	 * @return QL
	 */
	protected String getQL() {
		return this.ql;
	}

	/**
	 * 판별기에 설정된 조건을 돌려준다.
	 * 
	 * @return 판별기에 설정된 조건
	 */
	protected Condition getCondition() {
		return this.condition;
	}

	/**
	 * 판별기에 설정된 변수 목록을 돌려준다.
	 *
	 * @return 변수 목록
	 */
	protected NamedImmutableValueList getVariables() {
		return variables;
	}
}
