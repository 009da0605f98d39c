package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

/**
 * Break コンポーネント。
 * <PRE>
 * [名称] : Break
 * [Executeクラス] : BreakComponent
 *  [コンストラクタ] public BreakComponent()
 * </PRE>
 * 
 * <BR>[入力データ] 
 * <BR> はい : 単一ストリームのデータ<br>
 * [出力データ]
 * <BR> はい : ０つまたは単一のストリームのデータ・・・プロパティにより決定 <br>
 * [サポートするプロパティ]
 * <BR> ExceptionReturn, ExceptionReturnState, OutputStream, NextFlow <br>
 * [サポートするSystem変数]
 * <BR> なし <br>
 * 
 */
public class BreakComponent extends EndComponent {

    /** Break Component 名称 */
    public static final String COMPONENT_NAME = "Break";
    public String getComponentName() {
		return COMPONENT_NAME;
	}
	public String getLicenseStr() {
		return "plan-coreplus";
	}
    
    /** "OutputStream"プロパティにおけるデフォルト値 */
    private static final int IDX_OUTPUT_THIS = 0;
	
    /*-----------------------------------------------------------------
	 * プロパティ
	 */
	/** "ExceptionReturn"プロパティ */
	private ExceptionReturnProperty _exReturn
    	= new ExceptionReturnProperty("ExceptionReturn");
	
    /** 例外から戻る情報State */
    private StringProperty _exState
		= new StringProperty("ExceptionReturnState", false, false, "default");
	
    /** "OutputStream" プロパティ */
    private EnumProperty _outputProp
    	= new EnumProperty("OutputStream", true, false, "ThisComponent");

	/** "NextFlow" プロパティ */
	private SubFlowProperty _nextFlow = new SubFlowProperty("NextFlow", false, true);
	
    /*-----------------------------------------------------------------
	 * コンストラクタ
	 */
	/**
	 * コンストラクタ。
	 */
	public BreakComponent() {

		getInputConnector().setAcceptLinkCount(1); // 一つのコンポーネントからのみ
		getInputConnector().setAcceptType(1023);// 全ての構造

	    // "OutputStream" property
	    _outputProp.addEnumeration("ThisComponent");
	    _outputProp.addEnumeration("EndResponse");

	    registerProperty(_exReturn);
		registerProperty(_exState);	    
	    registerProperty(_outputProp);

		// Next-Flow機能
		registerProperty(_nextFlow);
	}
	/*-----------------------------------------------------------------
	 * 実行系メソッド
	 */
	public void init(ExecuteContext context) throws FlowException {
		// このメソッドによる初期化の処理は無い
	}

	/**
	 * Same as Abort: the single input stream becomes the final output, and a loop result set is
	 * converted by setFinalStream.
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		// 入力データを最終出力として保持する。
		StreamDataObject in = getInputConnector().getStream();
		// メンバーフィールドにセットするだけの単純な処理
		setFinalStream(in);
		return true;
	}
	
	/**
	 * 最終出力ストリームを設定します。
	 * @param out 他のコンポーネントで出力されたストリーム
	 */
	public void setOtherFinalStream(StreamDataObject out) {
		// This lets other components supply the final stream without handling FlowException. Any
		// such exception is dropped.
		try {
			super.setFinalStream(out);
		} catch (FlowException e) {
		}
	}
	
	/**
	 * BreakComponentが最終出力を行うかどうかを返します。
	 * @return BreakComponentが最終出力を行う場合true
	 */
	public boolean isOutputByThis() {
		try {
			// If the property cannot be read, the stack trace is printed and this component is
			// treated as the output source.
			return _outputProp.getIndex() == IDX_OUTPUT_THIS;
		} catch (PropertyException e) {
			e.printStackTrace();
			return true;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see EndComponent#isBreak()
	 */
	public boolean isBreak() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see EndComponent#isExceptionReturn()
	 */
	public boolean isExceptionReturn() {
		// Both exception-return answers come from the ExceptionReturn property rather than End's
		// fixed values.
		return _exReturn.isExceptionReturn();
	}

	/*
	 * (non-Javadoc)
	 * @see EndComponent#isEndOfRequest()
	 */
	public boolean isEndOfRequest() {
		return _exReturn.isEndOfRequest();
	}

	/*
	 * (non-Javadoc)
	 * @see EndComponent#getExceptionReturnState()
	 */
	public String getExceptionReturnState() {
		return _exState.strValue();
	}

	/*
	 * (non-Javadoc)
	 * @see EndComponent#getNextFlowProperty()
	 */
	public SubFlowProperty getNextFlowProperty() {
		return _nextFlow;
	}
	
	// デフォルトのレスポンスコードは 200 にする
    protected int getDefaultResponseCode() {
    	// This replaces End's 204, so a Break without a ReturnValue answers 200.
    	return 200;
    }
}
