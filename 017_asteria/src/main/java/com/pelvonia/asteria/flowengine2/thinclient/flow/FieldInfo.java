package com.pelvonia.asteria.flowengine2.thinclient.flow;

import com.pelvonia.asteria.flowlibrary2.stream.FieldType;

/**
 * 플로우에서 정의된 필드 정보
 *
 */
public class FieldInfo {
	private String _name;
	private FieldType _type;
	
	/**
	 * 생성자
	 */
	FieldInfo(String name, FieldType type) {
		_name = name;
		_type = type;
	}

	/**
	 * 필드 명을 구한다.
	 *
	 * @return 필드 명
	 */
	public String getName() {
		return _name;
	}

	/**
	 * 필드 타입을 구한다.
	 * 
	 * @return 필드 타입
	 */
	public FieldType getType() {
		return _type;
	}
	
	/**
	 * FieldInfo 의 정보를 문자열로 변환해서 출력한다.
	 */
	@Override
	public String toString() {
		// Throws NullPointerException if the type is null. A null name prints as "null".
		return _name + ": " + _type.toString();
	}
}
