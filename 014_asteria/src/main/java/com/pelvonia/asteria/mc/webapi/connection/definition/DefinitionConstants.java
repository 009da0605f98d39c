/*
 * Names the XML vocabulary of connection definition files: the namespace, the attribute names (A_
 * prefix) and the element names (E_ prefix) that the parse classes match against.
 */
package com.pelvonia.asteria.mc.webapi.connection.definition;

public interface DefinitionConstants {

    /**
     * Namespace required by the ParserBase subclasses and DefaultPropertyFactory;
     * PropertyListenerMetadataParser matches by local name and ignores it.
     */
    public static final String DEFINITION_NSURI = "http://www.pelvonia.com/asteria/flowengine/definition";

    public static final String A_DEFAULT = "default";
    public static final String A_DISPLAY_NAME = "displayName";
    public static final String A_ENTRY = "entry";
    public static final String A_NAME = "name";
    public static final String A_NEEDS_CONVERT_TIMEOUT = "needsConvertTimeout";
    public static final String A_REQUIRED = "required";
    public static final String A_REQUIRED_LICENSE = "requiredLicense";
    public static final String A_TARGET = "target";
    public static final String A_TEST = "test";
    public static final String A_TYPE = "type";
    public static final String A_VISIBLE = "visible";

    public static final String E_CATEGORY = "Category";
    public static final String E_CHOICE_ITEM = "ChoiceItem";
    public static final String E_INCLUDE = "Include";
    public static final String E_PROPERTY = "Property";
    public static final String E_PROPERTY_LISTENER = "PropertyListener";
    public static final String E_VALUE = "Value";

}
