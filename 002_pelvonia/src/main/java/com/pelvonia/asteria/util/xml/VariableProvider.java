package com.pelvonia.asteria.util.xml;

import com.pelvonia.asteria.value.Value;

import java.util.Set;

/**
 * 변수 값을 제공한다.
 */
public interface VariableProvider {
	/**
	 * Key의 집합을 얻는다.<br>
	 * 실제 값을 구하려면 getValue() 메소드나 isAvailable() 메소드를 사용한다.
	 * @return 변수의 이름의 집합을 반환한다.
	 */
	public Set<QName> keySet();

	/**
	 * 키 값에 해당하는 값을 반환한다.
	 * 
	 * @param key 변수 이름
	 * @return 변수 이름에 해당하는 값
	 */
	public Value getValue(QName key);

	/**
	 * 키 값에 해당하는 값이 존재하는지의 여부를 확인한다.
	 * @param key 변수에 대한 키 값
	 * @return 사용 가능한 값이면 true, 아닐 경우는 false
	 */
	public boolean isAvailable(QName key);
}
