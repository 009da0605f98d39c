package com.pelvonia.asteria.util.condition;

import com.pelvonia.asteria.util.value.NamedImmutableValueList;

/**
 * Accepts only InputStream messages. All other types are rejected with InputFormatException.
 */
public abstract class InputStreamQueryBasedConditionFilter extends QueryBasedConditionFilter {

	/**
	 * QueryBasedConditionFilter 생성자.
	 * 
	 * @param query 질의문
	 * @param variables 질의문에 사용되는 변수 목록
	 */
	public InputStreamQueryBasedConditionFilter(String query, NamedImmutableValueList variables) {
		super(query, variables);
	}

	/**
	 * 조건 판정을 수행한다.
	 * 
	 * @param message 판정할 메시지
	 * 
	 * @return 판정 결과
	 * 
	 * @throws ConditionFilterException 메시지 판정중 문제가 발생했을때
	 */
	public abstract QueryBasedConditionFilterResult evaluate(java.io.InputStream message) throws ConditionFilterException;

	/**
	 * @see com.pelvonia.asteria.util.condition.ConditionFilter#evaluate(java.lang.Object)
	 */
	public ConditionFilterResult evaluate(Object message) throws ConditionFilterException {
		// A null message is not an InputStream and also gets InputFormatException.
		if(message instanceof java.io.InputStream) {
			return evaluate((java.io.InputStream) message);
		} else {
			throw new InputFormatException();
		}
	}

}
