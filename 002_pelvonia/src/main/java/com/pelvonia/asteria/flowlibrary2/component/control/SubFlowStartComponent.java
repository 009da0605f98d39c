/*
 * A start component for subflows that can hand out more than one stream by adding extra output
 * connectors to its default exit. While compiling, it counts the rows of the StreamName property
 * and adds one sub connector per row beyond the first. preClone repeats this for copies, since
 * output connectors are not cloned. The constructor forces flow-variable synchronization of
 * arguments on.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

//####################################################################################
/**
 * サブフロー用の開始コンポーネント.<br>
	このコンポーネントはサブフローの開始点である。
 * ライセンスは標準版以上必要。
 */
//####################################################################################
public class SubFlowStartComponent extends StartComponent {
	public static final String COMPONENT_NAME	= "SubFlowStart";	//コンポーネント名
	public static final String PROP_STREAM_NAME	= "StreamName";		//ストリームの名前

	/**
	 * [コンポーネント名の取得]<br>
	 * SubFlowStart を返す。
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
	public SubFlowStartComponent() {
		//プロパティの設定
		registerProperty(_streamNameProp);

		//いつでもフロー変数を同期
		BooleanProperty prop = (BooleanProperty) getProperty("ArgumentSyncFlowVariables");
		// Forcing this here means every instance syncs flow variables from its arguments; the cast
		// relies on the parent having registered this property as a BooleanProperty.
		prop.setValue(true);	//強制的にON指定
	}

	/**
	 * メッセージを取得する.
 * Startのメッセージリソースを検索し、無い場合は親クラスのメッセージを返す。
	 * @param		key	メッセージキー
	 * @return		メッセージ
	 */
	public String getMessage(final String key) {
		String ret = getMessageResource("Start", key);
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
		ComponentExit origin = c.getComponentExit("default");
		ComponentExit exit = getComponentExit("default");

		//出力ポートのクローンメソッドはサポートしないので、独自に作成する
		int subCnt = origin.getConnectorCount() - 1;
		for (int i=0; i<subCnt; i++) {
			String name = Integer.toString(i + 2);
			exit.addSubConnector(name, new OutputConnector(1023, true));
		}
	}

	//========================================================================
	public void setSubStream(StreamDataObject stream, int idx) {
		// Index 0 refers to the connector named 2, the first extra one; an index with no such
		// connector throws IllegalStateException.
		String name = Integer.toString(idx + 2);
		ComponentExit exit = getComponentExit("default");
		OutputConnector con = exit.getSubConnector(name);
		if (con == null) {
			throw new IllegalStateException();
		}
	}

	private SimpleCategoryProperty _streamNameProp = new SimpleCategoryProperty("StreamName");

	/**
	 * コンパイラ.
 * <br>
 * StreamNameプロパティの行数に応じて拡張出力コネクタを追加する。
	 */
	private class MyCompiler extends ComponentCompiler {
		/**
		 * コンポーネント定義をコンパイルするための内部メソッド。
		 * <br>ここで、StreamNameプロパティの解析を行います。
		 * @param		elComponent		コンポーネント定義のエレメント
		 */
		public void preCompile(Element elComponent) {
			super.preCompile(elComponent);

			//外部プロパティリストを作成する
			for (Node node = elComponent.getFirstChild(); node != null; node=node.getNextSibling()) {
				// Only Property children named StreamName are examined; other properties are left
				// to the parent compiler.
				if (isFlowNode(node, "Property")) {
					//プロパティを解析する
					Element elProp = (Element) node;

					String name = elProp.getAttribute("name");
					if (PROP_STREAM_NAME.equals(name)) {
						processStreamName(elProp);
					}
				}
			}
		}
		
		private void processStreamName(Element el) {
			int cnt = 0;
			for (Node node=el.getFirstChild(); node!=null; node=node.getNextSibling()) {
				if (isFlowNode(node, "Row")) {
					cnt++;
				}
			}
			// Zero or one row needs no extra connector; for example, three rows add connectors
			// named 2 and 3.
			if (cnt <= 1) {
				return;
			}

			ComponentExit exit = SubFlowStartComponent.this.getComponentExit("default");
			for (int i=1; i<cnt; i++) {
				OutputConnector con = new OutputConnector(1023, true);
				exit.addSubConnector(Integer.toString(i + 1), con);
			}
		}

		public MyCompiler() {
			super(SubFlowStartComponent.this);
		}
	}

	/**
	 * コンパイラの取得.
	 * オーバーライドされ、コンパイラを取得する。
	 * @return		コンパイラ
	 */
	protected ComponentCompiler getCompiler() {
		return new MyCompiler();
	}
}
