/*
 * Flow component that writes one message to the execution log at the level chosen in LogLevel,
 * then calls passStream. The constructor allows a single input link and registers both properties.
 */
package com.pelvonia.asteria.flowlibrary2.component.system;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

/**
 * ログ出力コンポーネントクラス
 */
public class LogComponent extends SimpleComponent {

	/** コンポーネント名 */
	public static final String COMPONENT_NAME = "Log";

	/**
	 * @return　コンポーネント名
	 */
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/** ログレベル - FATAL */
	private static final int LOGLEVEL_FATAL = 0;
	/** ログレベル - ERROR */
	private static final int LOGLEVEL_ERROR = 1;
	/** ログレベル - WARN */
	private static final int LOGLEVEL_WARN = 2;
	/** ログレベル - INFO */
	private static final int LOGLEVEL_INFO = 3;
	/** ログレベル - DEBUGINFO */
	private static final int LOGLEVEL_DEBUGINFO = 4;
	/** ログレベル - DEBUG */
	private static final int LOGLEVEL_DEBUG = 5;

	private StringProperty _message = new StringProperty("Message");
	/**
	 * Defaults to "info". The order of addEnumeration calls in the constructor fixes the indexes
	 * that execute compares with the LOGLEVEL constants.
	 */
	private EnumProperty _loglevel = new EnumProperty("LogLevel", true, true, "info");

	/**
	 * コンストラクタ
	 */
	public LogComponent() {
		
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(1023);
		getOutputConnector().setAcceptType(1023);

		//ログレベルのプルダウンを生成します。
		_loglevel.addEnumeration("fatal");
		_loglevel.addEnumeration("error");
		_loglevel.addEnumeration("warn");
		_loglevel.addEnumeration("info");
		_loglevel.addEnumeration("debugInfo");
		_loglevel.addEnumeration("debug");

		registProperty(_message);
		registProperty(_loglevel);
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		getInputConnector().getStream();
		String msg = null;
		// When no message is set, the component's own name is logged instead.
		if (_message.isNull()) {
			msg = getName();
		}
		else {
			
			msg = _message.strValue();
		}

		// Index 0 is fatal through 5 for debug, matching the addEnumeration order; reordering
		// either side changes which level is used.
		switch (_loglevel.getIndex()) {
			case LOGLEVEL_FATAL :
				context.fatal(msg);
				break;
			case LOGLEVEL_ERROR :
				context.error(msg);
				break;
			case LOGLEVEL_WARN :
				context.warn(msg);
				break;
			case LOGLEVEL_INFO :
				context.info(msg);
				break;
			case LOGLEVEL_DEBUGINFO :
				context.debugInfo(msg);
				break;
			case LOGLEVEL_DEBUG :
				context.debug(msg);
				break;
			// An index outside 0 to 5 throws IllegalStateException.
			default :
				throw new IllegalStateException();
		}

		passStream();

		return true;
	}

}
