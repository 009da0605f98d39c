/*
 * Names used in component definition XML: a namespace URI, attribute names (A_), element names
 * (E_) and values (V_) that appear as attribute content. It extends only CommonConstants, not
 * BaseConstants, so names such as A_STATE, A_TYPE, E_INPUT and E_ITEM are declared again here with
 * the same strings. Any class implementing both this and BaseConstants must qualify those shared
 * names.
 */
package com.pelvonia.asteria.flowbuilder2.constants;

@SuppressWarnings("all")
public interface DefinitionConstants extends CommonConstants {

	String DEFINITION_NSURI = "http://www.pelvonia.com/asteria/flowengine/definition";
	
	String A_ACCEPT = "accept";
	String A_ACCEPT_FIELD_TYPE = "acceptFieldType";
	String A_ALLOW_ANY = "allowAny";
	String A_ARRAY = "array";
	String A_ASPECT = "aspect";
	String A_CATEGORY = "category";
    String A_CHOICE_ITEM = "choiceItem";
	String A_CLASS = "class";
	String A_COMMON = "common";
	String A_CONVERSION_HINT = "conversionHint";
    String A_COUNT = "count";
	String A_DEFAULT = "default";
    String A_DEFAULT_PORT = "defaultPort";
    String A_DEFINE_STREAM = "defineStream";
	String A_DIFF = "diff";
	String A_DOT = "dot";
	String A_EDITOR = "editor";
	String A_EDITOR_CLASS = "editorClass";
	String A_ENTRY = "entry";
	String A_FACTORY = "factory";
	String A_FILENAME = "filename";
    String A_HOST = "host";
    String A_ICON = "icon";
    String A_IGNORE_BY_GET_PREV = "ignoreByGetPrev";
    String A_INPUT_COUNT = "inputCount";
	String A_KEY = "key";
	String A_KEYWORD = "keyword";
    String A_LOADING_DEFAULT = "loadingDefault";
    String A_LOCATION = "location";
    String A_LOOP = "loop";
	String A_MAPPING = "mapping";
	String A_METADATA = "metadata";
	String A_PASSWORD = "password";
    String A_PALETTE = "palette";
	String A_READONLY = "readonly";
	String A_REF = "ref";
	String A_RENDERER = "renderer";
	String A_RENDERER_CLASS = "rendererClass";
	String A_REPLACE = "replace";
	String A_REQUIRED = "required";
	String A_REQUIRED_LICENSE = "requiredLicense";
    String A_SAVE = "save";
    String A_SPTICON = "sptIcon";
    String A_STATE = "state";
    String A_STREAM_PASSTHROUGH = "streamPassThrough";
    String A_STREAM_VARIABLES = "streamVariables";
    String A_HELP_MAPPING = "helpMapping";
	String A_TARGET = "target";
	String A_TEST = "test";
	String A_TITLE = "title";
    String A_TOOLTIP = "toolTip";
	String A_TYPE = "type";
	String A_USERNAME = "username";
	String A_VISIBLE = "visible";
	String A_WORKGROUP = "workgroup";
	
	String E_ADDITIONAL_PROP = "AdditionalProp";
	String E_ADDMENU = "AddMenu";
	String E_CATEGORY = "Category";
    String E_CHOICE_ITEM = "ChoiceItem";
	String E_CLASS = "Class";
	String E_CREATOR = "Creator";
	String E_DESCRIPTION = "Description";
    String E_DNDHANDLER = "DnDHandler";
	String E_EXCLUDE = "Exclude";
	String E_FIELD_DEF = "FieldDef";
	String E_FILE_ICON = "FileIcon";
	String E_FLOWBUILDER = "FlowBuilder";
	String E_HISTORY = "History";
	String E_INCLUDE = "Include";
	String E_INPUT = "Input";
	String E_ITEM = "Item";
	String E_LISTENER = "Listener";
	String E_LOCAL = "Local";
	String E_LOCAL_HISTORY = "LocalHistory";
	String E_MACRO = "Macro";
	String E_OUTPUT = "Output";
	String E_PROPERTIES = "Properties";
	String E_PROPERTY = "Property";
	String E_PROPERTY_LISTENER = "PropertyListener";
	String E_RESOURCE = "Resource";
	String E_SERIALIZER = "Serializer";
	String E_SERVER = "Server";
	String E_SETTING = "Setting";
    String E_STREAM_FORMAT = "StreamFormat";
	String E_SUBCONNECTOR = "SubConnector";
	String E_SYSTEM_VARIABLES = "SystemVariables";
    String E_TREE = "Tree";
	String E_VALUE = "Value";
	String E_VARIABLE = "Variable";
	String E_VARIABLES = "Variables";
	String E_WIZARD = "Wizard";
	
	/**
	 * Attribute values rather than attribute or element names.
	 */
	String V_UNBOUNDED = "unbounded";
	
    /**
     * Each column string equals the name() of the matching FIELD_DEFINITION_READONLY_VALUES
     * constant. For example, FIELD_DEFINITION_READONLY_VALUES.valueOf(V_COLUMN_REPEAT) yields
     * Repeat, and Label.name() equals V_COLUMN_LABEL. Keep the two lists in step when adding a
     * column.
     */
    String V_COLUMN_NAME = "Name";
    String V_COLUMN_TYPE = "Type";
    String V_COLUMN_DESC = "Description";
    String V_COLUMN_REPEAT = "Repeat";
    String V_COLUMN_NODE_TYPE = "NodeType";
    String V_COLUMN_LABEL = "Label";

    /**
     * As an interface member this enum is implicitly public and static. values() returns Name
     * through Label in declaration order, so ordinal() runs from 0 to 5. Reordering the constants
     * changes those ordinals.
     */
    enum FIELD_DEFINITION_READONLY_VALUES {
        Name,
        Type,
        Description,
        Repeat,
        NodeType,
        Label
    }

    /**
     * Another attribute value, separate from the column names above.
     */
    String V_STREAM = "Stream";

}
