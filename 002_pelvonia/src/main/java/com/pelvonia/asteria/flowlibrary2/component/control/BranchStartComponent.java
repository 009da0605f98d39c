/*
 * Routes its single input stream to one of two exits by evaluating the XPath Condition against the
 * root element of an XML stream. execute records the chosen state, "default" or "branch", in
 * _state. The engine reads it through getState and resolves the exit through getComponentExit, so
 * both only have meaning after execute. An empty Condition, or a stream whose type is not 256,
 * leaves the result true, which sends the stream to the default exit.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentEntrance;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XPathUtil;

/*******************************************************************************
 * BranchFilterStartコンポーネント。
 * このコンポーネントは、XPath による条件分岐です。
 *
 */
public class BranchStartComponent extends Component {

	/** BranchStart Component 名称 */
	public static final String COMPONENT_NAME = "BranchFilterStart";
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	public String getLicenseStr() {
		return "plan-core";
	}
	
	/** 条件の結果メッセージ */
	private static final String RESULT_MESSAGE = "1";
	
	/** 条件が偽の場合の分岐名 */
	private static final String STATE_BRANCH = "branch";

	/*-----------------------------------------------------------------
	 * コンポーネントコネクタ / ブランチ
	 */
	/** 入力接続先 */
	private ComponentEntrance _entrance = new ComponentEntrance(this);
	
	/** 出力接続先default */
	private ComponentExit _defExit = new ComponentExit(this);

	/** 出力接続先branch */
	private ComponentExit _branchExit = new ComponentExit(this);

	/** "Condition"プロパティ */
	private StringProperty _condition
		= new StringProperty("Condition", false, false);

	/*-----------------------------------------------------------------
	 * プロパティ
	 */
	/** "Exception"プロパティ */
	private ExceptionProperty _exception
		= new ExceptionProperty("Exception");

	/*-----------------------------------------------------------------
	 * Constructor
	 */
	public BranchStartComponent() {
		// コンポーネント接続先
		_entrance.getDefaultConnector().setAcceptType(1023);
		// The entrance takes exactly one link and does not accept containers.
		_entrance.getDefaultConnector().setAcceptLinkCount(1);
		_entrance.getDefaultConnector().setAcceptContainer(false);
		// コンポーネント接続先
		_defExit.getDefaultConnector().setAcceptType(1023);
		// Both exits accept the same type value as the entrance because the stream is forwarded
		// unchanged.
		_branchExit.getDefaultConnector().setAcceptType(1023);

		// プロパティ
		registerProperty(_exception);
		registerProperty(_condition); 
	}

	/*-----------------------------------------------------------------
	 * 実行系抽象メソッド
	 */
	/*
	 * (non-Javadoc)
	 * @see com.pelvonia.asteria.flowengine2.flow.Component#getComponentEntrance()
	 */
	public ComponentEntrance getComponentEntrance() {
		return _entrance;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvonia.asteria.flowengine2.flow.Component#getComponentExit(String)
	 */
	public ComponentExit getComponentExit(String state) {
		// Only "default" and "branch" map to exits; any other state name, including null, yields
		// null.
		if ("default".equals(state)){
			return _defExit;
		} else if(STATE_BRANCH.equals(state)){
			return _branchExit;
		}
		return null;
	}
	
    /**
	 * 利用出来る State の配列を取得します。
     */
	public String[] getStateArray() {
		    // These names must match the strings that getComponentExit recognizes.
		    String[] ret = {"default", STATE_BRANCH};
		    return ret;
	}
	
	public boolean execute(ExecuteContext context)
			throws FlowException {
		
		StreamDataObject in = _entrance.getDefaultConnector().getStream();

		// This defaults to true, so with no usable test the stream takes the default exit.
		boolean ret = true;
		String cond = _condition.strValue();
		if (cond.length() != 0) {
			switch (in.getType()) {
			// Type 256 is the case handled as XML, hence the cast to StreamDataXML.
			case 256:
				ret = testXML((StreamDataXML)in, cond);
				break;
			// Other types are only logged at info level, and ret stays true.
			default:
				// still not implemented
				context.info("Not implemented : " + StreamType.toString(in.getType()));
				break;
			}
		}
		
		// Message code 1 is logged at debug level with the boolean result and the condition text.
		context.debugInfo(getMessage(RESULT_MESSAGE, ret ? Boolean.TRUE : Boolean.FALSE, cond));
		
		// For example, with Condition "@id" and a root element that carries an id attribute,
		// nodeTest gives true and the stream goes out the default exit. Without the attribute it
		// goes out the branch exit.
		if(ret){
			_defExit.getDefaultConnector().setStream(in);
			_state = "default";
		}else{
			_branchExit.getDefaultConnector().setStream(in);	
			_state = STATE_BRANCH;
		}
		
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelvonia.asteria.flowengine2.flow.Component#getState()
	 */
	public String getState() {
		return _state;
	}

	/**
	 * Holds the state set by the most recent execute; it is null until execute first runs.
	 */
	private String _state;
	
	/**
	 * A new XPathUtil is created on each call. ProcessorException from the evaluation is wrapped
	 * in ComponentException, while StreamException from getDocument propagates as declared.
	 */
	private static boolean testXML(StreamDataXML st, String cond) throws StreamException, ComponentException {
		XPathUtil xpath = XPathUtil.newInstance();
		try {
			return xpath.nodeTest(st.getDocument().getDocumentElement(), cond);
		} catch (ProcessorException e) {
			throw new ComponentException(e);
		}
	}
}
