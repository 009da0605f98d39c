/*
 * Holds the fixed strings used as names in the definition schema: a namespace URI, attribute names
 * prefixed A_, element names prefixed E_, and a few V_ constants. These include the column names
 * of a field definition. Everything is a compile-time String constant, apart from one enum that
 * lists the same field-definition column names. Because it is an interface that extends
 * CommonConstants, a class that implements it can use both sets of constants without qualifying
 * them. Nothing here holds state or needs to be called in any order.
 */
package com.pelvonia.asteria.flowbuilder2.constants;

/**
 * Extending CommonConstants means a name declared there is also visible through this interface, so
 * adding a field of the same name here would hide the inherited one for code that reads it through
 * this type.
 */
public interface DefinitionConstants extends CommonConstants {

	/**
	 * The namespace URI that qualifies the element and attribute names below; it is a plain string
	 * and is compared as text wherever it is used.
	 */
	public static final String DEFINITION_NSURI = "http://www.pelvonia.com/asteria/flowengine/definition";

	// Attributes
	public static final String A_ACCEPT = "accept";
	/**
	 * Attribute names start with a lower-case letter and use camel case, while element names start
	 * with an upper-case letter; the listing order has no effect, since each constant is reached
	 * by its own name.
	 */
	public static final String A_ACCEPT_FIELD_TYPE = "acceptFieldType";
	public static final String A_ALLOW_ANY = "allowAny";
	public static final String A_ARRAY = "array";
	public static final String A_ASPECT = "aspect";
	public static final String A_CATEGORY = "category";
	public static final String A_CHECK_DEFAULT = "checkDefault";
	public static final String A_CHOICE_ITEM = "choiceItem";
	public static final String A_CLASS = "class";
	public static final String A_COMMON = "common";
	public static final String A_CONNECTION_TYPE = "connectionType";
	public static final String A_CONVERSION_HINT = "conversionHint";
	public static final String A_COUNT = "count";
	public static final String A_DEFAULT = "default";
	public static final String A_DEFAULT_PORT = "defaultPort";
	public static final String A_DEFINE_STREAM = "defineStream";
	public static final String A_DELETE = "delete";
	public static final String A_DIFF = "diff";
	public static final String A_DOT = "dot";

	public static final String A_EDITOR = "editor";
	public static final String A_EDITOR_CLASS = "editorClass";
	public static final String A_ENTRY = "entry";
	public static final String A_FACTORY = "factory";
	public static final String A_FIELD_LABEL = "fieldLabel";
	public static final String A_FILENAME = "filename";
	public static final String A_HIDDEN_FLOW_NAME = "hiddenFlowName";
	public static final String A_HIDDEN_PROJECT_NAME = "hiddenProjectName";
	public static final String A_HOST = "host";
	public static final String A_SSL = "ssl";
	public static final String A_ICON = "icon";
	public static final String A_IGNORE_BY_GET_PREV = "ignoreByGetPrev";
	public static final String A_INPUT_COUNT = "inputCount";
	public static final String A_KEY = "key";
	public static final String A_KEYWORD = "keyword";
	public static final String A_LOADING_DEFAULT = "loadingDefault";
	public static final String A_LOCATION = "location";
	public static final String A_LOOP = "loop";
	public static final String A_MAPPING = "mapping";
	public static final String A_METADATA = "metadata";
	public static final String A_ORDER = "order";
	public static final String A_PARAMETER = "parameter";
	public static final String A_PASSWORD = "password";
	public static final String A_PALETTE = "palette";
	public static final String A_PROJECT_ONLY = "projectOnly";

	public static final String A_READONLY = "readonly";
	public static final String A_REF = "ref";
	public static final String A_RENDERER = "renderer";
	public static final String A_RENDERER_CLASS = "rendererClass";
	public static final String A_REPLACE = "replace";
	public static final String A_REQUIRED = "required";
	public static final String A_REQUIRED_LICENSE = "requiredLicense";
	public static final String A_SAVE = "save";
	public static final String A_SCREENSHOT = "screenshot";
	public static final String A_SPTICON = "sptIcon";
	public static final String A_STATE = "state";
	public static final String A_STREAM_PASSTHROUGH = "streamPassThrough";

	public static final String A_STREAM_VARIABLES = "streamVariables";
	public static final String A_HELP_MAPPING = "helpMapping";
	public static final String A_SUB_TABLE_LABEL = "subTableLabel";
	public static final String A_TABLE_LABEL = "tableLabel";
	public static final String A_TABLE_SELECT_LABEL = "tableSelectLabel";
	public static final String A_TARGET = "target";

	public static final String A_TARGET_PAGE_NUMBER = "targetPageNumber";

	public static final String A_TEST = "test";
	public static final String A_TITLE = "title";
	public static final String A_TOOLTIP = "toolTip";
	public static final String A_TYPE = "type";
	public static final String A_USERNAME = "username";
	public static final String A_VISIBLE = "visible";
	public static final String A_WORKGROUP = "workgroup";

	// Elements
	public static final String E_ADDITIONAL_PROP = "AdditionalProp";
	/**
	 * Some element names share their spelling with an attribute name except for the first letter,
	 * as with A_CATEGORY and E_CATEGORY, A_CLASS and E_CLASS, or A_CHOICE_ITEM and E_CHOICE_ITEM.
	 * Using the wrong prefix gives a different string.
	 */
	public static final String E_ADDMENU = "AddMenu";
	public static final String E_CATEGORY = "Category";
	public static final String E_CHOICE_ITEM = "ChoiceItem";
	public static final String E_CLASS = "Class";
	public static final String E_CREATOR = "Creator";
	public static final String E_DESCRIPTION = "Description";
	public static final String E_DNDHANDLER = "DnDHandler";
	public static final String E_EXCLUDE = "Exclude";
	public static final String E_FIELD_DEF = "FieldDef";
	public static final String E_FILE_ICON = "FileIcon";

	public static final String E_FLOWBUILDER = "FlowBuilder";
	public static final String E_HISTORY = "History";
	public static final String E_INCLUDE = "Include";
	public static final String E_INPUT = "Input";
	public static final String E_ITEM = "Item";
	public static final String E_LISTENER = "Listener";
	public static final String E_LOCAL = "Local";
	public static final String E_LOCAL_HISTORY = "LocalHistory";
	public static final String E_MACRO = "Macro";

	public static final String E_OUTPUT = "Output";
	public static final String E_PROPERTIES = "Properties";
	public static final String E_PROPERTY = "Property";
	public static final String E_PROPERTY_LISTENER = "PropertyListener";
	public static final String E_RESOURCE = "Resource";
	public static final String E_SERIALIZER = "Serializer";
	public static final String E_SERVER = "Server";
	public static final String E_SETTING = "Setting";
	public static final String E_STREAM_FORMAT = "StreamFormat";

	public static final String E_SUBCONNECTOR = "SubConnector";
	public static final String E_SYSTEM_VARIABLES = "SystemVariables";
	public static final String E_TREE = "Tree";
	public static final String E_VALUE = "Value";
	public static final String E_VARIABLE = "Variable";
	public static final String E_VARIABLES = "Variables";
	public static final String E_WIZARD = "Wizard";

	/**
	 * A value constant rather than a name. Its string differs from every attribute and element
	 * name in this interface.
	 */
	public static final String V_UNBOUNDED = "unbounded";
	/**
	 * フィールド定義のアトリビュート一覧
	 */
	public enum FIELD_DEFINITION_READONLY_VALUES {
		/**
		 * The six constant names match the six V_COLUMN_* strings below exactly, so name() on a
		 * constant yields the matching column string, for example Repeat.name() equals
		 * V_COLUMN_REPEAT. Renaming either side breaks that match.
		 */
		Name, Type, Description, Repeat, NodeType, Label
	}

	/**
	 * フィールド定義のカラム名
	 */
	public static final String V_COLUMN_NAME = "Name";
	/**
	 * These strings must stay identical to the enum constant names above, because both spell the
	 * same column names.
	 */
	public static final String V_COLUMN_TYPE = "Type";
	public static final String V_COLUMN_DESC = "Description";
	public static final String V_COLUMN_REPEAT = "Repeat";
	public static final String V_COLUMN_LABEL = "Label";
	public static final String V_COLUMN_NODE_TYPE = "NodeType";
	/**
	 * V_STREAM is not among the enum constants, so it is not one of the six field-definition
	 * column names.
	 */
	public static final String V_STREAM = "Stream";
}
