/*
 * Names for mapper XML documents: the namespace URI, its "mp" prefix, and element and attribute
 * names, added to the ones inherited through BaseConstants.
 */
package com.pelvonia.asteria.flowbuilder2.constants;

public interface MapperConstants extends BaseConstants {

	String MAPPER_NSURI = "http://www.pelvonia.com/asteria/mapper";
	String MAPPER_PREFIX = "mp";
	
    String E_DESCRIPTION = "Description";
	String E_LAYER = "Layer";
	String E_MAPPINGS = "Mappings";
	String E_UNKNOWN = "Unknown";

	String A_CONDITION = "condition";
	String A_EACHROW = "eachRow";
	String A_TABLE = "table";
	String A_MODEL = "model";
	String A_CLASS = "class";
	String A_PARENT = "parent";
	String A_REFPROP = "refProp";
	String A_UNKNOWN = "unknown";
	String A_IGNORE_SERIALIZE = "ignoreSerialize";

	/**
	 * Attribute values rather than names, used as the content of mapper attributes.
	 */
	String V_INPUT = "input";
	String V_OUTPUT = "output";
	String V_HOLDER = "holder";
	String V_ITEM = "item";
	
}
