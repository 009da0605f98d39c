package com.pelvonia.asteria.flowlibrary2.property.macro;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;

/**
 * 프로퍼티의 문자열 값
 * 
 * @see FormatObject#FormatObject(String)
 */
public class FormatString extends FormatObject {

	/**
	 * 문자열 값을 기억하는 생성자.
	 * 
	 * @param name
	 *            문자열 값
	 */
	public FormatString(String name) {
		super(name);
	}

	@Override
	public String toString(ExecuteContext context) {
		// Literal text between macros; both output and converted form are the text unchanged.
		return _name;
	}

	@Override
	public String convert() {
		return _name;
	}

}
