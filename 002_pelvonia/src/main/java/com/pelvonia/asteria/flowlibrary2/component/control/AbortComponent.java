/*
 * Abort ends the flow as both a break and an exception. It keeps its single input stream as the
 * final output, like End. During init it turns the RollbackTransaction flag into a value for the
 * inherited CommitTransaction property. Its fallback HTTP response code is 500 rather than End's
 * 204, and it reuses End's ReturnValue parsing.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

/*******************************************************************************
 * Abortコンポーネント。
 * 強制的にフローを中断します。
 * トランザクションをロールバックまたは、プロパティによるその他コミット処理
 * を行います。
 * 入力データ : 全て
 * 出力データ : なし
 *
 */
public class AbortComponent extends EndComponent {

    /** Abort Component 名称 */
    public static final String COMPONENT_NAME = "Abort";

    public String getComponentName() {
		return COMPONENT_NAME;
	}
    public String getLicenseStr() {
		return "plan-standard";
	}

    /*-----------------------------------------------------------------
	 * プロパティ
	 */
	/** "RollbackTransaction"プロパティ */
	private BooleanProperty _rollbackTransaction
		= new BooleanProperty("RollbackTransaction", true, false, true);
	
	/*-----------------------------------------------------------------
	 * コンストラクタ
	 */
	/**
	 * コンストラクタ。
	 */
	public AbortComponent() {
		// Exactly one incoming link is accepted, with the same type value 1023 used by the other
		// control components; containers are neither accepted nor expanded.
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptContainer(false);
		getInputConnector().setExpandContainer(false);
		
		registerProperty(_rollbackTransaction);
	}
	
	/*-----------------------------------------------------------------
	 * 実行系メソッド
	 */
	public void init(ExecuteContext context) throws FlowException {
		// TransactionProperty に値を設定する
		String value;
		// Whatever was configured in CommitTransaction is overwritten here. True gives Rollback
		// and false gives DoNothing, so an Abort never asks for a commit.
		if (_rollbackTransaction.booleanValue()) {
			value = "Rollback";
		} else {
			value = "DoNothing";
		}
		_commitTransaction.setString(value);
		return;
	}

	public boolean execute(ExecuteContext context)
			throws FlowException {
		// 入力データを最終出力として保持する。
		StreamDataObject in = getInputConnector().getStream();
		// メンバーフィールドにセットするだけの単純な処理
		setFinalStream(in);
		return true;
	}
	
	/**
	 * Both isBreak and isException return true, where End returns false for each.
	 */
	public boolean isBreak() {
		return true;
	}
	
	public boolean isException() {
		return true;
	}

	// デフォルトのレスポンスコードは 500 にする
    protected int getDefaultResponseCode() {
    	// This is used when ReturnValue is null or empty; in that case getHTTPStatusCode returns
    	// 500.
    	return 500;
    }
}
