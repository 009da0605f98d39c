/*
 * Mapper component that adds named mapper variables and a choice of 0- or 1-based record numbering
 * to the base mapper. At each execute every variable is reset to its Default attribute, the base
 * mapping runs, and variables flagged as stream variables are put on the output stream. The same
 * copy follows each executeLoop. Output items of type 103, the type the compiler assigns to MV
 * names, are gathered in _mvList when the output list is set. That list is placed ahead of the
 * inherited second mappings, rebuilt on clone and dropped on term.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExtendedCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * マッピングコンポーネント(Mapper2)です.<br>
 * 
 * <b>プロパティ</b>
 * <table border="1" cellspacing="0" cellpadding="5" width="100(%)">
 * <tr bgcolor="lightgrey"><td>名前</td><td>説明</td></tr>
 * <tr bgcolor="lightyellow"    ><td>Variables</td><td>マッピング変数を管理します</td></tr>
 * <tr bgcolor="lightyellow"    ><td>RecordNoZeroBase</td><td>true→0開始,false→1開始</td></tr>
 * </table><br>
 * 
 * <b>マッピング変数の属性</b><br>
 * <table border="1" cellspacing="0" cellpadding="5" width="100(%)">
 * <tr bgcolor="lightgrey"><td>名前</td><td>説明</td><td>種類</td></tr>
 * <tr bgcolor="lightyellow"    ><td>Default</td><td>変数デフォルト値</td><td></td></tr>
 * <tr bgcolor="lightyellow"    ><td>streamVariables</td><td>ストリーム変数にするか</td><td>true/false</td></tr>
 * </table><br>
 */
public class MapperComponent2 extends MapperComponent {
	
	//////////////////////////////////////////////////////////////////////////////
	//
	//                         インスタンス変数
	//
	//////////////////////////////////////////////////////////////////////////////

	/** コンポーネント名 */
	public static final String COMPONENT_NAME = "Mapper2";
	
	/**
	 * Each entry is a variable with attributes; "Default" gives its start value and
	 * "streamVariables" marks it for copying to the output stream.
	 */
	private MapperVariablesProperty _varProp = new MapperVariablesProperty("Variables");
	/**
	 * When true, resetIndex starts record numbers at 0, otherwise at 1.
	 */
	private BooleanProperty _recNoZeroBase = new BooleanProperty("RecordNoZeroBase", false, false, false);

	/**
	 * Stays null when the output list holds no type 103 item.
	 */
	private List<MappingItem> _mvList = null; // マッピング変数への出力アイテムです.

	//////////////////////////////////////////////////////////////////////////////
	//
	//                        Mapperコンポーネントメソッド
	//
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * <code>MapperComponent2</code>を構築します.<br>
	 * 
	 */
	public MapperComponent2() {
		super();

		registerProperty(_varProp);
		registerProperty(_recNoZeroBase);
	}
	
	/**
	 * コンポーネント名を返します.<br>
	 * 
	 * @return コンポーネント名
	 */
	public String getComponentName() { return COMPONENT_NAME; }

	/**
	 * コンポーネントの終了処理を行います.<br>
	 * 
	 * @param ctx 実行コンテキスト
	 */
	public void term(ExecuteContext ctx) {
		_mvList = null; // クリアします.
		super.term(ctx);
	}
	/**
	 * マッピングを実行します.<br>
	 * 
	 * @param ctx 実行コンテキスト
	 * @return 実行結果
	 */
	public boolean execute(ExecuteContext ctx) throws FlowException {
		// Defaults are restored before each run, so values left by a previous run do not carry
		// over.
		initMapperVariables(); // 変数の初期化を行います.
		boolean ret = super.execute(ctx);
		// Runs after the base execute so the stream receives the values the mapping left in the
		// variables.
		copyVariables(); // ストリーム変数の受渡しを行う
		return ret;
	}

	/**
	 * マッピングループを実行します.<br>
	 * 
	 * @param ctx 実行コンテキスト
	 * @return 実行結果
	 */
	public int executeLoop(ExecuteContext ctx) throws FlowException {
		int ret = super.executeLoop(ctx);

		copyVariables(); // ストリーム変数の受渡しを行う

		return ret;
	}

	/**
	 * マッピング変数のデフォルト値の初期化を行います.<br>
	 */
	private void initMapperVariables() {
		// A default that cannot be converted to the variable's type is skipped and the variable
		// keeps its current value.
		Iterator<String> it = _varProp.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next();
			Value v = _varProp.getValue(name);
			try {
				v.setValue(v.getType(), _varProp.getDefault(name));
			} catch (ValueConvertException e) {
				// 変換できないデフォルト値は無視します.
			}
		}
	}
	/**
	 * ストリーム変数の受渡しを行います.<br>
	 * 出力ストリームデータにストリーム変数をセットします.<br>
	 * 
	 */
	private void copyVariables() {
		// Only variables whose streamVariables attribute parses as true are put on the output
		// connector's stream, each wrapped in a new Value.
		StreamDataObject stream = getOutputConnector().getStream();
		Iterator<String> it = _varProp.keySet().iterator();
		while (it.hasNext()) {
			String name = it.next();
			// ストリーム変数か？
			if (_varProp.isStreamVariables(name)) {
				stream.putStreamVariable(name, new Value(_varProp.getValue(name)));
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	//
	//                         Mapperコンポーネント用メソッド
	//
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * コンパイラを返します. 継承で置き換わります.<br>
	 * 
	 * @return コンパイラ
	 */
	protected ComponentCompiler getCompiler() {
		// Supplies the compiler that handles MV and the other version-2 item names.
		return new MapperCompiler2(this); // コンパイラを明示的に指定する.
	}
	/**
	 * レコード番号を0から数える場合trueを返します.<br>
	 * 
	 * @return 0から数える場合はtrue,1から数える場合はfalse
	 */
	boolean isRecordNoZeroBase() {
		return _recNoZeroBase.booleanValue();
	}

	protected void resetIndex() {
		// The start value depends on the property at call time, so changing RecordNoZeroBase
		// changes the next reset.
		if (_recNoZeroBase.booleanValue()) {
			_recordIndex = 0;
		} else {
			_recordIndex = 1;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	//
	//                         マッピング用メソッド
	//
	//////////////////////////////////////////////////////////////////////////////

	/**
	 * マッピング変数のコレクションを取得します.<br>
	 * 
	 * @return マッピング変数のコレクション
	 */
	public VariableList getMapperVariables() {
		return _varProp.getVariables();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//                                       第2マッピング関連です.
	//
	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * マッピング変数への出力を先頭に加えた第2マッピングのリストを返します.<br>
	 * 
	 * @return 第2マッピングのリストです.
	 */
	protected List<? extends MappingItem> getSecondMappingList() {
		// With two mapper-variable outputs and three inherited entries the result has five, the
		// two mapper-variable items first.
		List<? extends MappingItem> list = super.getSecondMappingList();

		// マッピング変数への出力が無ければそのまま返す
		if (_mvList == null || _mvList.size() == 0) return list;

		ArrayList<MappingItem> ret = new ArrayList<MappingItem>(list.size() + _mvList.size());
		ret.addAll(_mvList);
		ret.addAll(list);
		return ret;
	}
	/**
	 * オブジェクトをクローンします.<br>
	 * マッピング変数への出力リストは複製先の出力リストから作り直します.<br>
	 */
	public Object clone() {
		MapperComponent2 ret = (MapperComponent2)super.clone();

		// The clone's list is filled from ret._outputList, not from this instance's _mvList, so it
		// holds the items found in the clone's own output list.
		if (_mvList != null) {
			ret._mvList = new ArrayList<MappingItem>(_mvList.size());
			for (int i = 0; i < ret._outputList.size(); i++) {
				MappingItem item = ret._outputList.get(i);
				if (item.getType() == 103) ret._mvList.add(item);
			}
		}
		return ret;
	}

	/**
	 * マッピングアイテムのリストを設定します.<br>
	 * 
	 * @param map 出力マッピングアイテムのマップ
	 */
	void setOutputList(Map<Object, MappingItem> map) {
		super.setOutputList(map);
		// Scans the list that super.setOutputList built and appends each type 103 item, creating
		// _mvList on the first one.
		for (int i = 0; i < _outputList.size(); i++) {
			MappingItem item = _outputList.get(i);
			if (item.getType() == 103) {
				if (_mvList == null) _mvList = new ArrayList<MappingItem>();
				_mvList.add(item);
			}
		}
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//                                       プロパティ
	//
	////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static class MapperVariablesProperty extends ExtendedCategoryProperty {

		private static final String _A_STREAM_VARIABLES = "streamVariables";

		public MapperVariablesProperty(String name) {
			super(name);
			setUseMacro(false); // マクロ不使用
		}
		/**
		 * Returns false for an unknown variable, a missing attribute, or any text that
		 * Boolean.valueOf does not read as "true" in any case.
		 */
		public boolean isStreamVariables(String name) {
			Map<String, String> map = this.getAttributeMap(name);
			if (map == null) return false;	// 存在しない属性の場合もfalseです.

			String s = map.get(_A_STREAM_VARIABLES);
			if (s == null) return false;

			return Boolean.valueOf(s);
		}
		/**
		 * Returns null when the variable or its Default attribute is absent.
		 */
		public String getDefault(String name) {
			Map<String, String> map = this.getAttributeMap(name);
			if (map == null) return null;

			return map.get("Default");
		}
	}
}
