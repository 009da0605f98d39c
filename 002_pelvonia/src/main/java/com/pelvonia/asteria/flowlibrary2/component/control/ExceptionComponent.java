/*
 * Simulates an error inside a flow: on every execution it throws a component exception whose
 * message comes from the "Message" property. When the "ErrorCode" property is non-empty, its value
 * is attached to the exception as an error code.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

/**
 * フロー内で例外発生をシミュレートするコンポーネント 
 *
 */
public class ExceptionComponent extends EndComponent {

	/**
	 * コンポーネント名
	 */
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	@Override
	public String getLicenseStr() {
		return "plan-coreplus";
	}
	
	/**
	 * "Message"プロパティ 
	 */
	private StringProperty _messageProp = new StringProperty("Message");
	
	/**
	 * "ErrorCode"プロパティ
	 */
	private StringProperty _errorCode = new StringProperty("ErrorCode", false, true);
	
	/**
	 * コンストラクタ
	 */
	public ExceptionComponent() {
		registerProperty(_messageProp);
		registerProperty(_errorCode);
	}

	/**
	 * コンポーネントを実行します。常に例外を送出します。
	 * @param cntx コンポーネント実行コンテキスト
	 * @return 正常に返ることはない
	 * @throws FlowException 常に送出される
	 */
	public boolean execute(ExecuteContext cntx) throws FlowException {
		
		// A null or empty ErrorCode means no code is attached. For example, ErrorCode "E01" gives
		// an exception whose error code is "E01".
		String str = _errorCode.strValue();
		if (str == null || str.length() == 0) {
			throw new Exception(_messageProp.strValue());
		} else {
			throw new Exception(_messageProp.strValue(),_errorCode.strValue());
		}
	}

	/**
	 * Inside this class, this nested type shadows java.lang.Exception. Other classes refer to it
	 * as ExceptionComponent.Exception; FlowInvokerComponent, for instance, rethrows it unchanged.
	 */
	public static class Exception extends ComponentException {
		
		/**
	     * @param msg エラーメッセージ
	     */
		public Exception(String msg) {
			super(msg);
		}

		
		/**
	     * @param msg エラーメッセージ
	     * @param code エラーコード
	     */
		public Exception(String msg,String code) {
			super(msg);
			// The code is set after construction because the parent constructor only takes the
			// message.
			setErrorCode(code);
		}

		
		private static final long serialVersionUID = 2485104129099595007L;
	}
	
	/**
	 * このコンポーネントの名前を表す定数
	 */
	public static final String COMPONENT_NAME = "Exception";
}
