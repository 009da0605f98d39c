/*
 * Joins branch paths back into one: the input accepts links from any number of components, and
 * execute passes the one stream that arrived straight to the output unchanged. More than one
 * incoming stream at run time is an error, so only one branch may actually deliver data here.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

/*******************************************************************************
 * BranchFilterEndコンポーネント。
 * 
 */
public class BranchEndComponent extends SimpleComponent {

	/** BranchEnd Component 名称 */
	public static final String COMPONENT_NAME = "BranchFilterEnd";

	public String getComponentName() {
		return COMPONENT_NAME;
	}
    public String getLicenseStr() {
		return "plan-core";
	}
	
	/** 入力ストリームが複数あった場合のエラー */
	private static final String TOO_MANY_STREAM = "1";
	
	// ※プロパティの登録ナシ※
	
	/*-----------------------------------------------------------------
	 * コンストラクタ
	 */
	/**
	 * コンストラクタ。
	 */
	public BranchEndComponent() {
		getInputConnector().setAcceptType(1023);
		// An unbounded link count lets every branch path connect to this single input.
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		getOutputConnector().setAcceptType(1023);
	}

	/*-----------------------------------------------------------------
	 * 実行系メソッド
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
	
		StreamDataObject[] st = getInputConnector().getStreamArray();
		// Two or more streams raise message code 1. Exactly one stream means index 0 below is that
		// stream.
		if (st.length > 1) {
			throw new ComponentException(getMessage(TOO_MANY_STREAM));
		}
		
		// Send the input stream directly to the output connector.
		getOutputConnector().setStream(st[0]);
		return true;
	}

}
