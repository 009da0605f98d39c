/*
 * Attribute (A_) and element (E_) names shared by flow and mapper XML documents, added on top of
 * the common id and name keys from CommonConstants. FlowConstants and MapperConstants extend this
 * interface and inherit every value.
 */
package com.pelvonia.asteria.flowbuilder2.constants;

public interface BaseConstants extends CommonConstants {

    String A_STATE = "state";
    String A_CONNECTOR = "connector";
    
    String A_TYPE = "type";
    String A_VISIBLE = "visible";
    String A_LAYER = "layer";
    
    String A_VERSION = "version";
    String A_MACRO = "macro";
    String A_UNFOLD = "unfold";
    
    String A_ALIAS = "alias";
    
    String A_DEFINITIONID = "definitionid";
    String A_DEFINITIONNAME = "definitionname";
    
    /**
     * FlowConstants declares this same name again with the same string, which hides this field
     * there.
     */
    String E_ADDITIONAL_PROP = "AdditionalProp";
    String E_FUNCTION = "Function";
    String E_INPUT = "Input";
    String E_ITEM = "Item";
    String E_LINE = "Line";
    String E_LINK = "Link";    
    String E_OUTPUT = "Output";
}
