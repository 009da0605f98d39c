/*
 * Holds one node of a tree of named, typed cells, as used for a common select area, where each
 * node carries a Value and a type code from the constants below and may hold child nodes. The
 * constants fall into groups (category nodes, tail value nodes, variable kinds, function library
 * parts, mapper objects, external variables), and isValueItem tells which codes count as value
 * items. Two nested subclasses fix the type code: ExvarItem for external variables with a file
 * path, and StreamCellItem for streams with a stream type and a connector name. Static helpers
 * give a default Value for a field or value type.
 */
package com.pelvonia.asteria.flowengine2.interfaces;

import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CellItem implements Serializable {
	public static final int TYPE_UNKNOWN = -1;
	//for category
	public static final int TYPE_ROOT = 1000;
	public static final int TYPE_COMPONENT = 1001;
	public static final int TYPE_ADDITINAL_PROPERTY = 1002;
	public static final int TYPE_STREAM = 1003;
	//for value ( tail node)
	public static final int TYPE_PROPERTY = 1010;
	public static final int TYPE_VARIABLE = 1011;
	public static final int TYPE_VALUE = 1012;
	//type for variable
	public static final int TYPE_FLOWVAR = 4;
	public static final int TYPE_MAPPERVAR = 103;
	public static final int TYPE_EXTERNALVAR = 104;
	public static final int TYPE_SYSTEMVAR = 7;
	//type for value property
	public static final int TYPE_FUNCLIB_INPUT = 201;
	public static final int TYPE_FUNCLIB_PROPERTY = 202;
	public static final int TYPE_FUNCLIB_OUTPUT = 203;
	public static final int TYPE_FUNCLIB_FUNCTION = 3000;
	public static final int TYPE_FUNCLIB_LINKCOUNT = 302;
	public static final int TYPE_FUNCLIB_STATUS = 301;
	//for mapper objects
	public static final int TYPE_RECORD_NO = 101;
	public static final int TYPE_RECORD_COUNT = 102;
	//for exvar
	public static final int TYPE_EXVAR_CONST = 1101;
	public static final int TYPE_EXVAR_REQUEST = 1102;
	public static final int TYPE_EXVAR_SESSION = 1103;
	public static final int TYPE_EXVAR_APPLICATION = 1104;
	
	/**
	 * Cell for an external variable; the type code is always TYPE_EXTERNALVAR (104), and the file
	 * path is kept alongside the value.
	 */
	static public class ExvarItem extends CellItem{
		private String filepath = null;

		public ExvarItem(String nm, Value v, String filePath) {
			super(nm,v,TYPE_EXTERNALVAR);
			this.filepath = filePath;
		}
		
		public String getFilePath(){
			return filepath;
		}
		static final long serialVersionUID = 2198712409547974473L;
	}
	
	/**
	 * Cell for a stream; it is built with a null value and type TYPE_STREAM, so it carries only a
	 * name, a stream type and an optional connector name.
	 */
	static public class StreamCellItem extends CellItem{
		private int streamType = 0;
		private String connectorName = null;

		/**
		 * Leaves connectorName null.
		 */
		public StreamCellItem(String name, int streamType){ this(name, streamType, null);}
		public StreamCellItem(String name, int streamType, String connectorName){
			super(name, null, CellItem.TYPE_STREAM);
			this.streamType = streamType;
			this.connectorName = connectorName;
		}
		
		public int getStreamType(){ return streamType;}
		public String getConnectorName(){ return connectorName;}
		static final long serialVersionUID = 9036911198336284512L;
	}
	
	//----- member ------------
	private String name;
	private Value value;
	private int type = TYPE_VALUE;
	/**
	 * Created on the first addChild, so a leaf node keeps it null and the accessors below treat
	 * null as zero children.
	 */
	private List<CellItem> children = null;
	
	//----- method ------------
	public CellItem(String name){
		// Unlike StreamCellItem, this constructor gives the cell a Value object holding a null
		// String rather than a null reference.
		this(name, new Value((String)null));
	}
	public CellItem(String name, Value value){
		this(name, value, TYPE_VALUE);
	}
	/**
	 * Every other constructor ends here, so the TYPE_VALUE default on the field is always
	 * overwritten.
	 */
	public CellItem(String name, Value value, int type){
		this.name = name;
		this.value = value;
		this.type = type;
	}
	
	public String getName(){ return name; }
	public int getType(){ return type; }
	public Value getValue(){ return value; }
	/**
	 * Both setters call into the held Value instead of replacing the field, so they need a
	 * non-null value; a StreamCellItem, built with a null value, cannot take them.
	 */
	public void setValue(Value v) throws ValueConvertException{ value.assign(v); }
	public void setValueObject(Object v) throws ValueConvertException{ value.setValue(v);}
	
	public void addChild(CellItem i){
		if(children == null){
			children = new ArrayList<CellItem>();
		}
		children.add(i);
	}
	public int countChild(){
		return (children == null) ? 0 : children.size();
	}
	/**
	 * Returns null when no child was ever added; otherwise the index goes straight to the list, so
	 * an index outside 0 to countChild()-1 throws IndexOutOfBoundsException.
	 */
	public CellItem getChild(int i){
		if(children == null){
			return null;
		}else{
			return children.get(i);
		}
	}
	
	/**
	 * 子要素を含む全ての要素数を返す。
	 * 自身も含むため common select area の root cell は 1以上を返す。
	 */
	public int countAllChildren(){
		// Starts at 1 for this node and adds each child's recursive count; for a root with two
		// children, one of which has a single child, the result is 1 + 1 + (1 + 1) = 4.
		int ret = 1;
		int cnt = countChild();
		if(cnt > 0){
			for(int cc = 0; cc < cnt; cc++){
				CellItem child = getChild(cc);
				ret += child.countAllChildren();
			}
		}
		return ret;
	}
	static final long serialVersionUID = 5178137777117173350L;
	
	/**
	 * Maps the field type to a Value.Type first, and a null mapping yields null from the overload
	 * below.
	 */
	public static Value getDefaultValue(FieldType type){
		return getDefaultValue(FieldType.toValueType(type));
	}
	
	public static Value getDefaultValue(Value.Type type){
		if(type == null)return null;
		// Indexes 1 to 7 give true, 0, 0.0, BigDecimal zero, an empty string, a Date taken at the
		// time of the call and an empty byte array; any other index gives null.
		switch(type.getIndex()){
		case 1:
			return new Value(true);
		case 2:
			return new Value(0);
		case 3:
			return new Value(0.0);
		case 4:
			return new Value(new BigDecimal(0));
		case 5:
			return new Value("");
		case 6:
			return new Value(new Date());
		case 7:
			return new Value(new byte[0]);
		default:
			//以下のタイプに対しては default value の考慮の必要なし
			return null;
		}
	}

	/**
	 * Codes from TYPE_PROPERTY (1010) up to but not including TYPE_EXVAR_CONST (1101) are value
	 * items, as are the five codes in the switch; for example 1012 and 201 give true, while 203,
	 * 1003 and 1101 give false.
	 */
	static public boolean isValueItem(int type){
		if(type >= TYPE_PROPERTY && type < TYPE_EXVAR_CONST){
			return true;
		}
		switch(type){
		case TYPE_FUNCLIB_INPUT:
		case TYPE_FUNCLIB_PROPERTY:
		case TYPE_MAPPERVAR:
		case TYPE_FLOWVAR:
		case TYPE_SYSTEMVAR:
			return true;
		}
		return false;
	}
}
