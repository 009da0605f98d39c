/*
 * Ends a flow in the same way as EndResponseComponent but under the name "ExceptionReturn", and it
 * shares EndResponse's message texts before falling back to its own.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

/**
 * フローを終話し、HTTPレスポンスに結果を返すコンポーネント
 */
public class ExceptionReturnComponent extends EndResponseComponent {

	/**
	 * コンポーネント名
	 */
	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public String getLicenseStr() {
		return "plan-core";
	}
	
	/**
	 * message keyを取得する。
	 * @param key message key
	 * @return message value
	 */
	public String getMessage(String key) {
		// Looking the key up under EndResponse's component name first lets both components share
		// message texts, and a null result falls back to the inherited lookup.
		String ret = getMessageResource(EndResponseComponent.COMPONENT_NAME, key);
		return (ret != null) ? ret : super.getMessage(key);
	}
	
	public static final String COMPONENT_NAME = "ExceptionReturn";
}
