/*
 * Abstract base for one source or target endpoint of a mapping, identified by an integer type
 * code, a name and an optional layer name. The static tables convert type codes to and from their
 * string keys. The create factory picks the concrete input or output subclass for a code and
 * rejects combinations that have no implementation. Equality, hashing and ordering are built from
 * type, name and layer. doInit and doTerm wrap the subclass init and term hooks with a flag, so
 * term runs only after an init.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.value.Value;

import java.util.List;

public abstract class MappingItem implements Comparable<MappingItem>, Cloneable{
	/**
	 * String keys for the type codes, used only by strToType and typeToString. Matching is
	 * case-sensitive, so "recordNo" and "RecordNo" are different types (10 and 101).
	 */
	private static final String STR_FIELD = "field";
	private static final String STR_FUNCTION = "mapping";
	private static final String STR_COMPONENT_PROPERTY = "property";
	private static final String STR_FLOW_VARIABLE = "flowVariable";
	private static final String STR_SESSION_VARIABLE = "sessionVariable";
	private static final String STR_PROJECT_VARIABLE = "projectVariable";
	private static final String STR_SYSTEM_VARIABLE = "systemVariable";
	private static final String STR_STREAM_PROPERTY = "streamAttribute";
	private static final String STR_LOG = "log";
	private static final String STR_RECORD_NO = "recordNo";
	
	private static final String STR_RECORD_NO2 = "RecordNo";
	private static final String STR_RECORD_COUNT = "RecordCount";
	private static final String STR_MAPPER_VARIABLE = "MapperVariable";
	private static final String STR_EXTERNAL_VARIABLE = "ExternalVariable";
	private static final String STR_REFPROP = "RefProp";
	private static final String STR_FUNCTION_SUBITEM = "FunctionSubItem";
	
	private static final String STR_INPUT = "Input";
	private static final String STR_FUNCTION_PROPERTY = "Property";
	private static final String STR_OUTPUT = "Output";
	private static final String STR_STATUS = "Status";
	private static final String STR_LINK_COUNT = "LinkCount";
	private static final String STR_MULTI_FIELD = "MultiField";
	
	/**
	 * Codes fall in groups: 0 to 10, 100 to 106, 201 to 203, 301 to 302, and 401. TYPE_NEW_ITEM
	 * (100) has no string key, so it never comes out of strToType, and typeToString returns null
	 * for it.
	 */
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_FIELD = 1;
	public static final int TYPE_FUNCTION = 2;
	public static final int TYPE_COMPONENT_PROPERTY = 3;
	public static final int TYPE_FLOW_VARIABLE = 4;
	public static final int TYPE_SESSION_VARIABLE = 5;
	public static final int TYPE_PROJECT_VARIABLE = 6;
	public static final int TYPE_SYSTEM_VARIABLE = 7;
	public static final int TYPE_STREAM_PROPERTY = 8;
	public static final int TYPE_LOG = 9;
	public static final int TYPE_RECORD_NO = 10;
	public static final int TYPE_NEW_ITEM = 100;
	public static final int TYPE_RECORD_NO2 = 101;
	public static final int TYPE_RECORD_COUNT = 102;
	public static final int TYPE_MAPPER_VARIABLE = 103;
	public static final int TYPE_EXTERNAL_VARIABLE = 104;
	public static final int TYPE_REFPROP = 105;
	public static final int TYPE_FUNCTION_SUBITEM = 106;
	
	public static final int TYPE_INPUT = 201;
	public static final int TYPE_FUNCTION_PROPERTY = 202;
	public static final int TYPE_OUTPUT = 203;
	public static final int TYPE_STATUS = 301;
	public static final int TYPE_LINK_COUNT = 302;
	public static final int TYPE_MULTI_FIELD = 401;
	
	/**
	 * Exact, case-sensitive lookup. Any unmatched string gives TYPE_UNKNOWN, and a null argument
	 * throws NullPointerException from str.equals.
	 */
	public static int strToType(String str){
		if(str.equals(STR_FIELD)){
			return TYPE_FIELD;
		}else if(str.equals(STR_FUNCTION)){
			return TYPE_FUNCTION;
		}else if(str.equals(STR_COMPONENT_PROPERTY)){
			return TYPE_COMPONENT_PROPERTY;
		}else if(str.equals(STR_FLOW_VARIABLE)){
			return TYPE_FLOW_VARIABLE;
		}else if(str.equals(STR_SESSION_VARIABLE)){
			return TYPE_SESSION_VARIABLE;
		}else if(str.equals(STR_PROJECT_VARIABLE)){
			return TYPE_PROJECT_VARIABLE;
		}else if(str.equals(STR_SYSTEM_VARIABLE)){
			return TYPE_SYSTEM_VARIABLE;
		}else if(str.equals(STR_STREAM_PROPERTY)){
			return TYPE_STREAM_PROPERTY;
		}else if(str.equals(STR_LOG)){
			return TYPE_LOG;
		}else if(str.equals(STR_RECORD_NO)){
			return TYPE_RECORD_NO;
		}else if(str.equals(STR_RECORD_NO2)){
			return TYPE_RECORD_NO2;
		}else if(str.equals(STR_RECORD_COUNT)){
			return TYPE_RECORD_COUNT;
		}else if(str.equals(STR_MAPPER_VARIABLE)){
			return TYPE_MAPPER_VARIABLE;
		}else if(str.equals(STR_EXTERNAL_VARIABLE)){
			return TYPE_EXTERNAL_VARIABLE;
		}else if(str.equals(STR_REFPROP)){
			return TYPE_REFPROP;
		}else if(str.equals(STR_FUNCTION_SUBITEM)){
			return TYPE_FUNCTION_SUBITEM;
		}else if(str.equals(STR_INPUT)){
			return TYPE_INPUT;
		}else if(str.equals(STR_FUNCTION_PROPERTY)){
			return TYPE_FUNCTION_PROPERTY;
		}else if(str.equals(STR_OUTPUT)){
			return TYPE_OUTPUT;
		}else if(str.equals(STR_STATUS)){
			return TYPE_STATUS;
		}else if(str.equals(STR_LINK_COUNT)){
			return TYPE_LINK_COUNT;
		}else if(str.equals(STR_MULTI_FIELD)){
			return TYPE_MULTI_FIELD;
		}else{
			return TYPE_UNKNOWN;
		}
	}
	
	/**
	 * Inverse of strToType. It returns null for TYPE_UNKNOWN, TYPE_NEW_ITEM and any code not
	 * listed.
	 */
	public static String typeToString(int type){
		if(type==TYPE_FIELD){
			return STR_FIELD;
		}else if(type==TYPE_FUNCTION){
			return STR_FUNCTION;
		}else if(type==TYPE_COMPONENT_PROPERTY){
			return STR_COMPONENT_PROPERTY;
		}else if(type==TYPE_FLOW_VARIABLE){
			return STR_FLOW_VARIABLE;
		}else if(type==TYPE_SESSION_VARIABLE){
			return STR_SESSION_VARIABLE;
		}else if(type==TYPE_PROJECT_VARIABLE){
			return STR_PROJECT_VARIABLE;
		}else if(type==TYPE_SYSTEM_VARIABLE){
			return STR_SYSTEM_VARIABLE;
		}else if(type==TYPE_STREAM_PROPERTY){
			return STR_STREAM_PROPERTY;
		}else if(type==TYPE_LOG){
			return STR_LOG;
		}else if(type==TYPE_RECORD_NO){
			return STR_RECORD_NO;
		}else if(type==TYPE_RECORD_NO2){
			return STR_RECORD_NO2;
		}else if(type==TYPE_RECORD_COUNT){
			return STR_RECORD_COUNT;
		}else if(type==TYPE_MAPPER_VARIABLE){
			return STR_MAPPER_VARIABLE;
		}else if(type==TYPE_EXTERNAL_VARIABLE){
			return STR_EXTERNAL_VARIABLE;
		}else if(type==TYPE_REFPROP){
			return STR_REFPROP;
		}else if(type==TYPE_FUNCTION_SUBITEM){
			return STR_FUNCTION_SUBITEM;
		}else if(type==TYPE_INPUT){
			return STR_INPUT;
		}else if(type==TYPE_FUNCTION_PROPERTY){
			return STR_FUNCTION_PROPERTY;
		}else if(type==TYPE_OUTPUT){
			return STR_OUTPUT;
		}else if(type==TYPE_STATUS){
			return STR_STATUS;
		}else if(type==TYPE_LINK_COUNT){
			return STR_LINK_COUNT;
		}else if(type==TYPE_MULTI_FIELD){
			return STR_MULTI_FIELD;
		}else{
			return null;
		}
	}
	
	/**
	 * bInput selects the input or output set of classes. bMapper2 only matters for an input flow
	 * variable. A code with no class for the chosen direction throws IllegalStateException, for
	 * example TYPE_FUNCTION in either direction, TYPE_LOG as input, or TYPE_RECORD_NO as output.
	 * TYPE_NEW_ITEM as input reaches default and throws too.
	 */
	public static MappingItem create(int type, String name, boolean bInput, boolean bMapper2){
		if(bInput){
			switch(type){
			case TYPE_FIELD:
				return new InputField(name);
			case TYPE_FUNCTION:
				throw new IllegalStateException();
			case TYPE_COMPONENT_PROPERTY:
				return new InputComponentProperty(name);
			case TYPE_FLOW_VARIABLE:
				if(bMapper2){
					return new InputFlowVariable2(name);
				}else{
					return new InputFlowVariable(name);
				}
			case TYPE_SESSION_VARIABLE:
				return new InputSessionVariable(name);
			case TYPE_PROJECT_VARIABLE:
				return new InputProjectVariable(name);
			case TYPE_SYSTEM_VARIABLE:
				return new InputSystemVariable(name);
			case TYPE_STREAM_PROPERTY:
				return new InputStreamProperty(name);
			case TYPE_LOG:
				throw new IllegalStateException();
			case TYPE_RECORD_NO:
			// Both record-number codes share InputRecordNo, and the type is passed through so that
			// items built from 10 and from 101 still differ in equals and hashCode.
			case TYPE_RECORD_NO2:
				return new InputRecordNo(type,name);
			case TYPE_RECORD_COUNT:
				return new InputRecordCount(name);
			case TYPE_MAPPER_VARIABLE:
				return new InputMapperVariable(name);
			case TYPE_EXTERNAL_VARIABLE:
				return new InputExternalVariable(name);
			case TYPE_REFPROP:
				throw new IllegalStateException();
			case TYPE_FUNCTION_SUBITEM:
				throw new IllegalStateException();
			case TYPE_INPUT:
				throw new IllegalStateException();
			case TYPE_FUNCTION_PROPERTY:
				throw new IllegalStateException();
			case TYPE_OUTPUT:
				throw new IllegalStateException();
			case TYPE_STATUS:
				throw new IllegalStateException();
			case TYPE_LINK_COUNT:
				// Link count has no dedicated input class. It is a generic InputValue holding an
				// integer Value under the link-count type code.
				return new InputValue(TYPE_LINK_COUNT, name, new Value(Value.TYPE_INTEGER));
			case TYPE_MULTI_FIELD:
				return new InputMultiField(name);
			default:
				throw new IllegalStateException();
			}
		}else{
			switch(type){
			case TYPE_FIELD:
				return new OutputField(name);
			case TYPE_FUNCTION:
				throw new IllegalStateException();
			case TYPE_COMPONENT_PROPERTY:
				return new OutputComponentProperty(name);
			case TYPE_FLOW_VARIABLE:
				return new OutputFlowVariable(name);
			case TYPE_SESSION_VARIABLE:
				return new OutputSessionVariable(name);
			case TYPE_PROJECT_VARIABLE:
				return new OutputProjectVariable(name);
			case TYPE_SYSTEM_VARIABLE:
				throw new IllegalStateException();
			case TYPE_STREAM_PROPERTY:
				throw new IllegalStateException();
			case TYPE_LOG:
				return new OutputLog(name);
			case TYPE_RECORD_NO:
				throw new IllegalStateException();
			case TYPE_NEW_ITEM:
				throw new IllegalStateException();
			case TYPE_RECORD_NO2:
				throw new IllegalStateException();
			case TYPE_RECORD_COUNT:
				throw new IllegalStateException();
			case TYPE_MAPPER_VARIABLE:
				return new OutputMapperVariable(name);
			case TYPE_EXTERNAL_VARIABLE:
				return new OutputExternalVariable(name);
			case TYPE_REFPROP:
				throw new IllegalStateException();
			case TYPE_FUNCTION_SUBITEM:
				throw new IllegalStateException();
			case TYPE_INPUT:
				throw new IllegalStateException();
			case TYPE_FUNCTION_PROPERTY:
				throw new IllegalStateException();
			case TYPE_OUTPUT:
				throw new IllegalStateException();
			case TYPE_STATUS:
				return new OutputStatus(name);
			case TYPE_LINK_COUNT:
				throw new IllegalStateException();
			case TYPE_MULTI_FIELD:
				return new OutputMultiField(name);
			default:
				throw new IllegalStateException();
			}
		}
	}
	
	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null.
	 */
	protected static boolean compare(Object o1, Object o2){
		if(o1==null){
			return (o2==null);
		}else{
			return o1.equals(o2);
		}
	}
	
	/**
	 * Example: ("Comp","Success","Out") gives "Comp.Success(Out)", and ("Comp",null,"Out") gives
	 * "Comp(Out)". With state and conName both null, componentName is returned as is, even if it
	 * is null.
	 */
	public static String getCanonicalName(String componentName, String state, String conName){
		if(state==null && conName==null){
			return componentName;
		}
		
		StringBuilder buf = new StringBuilder();
		buf.append(componentName);
		if(state!=null){
			buf.append(".").append(state);
		}
		if(conName!=null){
			buf.append("(").append(conName).append(")");
		}
		
		return buf.toString();
	}
	
	/**
	 * _hash is fixed at construction from type and name and changes only in setLayerName. setName
	 * does not update it. The type-only constructor leaves _name null and _hash 0.
	 */
	private String _name;
	private String _layerName = null;
	private int _type;
	private int _hash;
	
	private boolean _bInitialized = false;

	protected MappingItem(int type){
		_type = type;
	}
	/**
	 * Hash is type times name hash. For example, type 1 and name "a" give 97. A null name throws
	 * NullPointerException here.
	 */
	protected MappingItem(int type, String name){
		_type = type;
		_name = name;
		_hash = (_type * _name.hashCode());
	}
	
	protected void setName(String name){
		_name = name;
	}
	
	public String getName(){
		return _name;
	}
	
	/**
	 * Adds the layer's hash to _hash so that equal names in different layers usually hash apart. A
	 * null layer leaves the hash unchanged. equals also compares the layer, which keeps the two
	 * consistent.
	 */
	void setLayerName(String name){
		_layerName = name;
		if(_layerName!=null){
			_hash += _layerName.hashCode();
		}
	}
	
	public String getLayerName(){
		return _layerName;
	}
	
	public int getType(){
		return _type;
	}
	
	@Override
	public boolean equals(Object o){
		if(o==this){ return true; }
		
		if(o instanceof MappingItem){
			MappingItem mi = (MappingItem)o;
			
			if(_layerName==null){
				if(mi._layerName!=null){ return false; }
			}else{
				if(!_layerName.equals(mi._layerName)){ return false; }
			}
			
			if(!mi.getClass().getName().equals(getClass().getName())){ return false; }
			return (mi.getType()==_type && mi.getName().equals(_name));
		}else{
			return false;
		}
	}
	
	@Override
	public int hashCode(){
		return _hash;
	}
	
	@Override
	public int compareTo(MappingItem mi){
		if(mi==this){ return 0; }
		
		if(mi._type==_type){
			return _name.compareTo(mi._name);
		}else{
			return (mi._type<_type)?1:-1;
		}
	}
	
	/**
	 * The flag is set before init runs, so if init throws, a later doTerm still calls term to
	 * release whatever init had set up.
	 */
	void doInit(MapperComponent mapper, ExecuteContext context) throws MapperException{
		_bInitialized = true;
		
		init(mapper,context);
	}
	
	/**
	 * term runs at most once per doInit. Repeated calls, or a call without a prior init, do
	 * nothing.
	 */
	void doTerm(MapperComponent mapper, ExecuteContext context){
		if(!_bInitialized){ return; } //initされていなければreturn
		
		_bInitialized = false;
		
		term(mapper,context);
	}
	
	public abstract void init(MapperComponent mapper, ExecuteContext context) throws MapperException;
	public abstract void term(MapperComponent mapper, ExecuteContext context);
	
	public abstract Value getValue() throws MapperException;
	/**
	 * Default no-op, along with beginMapping and endMapping below. Subclasses override only the
	 * hooks they need.
	 */
	public void setNullValue(){}
	
	public abstract void addInput(MappingItem mi);
	public abstract List<MappingItem> getInputList();
	
	public abstract void clear();
	
	public void beginMapping() throws MapperException{}
	public void endMapping() throws MapperException{}
	
	@Override
	public Object clone(){
		try{
			return super.clone();
		}catch(CloneNotSupportedException e){
			throw new IllegalStateException();
		}
	}
	
	@Override
	public String toString(){
		StringBuilder buf = new StringBuilder();
		buf.append(getName());
		buf.append('(').append(typeToString(_type)).append(')');
		
		return buf.toString();
	}
}
