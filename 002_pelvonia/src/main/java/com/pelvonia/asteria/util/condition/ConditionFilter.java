package com.pelvonia.asteria.util.condition;

/**
 * Routing 조건 판별기
 * 
 */
public interface ConditionFilter {

	/**
	 * 조건 판정을 수행한다.
	 * 
	 * @param message 판정할 메시지
	 * 
	 * @return 판정 결과
	 * 
	 * @throws ConditionFilterException 메시지 판정중 문제가 발생했을때
	 */
	public ConditionFilterResult evaluate(Object message) throws ConditionFilterException;
}
