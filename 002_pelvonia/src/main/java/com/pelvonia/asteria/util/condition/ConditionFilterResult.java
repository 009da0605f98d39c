package com.pelvonia.asteria.util.condition;

/**
 * ConditionFilter 판정 결과
 */
public class ConditionFilterResult {

	private boolean result;

	/**
	 * @param result 조건을 만족하면 true
	 */
	public ConditionFilterResult(boolean result) {
		this.result = result;
	}

	/**
	 * 조건을 만족했는지 여부
	 */
	public boolean getResult() {
		return result;
	}
}
