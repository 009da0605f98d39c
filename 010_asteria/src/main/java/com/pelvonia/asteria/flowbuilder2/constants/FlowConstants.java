/*
 * Names for flow XML documents: the namespace URI, its "fe" prefix, and attribute and element
 * names. These are added to everything inherited through BaseConstants and CommonConstants.
 */
package com.pelvonia.asteria.flowbuilder2.constants;

public interface FlowConstants extends BaseConstants {

	String FLOW_NSURI = "http://www.pelvonia.com/asteria/flowengine";
	String FLOW_PREFIX = "fe";
	
	String A_ABSOLUTE = "absolute";
	String A_DEFAULT = "default";
	String A_CATEGORY = "category";
	String A_COLLAPSE = "collapse";    	
	String A_COMPONENT = "component";
	String A_ENABLED = "enabled";
	String A_FILEPATH = "filepath";
	String A_FLOWSEQ = "flowSeq";
	String A_FORMAT = "format";
	String A_PRIORITY = "priority";
	String A_DESCRIPTION = "description";
	
	/**
	 * This declaration repeats the inherited BaseConstants field with the same string, so the two
	 * references resolve to equal values here.
	 */
	String E_ADDITIONAL_PROP = "AdditionalProp";
	String E_COMPONENT = "Component";
    String E_EXTERNAL = "External";
	String E_FIELD = "Field";
	String E_FIELD_DEF = "FieldDef";    
	String E_FLOW = "Flow";
	String E_FUNCTIONLIB = "FunctionLib";
	String E_LOG = "Log";
	String E_PROJECT = "Project";
	String E_ROW = "Row";
	String E_STREAM = "Stream";
	String E_SYNC_DEF = "SyncDef";
	String E_SYSTEM_VARIABLES = "SystemVariables";
	String E_VARIABLES = "Variables";
}
