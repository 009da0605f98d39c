/*
 * Base checked exception for packager errors whose message text serves as a message key. The
 * getMessage(Component...) overloads resolve that key through a component into a localized
 * message.
 */
package com.pelvonia.asteria.flowlibrary2.component.stream;

import com.pelvonia.asteria.flowengine2.flow.Component;

/**
 * Packagerで発生する例外のベースクラス
 *
 */
public class PackagerException extends Exception {

	private static final long serialVersionUID = -4139947970649409567L;

	public PackagerException() {
		super();
	}

	public PackagerException(String message) {
		super(message);
	}

	/**
	 * getMessage() の値をメッセージキーとして、コンポーネントから国際化メッセージを取得する。
	 * 
	 * @param component このメッセージを発行したコンポーネント
	 * @return 国際化メッセージ
	 */
	public String getMessage(Component component) {
		return component.getMessage(getMessage());
	}
	
	public String getMessage(Component component, Object... objects) {
		// At most three arguments are forwarded: four arguments pass only the first three, one
		// argument is padded with two nulls, and no arguments uses the key-only lookup.
		if (objects.length >= 3) {
			return component.getMessage(getMessage(), objects[0], objects[1], objects[2]);
		} else if (objects.length == 2) {
			return component.getMessage(getMessage(), objects[0], objects[1], null);						
		} else if (objects.length == 1) {
			return component.getMessage(getMessage(), objects[0], null, null);									
		} else {
			return component.getMessage(getMessage());											
		}
	}

}
