/*
 * Holds one mapped item's main value, optional sub-values keyed by expanded name, error text,
 * component and connector names, and the items that fed it. Chained through addInput, these items
 * form a tree. OutputItem walks that tree to list every item in it, and it uses the owning
 * MappingResultRecord, set through setRecord, to find the same output in later layers.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.value.Value;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mapping結果を保つクラスです．
 * <p>
 * MappingResultItemにはMapping結果の値情報以外に，
 * そのMapping結果がどのMapping結果から影響を受けているかという情報が保持されています．<br>
 * MappingItemでSubItemが展開されている場合，
 *  MappingResultItemにはSubItemの値が格納されています．
 * </p>
 * <p>
 * MappingResultのツリー構造<br>
 * MappingResultはMappingResultItemをルートに持つツリー構造になります．
 * MappingResultItemには，その項目に影響のあるすべての項目の値が格納されます．
 * </p>
 * <p>
 * Mappingが発生しない場合，SubItemはnullになることがあります．
 */
public class MappingResultItem implements Serializable{
	
	static final long serialVersionUID = 4764158295208151441L;

	/**
	 * Back-reference to the owning record, set through setRecord. OutputItem.getOutputItem needs
	 * it to reach the layers.
	 */
	private MappingResultRecord record = null;

	private String componentName = null;
	private String connectorName = null;
	private String name;

	// 種別
	private int type;

	// 内容
	private String stackTrace = null;

	/**
	 * Protected so that OutputItem can read the main value and sub-values directly when it builds
	 * strings.
	 */
	protected Value value;

	// SubValue
	// key:項目種別名、val:値
	protected Map<String,Value> _subItemMap = null;

	/**
	 * Never null. getInputs returns this live list, so items added through it become part of the
	 * tree.
	 */
	private List<MappingResultItem> inputs = new ArrayList<MappingResultItem>();

	/**
	 * コンストラクタ
	 * @param name 項目名
	 * @param value 項目の値
	 */
	public MappingResultItem(String name, Value value) {
		// Plain items default to mapping type 0, while the two-argument OutputItem constructor
		// uses 1.
		this(name,0,value);
	}

	/**
	 * コンストラクタ
	 * @param name 項目名
	 * @param type 項目の種別
	 * @param value 項目の値
	 */
	public MappingResultItem(String name, int type, Value value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	/** 項目名を返します．*/
	public String getName() {
		return name;
	}

	/** 入力項目を返します．*/
	public List<MappingResultItem> getInputs() {
		return inputs;
	}
	
	/**
	 * 入力項目を追加します．
	 */
	public void addInput(MappingResultItem i) {
		inputs.add(i);
	}

	/**
	 * インデックス指定で入力項目を返します．
	 */
	public MappingResultItem getInput(int i) {
		return inputs.get(i);
	}

	/**
	 * 入力項目の数を返します．
	 */
	public int countInputs() {
		return inputs.size();
	}

	/** 項目の種別を返します．*/
	public int getMappingType() {
		return type;
	}

	/** 項目の種別を設定します．*/
	public void setMappingType(int n) {
		this.type = n;
	}

	/** 値の型を返します．*/
	public Value.Type getType() {
		return value.getType();
	}

	/** 項目の値を返します．*/
	public Value getValue() {
		return value;
	}

	/** 項目の値を設定します．*/
	public void setValue(Value v) {
		this.value = v;
	}

	/** SubValueの項目の値数を返します．*/
	public int countValues() {
		// Counts the main value plus each sub-value, so an item with two sub-values gives 3.
		return (_subItemMap == null) ? 1 : (_subItemMap.size()+1);
	}

	/** SubValueの項目の値の一覧を返します．*/
	public List<Value> getValues() {
		// The main value always comes first, then the sub-values in the order their names were
		// first added.
		List<Value> list = new ArrayList<Value>();
		list.add(value);
		if(_subItemMap != null) {
			Iterator<Value> itr = _subItemMap.values().iterator();
			while(itr.hasNext())
				list.add(itr.next());
		}

		return list;
	}

	/**
	 * SubValueを作成します．
	 * 引き継ぎ項目の展開項目名をキーとして作成します．
	 */
	public void addSubValue(String nm, Value val) {
		// The map is created on the first sub-value. Adding an existing name replaces its value
		// but keeps its original position.
		if(_subItemMap == null)
			_subItemMap = new LinkedHashMap<String,Value>();
		_subItemMap.put(nm,val);
	}

	/**
	 * SubValueの項目名の一覧を返します．
	 * 項目名は引き継ぎ項目の展開項目名をキーにします．
	 */
	public Iterator<String> getSubValueNames() {
		// Call this only after addSubValue has run at least once, because the map does not exist
		// before that.
		return _subItemMap.keySet().iterator();
	}

	/**
	 * SubValueの値を取得します．
	 * 引き継ぎ項目の展開項目名をキーにします．
	 */
	public Value getSubValue(String k) {
		return _subItemMap.get(k);
	}

  public boolean equals(Object o){
    if(o == this){return true;}
    if(o instanceof MappingResultItem) {
      MappingResultItem mri = (MappingResultItem)o;
      // Equality depends only on mapping type and name. Value, sub-values, inputs and error are
      // ignored.
      return mri.getMappingType() == type && mri.name.equals(name);
    }    
    return false;
  }

	/**
	 * MappingItemの情報を格納しているMappingResultRecordを設定します．
	 */
	protected void setRecord(MappingResultRecord rec) {
		record = rec;
	}

	/**
	 * MappingItemの情報を格納しているMappingResultRecordを返します．
	 */
	public MappingResultRecord getRecord() {
		return record;
	}

	/**
	 * エラーが存在するかどうかを返します．
	 */
	public boolean isError() {
		// Any non-null error text counts as an error, including a message given through
		// setError(String).
		return (stackTrace != null);
	}

	/** エラー情報を設定します．*/
	public void setError(Throwable ex) {
		// A null Throwable leaves any earlier error in place, whereas setError(String) with null
		// clears it.
		if(ex == null) {return;}
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		this.stackTrace = sw.toString();
	}
	/** エラー情報に文字列を設定します．*/
	public void setError(String msg) {	
		this.stackTrace = msg;
	}
	/** エラー情報を返します．*/
	public String getError() {
		return stackTrace;
	}

	/** 出力もしくは入力で使用したコンポーネント名を設定します．*/
	public void setComponentName(String nm) {
		componentName = nm;
	}

	/** 出力もしくは入力で使用したコンポーネント名を返します．*/

	public String getComponentName() {
		return componentName;
	}

	/** 出力もしくは入力で使用したコネクタ名を設定します．*/
	public void setConnectorName(String nm) {
		connectorName = nm;
	}

	/** 出力もしくは入力で使用したコネクタ名を返します．*/
	public String getConnectorName() {
		return connectorName;
	}

	public String toString() {
		// Builds name[value] and then the sub-value map's own text, for example A[1] followed by
		// the map in braces.
		StringBuilder buf = new StringBuilder(name);
		buf.append('[').append(value).append(']');
		if(_subItemMap != null)
			buf.append(_subItemMap);

		return buf.toString();
	}

// ====================================
// OutputItem Class Definition
// ====================================

	/**
	 * 出力項目用のインナークラスです．
	 * <p>
	 * 出力項目は他の項目は異なり，ツリーに存在する項目をすべて列挙します．
	 * </p>
	 */	
	public static class OutputItem extends MappingResultItem{
		static final long serialVersionUID = 7993590867837671450L;
		private List<MappingResultItem> allResults = null;
		private OutputItem output = null;

		/**
		 * コンストラクタ
		 * @param name 項目名
		 * @param value 項目の値
		 */
		public OutputItem(String name, Value value) {
			super(name, 1, value);
		}

		/**
		 * コンストラクタ
		 * @param name 項目名
		 * @param type 項目の種別
		 * @param value 項目の値
		 */
		public OutputItem(String name, int type, Value value) {
			super(name, type, value);
		}

		/**
		 * ツリー情報内のすべての項目を返します．
		 */
		public List<MappingResultItem> getAllResults() {
			// The list is built once and cached, so inputs added after the first call are not
			// reflected.
			if (allResults != null) {
				return allResults;
			}
			
			allResults = new ArrayList<MappingResultItem>();
			appendResult(allResults,this);
			
			return allResults;
		}

		// 再帰的にResultを追加する
		private void appendResult(List<MappingResultItem> items,MappingResultItem target) {
			// All direct inputs are added before any of them is expanded, and the root itself is
			// left out. If the root has inputs B and C and B has input D, the result is [B, C, D].
			// An item reachable along two paths appears twice.
			for (MappingResultItem i : target.getInputs()) {
				items.add(i);
			}
			for (MappingResultItem i : target.getInputs()) {
				appendResult(items,i);
			}
		}

		/**
		 * 項目にあるすべての値を返します．
		 */
		public String getValuesString() {

			// A null main value gives an empty string, even when sub-values exist.
			if (value == null) {
				return "";
			}

			StringBuilder buf = new StringBuilder();
			buf.append(value.strValue());
			if (_subItemMap != null) {
				Iterator<String> itr = getSubValueNames();
				String nm;
				while(itr.hasNext()){
					nm = itr.next();
					// With main value 10 and sub-values x=2 and y=3, the result is "10,x[2],y[3]".
					buf.append(',').append(nm).append('[').append(getSubValue(nm)).append(']');
				}
			}
			return buf.toString();
		}

		void setOutputItem(OutputItem o) {
			output = o;
		}

		/**
		 * ツリーデータ内のすべての出力結果を取得し，項目名をキーに同じ項目が存在する場合，
		 * 最後のレイヤーの値を使用します．<br>
		 * 例) A項目の結果が1->2->3の場合，3を返します．
		 */
		public OutputItem getOutputItem() {

			if (output != null) {
				return output;
			}

			// Requires a record to be set. Layers are scanned from first to last, the last
			// non-null match is kept, and this item is returned when no layer has a match.
			MappingResultRecord rec = getRecord().getDefaultLayerRecord();
			int len = rec.countLayer();
			output = this;
			if(len == 0) {
				return output;
			}
			OutputItem o;
			for(int ii=0; ii<len; ii++) {
				o = rec.getLayerRecord(ii).getOutput(this);
				if(o != null) {
					output = o;
				}
			}

			return output;

		}

	}
}
