/*
 * A subflow component whose inputs and outputs come from the Param category property instead of
 * per-name extended properties, and which passes no caller flow variables as arguments. Before the
 * run, each Param value is assigned to the matching subflow variable. After the run, each subflow
 * variable is copied back into Param and also written as a stream variable on the stream that will
 * leave the component. With PassStream on, the input stream both receives those variables and is
 * sent on after the base result handling.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataNULL;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import java.util.Iterator;

//####################################################################################
/**
 * サブフローコンポーネント2.<br>
	指定するサブフローを実行する。SubFlowComponentのV2用機能拡張
 *
 */
//####################################################################################
public class SubFlowComponent2 extends SubFlowComponent {
	public static final String COMPONENT_NAME = "SubFlow2";

	/**
	 * [コンポーネント名の取得]<br>
	 * SubFlow2 を返す。
	 * @return		コンポーネント名
	 */
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * コンポーネントに必要なライセンスを取得する.
	 * 標準版以上が必要なので "plan-standard" を返す.
	 * @return ライセンス文字列
	 */
	public String getLicenseStr() {
		return "plan-standard";
	}
	//=============================================================================
	/**
	 * [コンストラクタ]<br>
	 */
	public SubFlowComponent2() {
		registerProperty(_paramProp);
		registerProperty(_passthroughProp);
	}

	/**
	 * 実行前にフロー変数を設定するメソッド.<br>
	 * パラメータ定義のプロパティを元にフロー変数へデータをセットする。
	 * @param		context	親の実行コンテキスト
	 * @param		flowVariables	フロー変数
	 * @exception	FlowException	フロー例外
	 */
	protected void mapInputParams(ExecuteContext context, VariableList flowVariables) throws FlowException {
		// Same rules as the base mapping: a parameter without a matching subflow variable is
		// warned about and skipped, and a failed conversion stops the component.
		for (Iterator<String> it=_paramProp.keySet().iterator(); it.hasNext(); ) {
			String name = it.next();

			//フローのフロー変数にある場合のみ代入する
			Value ov = flowVariables.getValue(name);
			if (ov == null) {
				context.warn(getMessage(FLOW_VARIABLES_NOT_FOUND, name));
				continue;
			}

			Value iv = _paramProp.getValue(name);
			try {
				ov.assign(iv);
			} catch (ValueConvertException e) {
				throw new ComponentException(getMessage(INVALID_FLOW_VARIABLES, name, iv));
			}
		}
	}

	/**
	 * 実行結果を処理
	 */
	protected boolean processExecuteResult(ExecuteResult er) throws FlowException {
		boolean ret = super.processExecuteResult(er);
		// This applies only when the base handling returns normally; every throwing case bypasses
		// it.
		if (_passthroughProp.booleanValue()) {
			getOutputConnector().setStream(getInputStream());
		}
		return ret;
	}

	/**
	 * 実行後のフロー変数をパラメータ定義のプロパティへ取得し、出力するストリームのストリーム変数にも書き込む.<br>
	 * @param		context	親の実行コンテキスト
	 * @param		flowVariables	フロー変数
	 * @param		result	実行結果
	 * @exception	FlowException	フロー例外
	 */
	protected void mapOutputParams(ExecuteContext context, VariableList flowVariables, ExecuteResult result) throws FlowException {
		StreamDataObject os = null;
		// This runs before processExecuteResult, so the stream chosen here is the same object
		// later put on the output connector, carrying the variables.
		if (_passthroughProp.booleanValue()) {
			//PASSTHROUGH有り:最初のストリーム
			os = getInputStream();
		} else {
			//正常終了の場合のみ、ストリーム変数をセットする
			if (result.status() == 0) {
				os = result.getStream();
				if (os == StreamDataNULL.INSTANCE) {
					os = getInputStream();
				}
			}
		}

		for (Iterator<String> it=_paramProp.keySet().iterator(); it.hasNext(); ) {
			String name = it.next();
			Value iv = flowVariables.getValue(name);
			// Variables absent from the subflow leave both the parameter and the stream untouched,
			// unlike the base class, which nulls them.
			if (iv != null) {
				Value ov = _paramProp.getValue(name);
				try {
					ov.assign(iv);
				} catch (ValueConvertException e) {
					throw new ComponentException(getMessage(INVALID_FLOW_VARIABLES, name, iv));
				}
			
				//出力ストリームのストリーム変数に書き込む
				if (os != null) {
					// The stream variable gets a new Value built from the subflow value, not the
					// parameter object.
					os.putStreamVariable(name, new Value(iv));
				}
			}
		}
	}

	/**
	 * サブフローの引数指定.<br>
	 * V2ではサブフローに引数を渡さない
	 */
	protected Mapable getSubFlowArguments(ExecuteContext context) {
		return null;
	}

	/**
	 * フロー変数のチェック。
	 * フロー変数の型が異なった場合は、変更します。
	 */
	public void checkVariables(VariableList vl) {
		super.checkVariables(vl);

		VariableList paramList = _paramProp.getVariables();
		int n = paramList.size();
		for (int i=0; i<n; i++) {
			String paramName = paramList.getName(i);
			Value paramValue = paramList.getValue(i);
			Value v = vl.getValue(paramName);
			if (v != null) {
				//変数名が一致する場合のみチェック
				Value.Type vt = v.getType();
				// Conversion goes through the string form; for example, a string parameter "5"
				// matched against an integer subflow variable becomes integer 5. A failed
				// conversion is ignored, and the parameter keeps its old type and value.
				if (vt != paramValue.getType()) {
					//変換する
					String s = paramValue.strValue();
					try {
						paramValue.setValue(vt, s);
					} catch (ValueConvertException e) {
						//無視
					}
				}
			}
		}
	}

	//===========================================================================
	private SimpleCategoryProperty _paramProp = new SimpleCategoryProperty("Param");
	private BooleanProperty _passthroughProp = new BooleanProperty("PassStream", true, false, false);
}
