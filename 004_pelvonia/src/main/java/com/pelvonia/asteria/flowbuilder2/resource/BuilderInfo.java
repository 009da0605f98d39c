/*
 * Provides numeric message codes and one shared instance that pairs them with a resource bundle
 * and the "FLBR" identifier given to the superclass. Callers pass the constants below when
 * requesting messages through the instance from getInstance. The codes are compile-time int
 * constants, so the compiler copies their values into calling classes, and changing a value means
 * recompiling those callers. The instance is created once, while the class is initialised.
 */
package com.pelvonia.asteria.flowbuilder2.resource;

import com.pelvonia.asteria.util.resource.MessageFormatByResource;

import java.util.ResourceBundle;

public class BuilderInfo extends MessageFormatByResource {
	/**
	 * Codes are unique values but are not contiguous. Any number missing from the listed blocks
	 * has no constant here.
	 */
	public static final int LANGUAGE_CHANGE_CAUTION = 100;

	/**
	 * The value, not the declaration order, is what identifies a message. Codes within a block
	 * only need to differ from each other and from every other block.
	 */
	public static final int CONFIRM_FILE_OVERWRITE = 1001;
	public static final int CHANGE_STREAM_FORMAT = 1002;
	public static final int CONFIRM_CHANGE_STREAM_FORMAT = 1003;
	public static final int CONFIRM_LOAD_EXTRA_FILE = 1004;
	public static final int CONFIRM_DELETE = 1005;
	public static final int FILE_ALREADY_OPENED = 1008;
	public static final int CONFIRM_MODIFIED = 1009;
	public static final int CONFIRM_DELETE_CONNECT = 1010;
	public static final int CONFIRM_REMOVE_PALETTE_LABEL = 1011;
	public static final int FILE_CANNOT_CLOSED = 1012;
	public static final int CLOSE_CURRENT_CAPTION = 1013;
	public static final int CHANGE_NAME = 1014;
	public static final int REPLACE_VALUE = 1015;
	public static final int NOT_FOUND = 1016;
	public static final int CONFIRM_REOPEN = 1017;
	public static final int CONFIRM_TEMPLATE_OVERWRITE = 1018;
	public static final int CONFIRM_INIT_APPLICATION_VARIABLES = 1019;
	public static final int CONFIRM_EXVAR_SEARCH = 1020;


	public static final int COPY_MAPPER_FIELD_DEF = 1101;


	public static final int CONFIRM_REGISTER_TRIGGER = 1201;


	public static final int MAILACTION_DELETE_NORMALEND = 1221;
	public static final int MAILACTION_DELETE_RETURNVALUE = 1222;
	public static final int MAILACTION_DELETE_NONE = 1223;

	public static final int WORKFILEMAP_OVERFLOW = 1224;
	public static final int CONFIRM_UPDATE_WORKFILE = 1225;
	public static final int NEW_PALETTE_ITEM = 1226;
	public static final int REMOVE_PALETTE_TAB = 1227;
	public static final int CHANGE_PROPERTY = 1228;
	public static final int CONFIRM_REMOVE_PALETTE_TAB = 1229;

	public static final int EDIT_PROPERTY_MENU = 1231;
	public static final int RESOLVE_EXVAR = 1232;
	public static final int NO_EXVAR_REFERENCE = 1233;

	public static final int VC_TARGET_NOT_FOUND = 1241;
	public static final int VC_ADD_FILES = 1242;
	public static final int VC_REVERT_FILES = 1243;
	public static final int VC_COMMIT_FILES = 1244;
	public static final int EXECUTE_CLEANUP = 1245;
	public static final int EXECUTE_STASH_CREATE = 1246;
	public static final int EXECUTE_COMMIT_IGNORE = 1247;

	public static final int IGNORE_STREAM_SET_UPDATING = 1300;

	public static final int REBOOT_FLOWSERVICE_FOR_LOAD_JAR = 1900;
	public static final int INPUT_ADMIN_USER_PASSWORD = 1901;
	public static final int FAILED_AUTH_ADMIN = 1902;
	public static final int REBOOT_FLOWSERVICE_FOR_NEW_VM = 1903;

	/**
	 * The 2000-and-up codes run in separate blocks whose gaps are skipped. Any new code must avoid
	 * every value already declared in this class, not just those in its neighbouring block.
	 */
	public static final int INVALID_NAME = 2000;
	public static final int INVALID_NAME_EX = 2001;
	public static final int INVALID_OBJECT_DEFINE = 2002;
	public static final int OBJECT_NAME_DUPLICATE = 2003;
	public static final int INVALID_PROPERTY_FACTORY = 2004;
	public static final int NAME_DUPLICATE = 2005;
	public static final int CONNECTOR_NOT_FOUND = 2006;
	public static final int FAIL_PARSE = 2007;

	public static final int UNKNOWN_PROPERTY = 2010;
	public static final int UNKNOWN_COMPONENT = 2011;
	public static final int STREAM_DEFINITION_NOT_FOUND = 2012;
	public static final int INVALID_STREAM_FORMAT = 2013;
	public static final int ATTRIBUTE_NOT_FOUND = 2014;
	public static final int INVALID_ATTRIBUTE_DEF = 2015;
	public static final int UNKNOWN_FUNCTION = 2016;
	public static final int INVALID_MAPPINGS = 2017;
	public static final int SYNC_CONNECTOR_NOT_FOUND = 2018;
	public static final int INVALID_STREAM_SYNC = 2019;
	public static final int INVALID_PASTE_WITH_UNKNOWN_OBJECT = 2020;

	public static final int INVALID_PROPERTY_TYPE = 2021;
	public static final int INVALID_PROPERTY_CLASS = 2022;
	public static final int INVALID_PROPERTY_DEF = 2023;
	public static final int INVALID_EDITOR_TYPE = 2024;
	public static final int INVALID_EDITOR_CLASS = 2025;
	public static final int INVALID_MAPPING_VALUE = 2026;
	public static final int INVALID_SAVE_VALUE = 2027;
	public static final int CHOICE_ITEM_NOT_DEFINED = 2028;
	public static final int INVALID_CHOICE_ITEM_REF = 2029;
	public static final int INVALID_RENDERER_CLASS = 2030;
	public static final int EDIT_READONLY_COLUMN = 2031;
	public static final int EDIT_READONLY_ROW = 2032;

	public static final int INVALID_ELEMENT_APPEAR = 2041;
	public static final int UNKNOWN_ELEMENT = 2042;
	public static final int OBJECT_NOT_FOUND = 2044;

	public static final int UNKNOWN_STREAM_FORMAT = 2061;
	public static final int INVALID_INPUT_COUNT = 2062;
	public static final int INVALID_LOCATION = 2063;
	public static final int INPUT_ELEMENT_DUPLICATE = 2064;
	public static final int DUPLICATE_CONNECTOR_NAME = 2066;
	public static final int OUTPUT_STATE_DUPLICATE = 2067;
	public static final int INVALID_STREAM_PASS_THROUGH = 2068;
	public static final int INPUT_DEF_NOT_EXIST = 2069;
	public static final int OUTPUT_DEF_NOT_EXIST = 2070;
	public static final int INVALID_STREAM_REF = 2071;
	public static final int INVALID_STREAM_DEFINITION = 2072;
	public static final int INVALID_OUTPUT_COUNT = 2073;

	public static final int DUPLICATE_PROJECT_NAME = 2083;
	public static final int DUPLICATE_FILENAME = 2084;
	public static final int DUPLICATE_FLOW_NAME = 2085;
	public static final int PROJECT_HAS_NO_FLOW = 2087;

	public static final int FAIL_PARSE_LOCATION = 2090;
	public static final int FAIL_UNKNMOWN_COMPONENT = 2091;

	public static final int DUPLICATE_FIELD_NAME = 2202;
	public static final int INVALID_NAMESPACE_PREFIX = 2204;
	public static final int DUPLICATE_NAMESPACE_PREFIX = 2205;
	public static final int INVALID_FIELD_TYPE = 2206;
	public static final int INVALID_ROOT_DEF = 2207;
	public static final int NAMESPACE_NOT_DEFINED = 2208;
	public static final int INVALID_STRUCTURE = 2209;
	public static final int FAIL_PARSE_HTML = 2210;
	public static final int HTML_NOT_CONTAINS_FORM = 2211;
	public static final int INVALID_JSON_STRUCTURE = 2212;
	public static final int MULTI_ARRAY_NOT_SUPPORTED = 2213;

	public static final int FAIL_CREATE_DIR = 2241;
	public static final int FAIL_UPLOAD_FILE = 2242;
	public static final int SUCCESS_UPLOAD_FILE = 2243;
	public static final int FAIL_REMOVE_DIR = 2244;
	public static final int SUCCESS_REMOVE_DIR = 2245;
	public static final int FAIL_REMOVE_FILE = 2246;
	public static final int SUCCESS_REMOVE_FILE = 2247;
	public static final int CANNOT_DELETE_FILE = 2248;
	public static final int FAIL_COPY_FILE = 2249;
	public static final int SUCCESS_COPY_FILE = 2250;
	public static final int FAIL_MOVE_FILE = 2251;
	public static final int SUCCESS_MOVE_FILE = 2252;
	public static final int INVALID_FILENAME_CHAR = 2253;

	public static final int CONFIRM_CHANGE_STREAM = 2254;
	public static final int CONFIRM_CHANGE_FIELD = 2255;

	public static final int CLASS_NOT_FOUND = 2256;
	public static final int FLOW_NOT_FOUND = 2257;
	public static final int REFERENCED_FLOW_REMOVED = 2258;
	public static final int RECURSIVE_CALL_NOT_ALLOWED = 2259;
	public static final int ILLEGAL_DROP = 2260;
	public static final int VARIABLES_ALREADY_REFERENCED = 2262;
	public static final int EXTERNAL_VARIABLES_NOT_FOUND = 2263;
	public static final int SERVER_NOT_CONNECTED = 2264;

	public static final int SEARCH_RESULT = 2265;

	public static final int MAPPING_BECAME_ILLEGAL = 2266;

	public static final int INVALID_COMPONENT_CLASS = 2267;

	public static final int FUNCTIONLIB_HAS_NO_FUNCTION  = 2269;
	public static final int DUPLICATE_FUNCTIONLIB_NAME = 2270;
	public static final int FUNCTION_NOT_FOUND = 2272;
	public static final int DEBUG_EXCEPTION_BREAK = 2273;

	public static final int RUNNING_DIALOG = 2274;
	public static final int INVALID_FILE_PATTERN = 2275;
	public static final int CONFIRM_REMOVE_CONNECTED_LINK = 2276;

	public static final int COMPILE_ERROR = 2277;
	public static final int INVALID_CREATOR_CLASS = 2278;
	public static final int INVALID_FILENAME = 2279;
	public static final int FAIL_LOCK_FILE = 2280;

	public static final int PROPERTY_REQUIRED  = 2281;
	public static final int CONFIRM_UPDATE_FIELD  = 2282;
	public static final int JARINFO_NOT_FOUND  = 2283;
	public static final int COMPLETE_DOWNLOAD_JAR  = 2284;
	public static final int CONFIRM_CLEAR_BACKUP = 2285;
	public static final int CONFIRM_IMPORT_FIELDDEF = 2286;
	public static final int DIRECTORY_NOT_SELECTED = 2287;
	public static final int INVALID_DIRECTORY = 2288;
	public static final int CANNOT_CHANGE_STREAMPASSTHROUGH = 2289;
	public static final int CANNOT_CONNECT_DATABASE = 2290;
	public static final int COMPLETE_UNINSTALL_JAR  = 2291;

	public static final int CANNOT_MOVE_DIRECTORY  = 2292;
	public static final int CANNOT_MOVE_OPEN_FILE  = 2293;
	public static final int CANNOT_RENAME_FILE = 2294;
	public static final int FAIL_LOAD_LIBRARY = 2295;
	public static final int EXVAR_NOT_FOUND = 2296;
	public static final int CONNECTION_NOT_SET = 2297;

	public static final int CANNOT_DELETE_BINDER_CHILD = 2298;
	public static final int FAIL_CREATE_FILE_BY_LOCK = 2299;

	public static final int SPEC_TARGET_NOT_SELECTED = 2300;
	public static final int TABLE_NOT_FOUND = 2301;
	public static final int CHANGE_SELECTION_LINK_MODE = 2302;
	public static final int UPDATE_MULTIFILES = 2303;

	public static final int REPLACE_RESULT = 2304;
	public static final int REPLACE_CONFIRM = 2305;
	public static final int REPLACE_NOT_FOUND = 2306;
	public static final int REPLACE_SKIPED = 2307;
	public static final int REPLACE_EXECUTED = 2308;
	public static final int REPLACE_ERROR = 2309;
	public static final int REPLACE_NOT_ALLOWED = 2310;
	public static final int REPLACE_ALL_CONFIRM = 2311;
	public static final int REPLACE_BEFORE_AFTER = 2312;
	public static final int PASTE_FLOW_ERROR = 2313;

	public static final int PROJECT_UPDATE_START = 2314;
	public static final int COMPLETE_IMPORT_TEMPLATE = 2315;

	/**
	 * Here 3007 is declared before 3006. Only the numeric value matters, so reordering these lines
	 * changes nothing.
	 */
	public static final int TOO_MANY_SELECTED_FILES = 3001;
	public static final int SELECTED_FILETYPE_DIFFERENT = 3002;
	public static final int INVALID_DIFF_FILETYPE = 3003;
	public static final int DIFFERENCE_NOT_FOUND = 3004;
	public static final int DIFFCOMMAND_NOT_FOUND = 3005;
	public static final int MERGECOMMAND_NOT_FOUND = 3007;
	public static final int SAME_FILE_SELECTED = 3006;

	public static final int INVALID_DOMAIN_NAME = 4000;
	public static final int EMPTY_DELETE_ITEM = 4001;
	public static final int EMPTY_DELETEED_ITEM = 4002;

	public static final int EMPTY_TABLE_NAME = 4003;

	/**
	 * The instance is built during class initialisation. If the bundle cannot be found, getBundle
	 * throws MissingResourceException, which then surfaces as ExceptionInInitializerError on first
	 * use of the class. Every later access to the class then fails with NoClassDefFoundError.
	 */
	private static BuilderInfo _instance = new BuilderInfo();

	/**
	 * Every caller gets this same object, so message lookups share one bundle and one identifier.
	 */
	public static BuilderInfo getInstance() {
		return _instance;
	}

	/**
	 * The constructor is protected rather than private, so subclasses can be created. Each one
	 * still uses this class's name to locate the bundle, because the name comes from
	 * BuilderInfo.class and not from getClass().
	 */
	protected BuilderInfo() {
		// The bundle name comes from this class's qualified name, here
		// com.pelvonia.asteria.flowbuilder2.resource.BuilderInfoResourceBundle, so moving or
		// renaming the class changes which bundle is loaded. getBundle resolves it for the default
		// locale at construction time, and later locale changes do not affect this instance.
		super("FLBR", ResourceBundle.getBundle(BuilderInfo.class.getName() + "ResourceBundle"));
	}
}
