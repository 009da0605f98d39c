/*
 * An end component for subflows that can accept several incoming links by adding extra input
 * connectors to its entrance. The connector count is read from the ResponseCount and EndCount
 * properties while the component definition is compiled. preClone rebuilds the same count on a
 * copy, because input connectors are not cloned. Messages are looked up in the EndResponse
 * resource first.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentEntrance;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Element;

//####################################################################################
/**
 * サブフローのエンドコンポーネント.<br>
	複数の入力コネクタを実装したエンドコンポーネント
 */
//####################################################################################
public class SubFlowEndComponent extends EndResponseComponent {
	public static final String PROP_RESPONSE_COUNT	= "ResponseCount";	//レスポンス数のプロパティ
	public static final String PROP_END_COUNT	= "EndCount";		//エンドの数のプロパティ

	private class MyCompiler extends ComponentCompiler {
		public void preCompile(Element elComponent) {
			super.preCompile(elComponent);
			
			//EndCountとResponseCountを元にする
			int rCnt = getPropertyInt(getPropertyElement(elComponent, PROP_RESPONSE_COUNT), 1);
			int nCnt = getPropertyInt(getPropertyElement(elComponent, PROP_END_COUNT), 0);

			//拡張コネクタを追加
			if (rCnt + nCnt > 1) {
				SubFlowEndComponent.this.addSubConnector(rCnt + nCnt - 1);
			}
		}

		/**
		 * Returns def when the element is absent, has no text, or its text is not an integer.
		 */
		private int getPropertyInt(Element el, int def) {
			if (el == null) {
				return def;
			}

			//テキストデータを取り出す
			String n = DOMUtil.getChildText(el);
			if (n == null) {
				return def;
			}

			try {
				return Integer.parseInt(n);
			} catch (NumberFormatException e) {
				//エラーは無視
				return def;
			}
		}

		public MyCompiler() {
			super(SubFlowEndComponent.this);
		}
	}

	private void addSubConnector(int cnt) {
		ComponentEntrance entrance = getComponentEntrance();
		for (int i=0; i<cnt; i++) {
			// Names start at 2 because the built-in connector counts as the first.
			String name = Integer.toString(i + 2);
			entrance.addSubConnector(name, new InputConnector(1023, true));
		}
	}

	/**
	 * [コンポーネント名の取得]<br>
	 * SubFlowEnd を返す。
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
	public SubFlowEndComponent() {
		//プロパティの設定
		registerProperty(_responseCountProp);
		registerProperty(_endCountProp);
	}

	/**
	 * メッセージを取得する.
 * EndResponseのメッセージリソースを検索し、無い場合は親クラスのメッセージを返す。
	 * @param		key	メッセージキー
	 * @return		メッセージ
	 */
	public String getMessage(final String key) {
		String ret = getMessageResource("EndResponse", key);
		if (ret != null) {
			return ret;
		}
		return super.getMessage(key);
	}

	/**
	 * コンポーネントをクローンするときに、Connectorなどをコピーするために呼び出される内部メソッド。
	 * @param		c		複製元のコンポーネント
	 */
	protected void preClone(final Component c) {
		// The origin's connector count includes the main connector, so one fewer is added here.
		ComponentEntrance origin = c.getComponentEntrance();

		//入力ポートのクローンメソッドはサポートしないので、独自に作成する
		addSubConnector(origin.getConnectorCount() - 1);
	}

	/**
	 * コンパイラの取得.
	 * オーバーライドされ、コンパイラを取得する。
	 * @return		コンパイラ
	 */
	protected ComponentCompiler getCompiler() {
		return new MyCompiler();
	}
		
	//========================================================================
	public static final String COMPONENT_NAME	= "SubFlowEnd";		//コンポーネント名

	private IntegerProperty _responseCountProp = new IntegerProperty(PROP_RESPONSE_COUNT, false, false, 1L);
	private IntegerProperty _endCountProp = new IntegerProperty(PROP_END_COUNT, false, false, 0L);
}
