/*
 * Defines integer codes for messages raised while converting and compiling projects, flows,
 * components, fields, XML definitions, mappings, function libraries and checkpoint flows. It also
 * exposes a single shared formatter bound to the matching resource bundle. The codes are grouped
 * by range: values below 1000 mark progress steps, the Warning heading covers 1001 to 1107, the
 * Error heading starts at 2001, and 9003 and 9004 concern licensing. Every value in the class is
 * distinct, so any new code must avoid all existing numbers. The shared instance is built during
 * class initialization, so a missing bundle surfaces on first use of the class as an
 * ExceptionInInitializerError.
 */
package com.pelvonia.asteria.flowengine2.resource;

import java.util.ResourceBundle;

import com.pelvonia.asteria.util.resource.MessageFormatByResource;

public class CompileInfo extends MessageFormatByResource {

	/**
	 * Codes 1 to 5 belong to the conversion stage, which comes before the compile-stage progress
	 * codes that begin at 11.
	 */
	public static final int CONVERT_VERSION = 1;
	public static final int CONVERTER_READ = 2;
	public static final int CONVERTER_READ_END = 3;
	public static final int CONVERT_START = 4;
	public static final int CONVERT_END = 5;
	
	/**
	 * The tens digit groups these start and end pairs by level: 1x is project, 2x is flow, 3x is
	 * component. 23 to 25 extend the flow group with unlinked-component deletion.
	 */
	public static final int START_COMPILE_PROJECT = 11;
	public static final int END_COMPILE_PROJECT = 12;
	public static final int START_COMPILE_FLOW = 21;
	public static final int END_COMPILE_FLOW = 22;
	public static final int START_DELETE_UNLINKED_COMPONENT = 23;
	public static final int END_DELETE_UNLINKED_COMPONENT = 24;
	public static final int DELETE_LINK = 25;
	public static final int START_COMPILE_COMPONENT = 31;
	public static final int END_COMPILE_COMPONENT = 32;

	/**
	 * Order-check progress uses its own block at 101 to 104, apart from the compile progress
	 * codes.
	 */
	public static final int START_ORDER_CHECK = 101;
	public static final int ORDER_CHECK_EXECUTE = 102;
	public static final int ORDER_CHECK_BRANCH = 103;
	public static final int ORDER_CHECK_END = 104;

	/**
	 * These two informational codes sit in the 900s, outside every start and end group above.
	 */
	public static final int ELEMENT_INFO = 901;
	public static final int CONVERT_MACRO = 902;

	// Warning
	public static final int UNKNOWN_ELEMENT = 1001;
	/**
	 * The _W suffix marks the warning form of a condition. Several of these have an error
	 * counterpart in the 2000 range; for example, NAME_DUPLICATE_W is 1002 while NAME_DUPLICATE_E
	 * is 2015, and INVALID_PROPERTY_VALUE_W is 1006 while INVALID_PROPERTY_VALUE is 2035.
	 */
	public static final int NAME_DUPLICATE_W = 1002;
	public static final int UNKNOWN_PROPERTY = 1003;
	public static final int REQUIRED_PROPERTY_NULL = 1004;
	public static final int PROPERTY_DUPLICATE_W = 1005;
	public static final int INVALID_PROPERTY_VALUE_W = 1006;
	public static final int COMPONENT_COMPILER_WARNING = 1007;
	public static final int SUBFLOW_NOT_COMPILED = 1008;

	public static final int PARALLEL_FLOW_NOT_COMPILED = 1009;
	public static final int FLOW_CIRCULAR_REFERENCES = 1010;

	/**
	 * Within the warnings, the tens digit groups related codes: 102x flow, 103x property, 104x
	 * function, and 105x property macro.
	 */
	public static final int FAIL_COMPILE_FLOW = 1021;
	public static final int DELETE_UNLINKED_COMPONENT = 1022;
	public static final int NOT_LINKED_STATE_EXISTS = 1023;
	public static final int PROPERTY_NOT_FOUND = 1031;
	public static final int NOT_SUPPORTED_PROPERTY_W = 1032;
	public static final int REMOVE_UNLINKED_FUNCTION = 1041;
	public static final int FUNCTION_COMPILE_WARNING = 1042;

	public static final int IGNORE_UNKNOWN_LINK = 1043;

	// Property macro
	public static final int INVALID_PROPERTY_MACRO = 1051;
	public static final int CANT_USE_PROPERTY_MACRO = 1052;

	// Order check
	public static final int ORDER_CHECK_LOOP_WARNING = 1101;
	public static final int ORDER_CHECK_ABORT = 1102;

	// Deprecated
	public static final int DEPRECATED_COMPONENT = 1103;
	public static final int DEPRECATED_FUNCTION = 1104;

	// Function Output
	public static final int FUNCTION_OUTPUT_UNCERTAINTY = 1105;

	// Unsupported Deprecated
	public static final int DEPRECATED_COMPONENT_UNSUPPORTED = 1106;
	/**
	 * Warnings run 1101 to 1107 without gaps across the order check, deprecated, function output
	 * and unsupported deprecated headings. The next warning of this kind would therefore take
	 * 1108.
	 */
	public static final int DEPRECATED_FUNCTION_UNSUPPORTED = 1107;

	// Error
	public static final int INVALID_PROJECT = 2001;
	/**
	 * The error block numbers 2001 to 2057 without gaps, straight across the Flow, Component and
	 * Field headings. A new general error would therefore take 2058, not a number inside an
	 * existing heading.
	 */
	public static final int VERSION_MISMATCH = 2002;
	public static final int FAIL_LOAD_CONVERTER = 2003;
	public static final int FAIL_CONVERT_PROJECT = 2004;
	public static final int PROJECTID_NAME_MISMATCH = 2005;
	public static final int FAIL_GET_USER = 2006;
	public static final int FAIL_COMPILE_COMPONENT = 2007;
	public static final int DETECT_COMPILE_ERROR = 2008;

	public static final int PROJECT_HAVE_NOFLOW = 2009;

	public static final int CONNECTION_NOT_FOUND = 2010;
	public static final int ATTRIBUTE_NOT_FOUND = 2011;

	public static final int UNKNOWN_DATA_TYPE = 2012;
	public static final int INVALID_PROPERTY_TYPE = 2013;
	public static final int INVALID_DEFAULT_VALUE = 2014;
	public static final int NAME_DUPLICATE_E = 2015;
	public static final int COMPONENT_NOT_REGISTERED = 2016;

	// Flow
	public static final int FAIL_CREATE_LINK = 2017;
	public static final int TOO_MANY_ELEMENT = 2018;
	public static final int LINK_COMPONENT_NOT_FOUND = 2019;
	public static final int INVALID_EXIT_STATE = 2020;
	public static final int INVALID_SUBCONNECTOR = 2021;
	public static final int INVALID_FLOW = 2022;

	public static final int LINK_STREAM_MISMATCH = 2023;
	public static final int TOO_MANY_START = 2024;
	public static final int TOO_MANY_LINK = 2025;

	// Component
	public static final int INVALID_COMPONENT = 2026;

	public static final int PARTS_MISMATCH = 2027;
	// Field
	public static final int NAME_MISMATCH = 2028;
	public static final int UNKNOWN_PROPERTY_TYPE = 2029;
	public static final int OUTPUT_LINK_NOT_FOUND = 2030;
	public static final int END_COMPONENT_NOT_FOUND = 2031;
	public static final int UNKNOWN_STREAM_TYPE = 2032;
	public static final int NOT_SUPPORTED_PROPERTY = 2033;
	public static final int NOT_SUPPORTED_VALUE = 2034;
	public static final int INVALID_PROPERTY_VALUE = 2035;
	public static final int FIELD_NOT_SUPPORTED = 2036;
	public static final int FAIL_COMPILE_FIELD = 2037;
	public static final int FAIL_PARSE_NUMBER_ATTRIBUTE = 2038;

	public static final int INVALID_NAME = 2039;

	public static final int UNKNOWN_FIELD_TYPE = 2040;
	public static final int UNSUPPORTED_FIELD_TYPE = 2041;
	public static final int LINK_DUPLICATE = 2042;
	public static final int RECURSIVE_LINK_DEF = 2043;
	public static final int INVALID_SUBFLOW_NAME = 2044;

	public static final int EXECUTE_PATH_NOT_EXIST = 2045;
	public static final int COMPONENT_INFINITE_LOOP = 2046;

	public static final int INVALID_STREAM_TYPE = 2047;
	
	public static final int INVALID_RECORD_DELIMITER = 2048;
	
	public static final int UNSUPPORTED_SYSTEM_VARIABLES = 2049;
	
	public static final int COMPONENT_COMPILER_ERROR = 2050;
	
	public static final int REFERRED_FLOW_NOT_FOUND = 2051;
	
	public static final int INVALID_SUBFLOWCOMPONENT_PROPERTY = 2052;
	
	public static final int LOGSETTING_NOT_FOUND = 2053;
	
	public static final int INLINE_SUBFLOW_NOT_CLOSED = 2054;
	
	public static final int UNKNOWN_VARIABLES_TYPE = 2055;
	
	public static final int EXTERNAL_VARIABLES_MODIFIED = 2056;
	
	public static final int UNSUPPORTED_FIELD_TYPE_FIXEDLENGTH_DELIMITER = 2057;

	// XML
	public static final int NS_PREFIX_DUPLICATE = 2101;
	public static final int NS_URI_DUPLICATE = 2102;
	public static final int ATTRIBUTE_DUPLICATE = 2103;
	public static final int INDEXED_FIELD_REPEAT = 2104;
	public static final int UNDECLARED_NS_PREFIX = 2105;
	public static final int INVALID_NODETYPE = 2106;
	public static final int ROOT_FIELD_DUPLICATE = 2107;
	public static final int ROOT_FIELD_REPEAT = 2108;
	public static final int ROOT_FIELD_ATTRIBUTE = 2109;
	public static final int ATTRIBUTE_REPEAT = 2110;
	public static final int ATTRIBUTE_HAS_NO_CHILD = 2111;

	// Mapping
	public static final int FUNCTION_NOT_REGISTERED = 2201;

	public static final int INVALID_MAPPING_TYPE = 2202;
	public static final int ITEM_NOT_HAVE_PROPERTY = 2203;
	public static final int MAPPING_NOT_EXIST = 2204;
	public static final int INVALID_LINK_COUNT = 2205;
	public static final int INVALID_DIRECT_LINK = 2206;
	public static final int FUNCTION_NOT_FOUND = 2207;
	public static final int INVALID_FUNCTION_LINK = 2208;
	public static final int FUNCTION_INFINITE_LOOP = 2209;
	public static final int MAPPING_COMPONENT_NOT_SPECIFIED = 2210;
	public static final int MAPPING_FIELD_NOT_FOUND = 2211;
	public static final int INVALID_MAPPING_PROPERTY_TYPE = 2212;
	public static final int NOT_SUPPORTED_ITEM = 2213;
	public static final int FUNCTION_COMPILE_ERROR = 2214;
	public static final int FUNCTION_LINK_REQUIRED = 2215;
	public static final int INVALID_CONDITION_EXPR = 2216;

	public static final int DIFFERENT_STREAM_FIELD_DEFINITION = 2217;

	public static final int TOO_MANY_RESULTSET = 2301;

	// Function Library
	public static final int INVALID_FUNCTIONLIB = 2501;
	public static final int FAIL_COMPILE_COMPOSITE_FUNCTION = 2502;
	public static final int FUNCTION_OUTPUT_NOT_FOUND = 2503;

	// CheckPoint Flow
	public static final int CHECKPOINT_UNSUPPORT_ON_TRANSACTION = 2601;
	/**
	 * Checkpoint-flow errors are numbered 2601 to 2610 in an unbroken run.
	 */
	public static final int CHECKPOINT_UNSUPPORT_ON_MAIL_TRIGGER = 2602;
	public static final int CHECKPOINT_NEED_CHECKPOINT_START = 2603;
	public static final int CHECKPOINT_UNSUPPORT_ON_SUB_FLOW = 2604;
	public static final int CHECKPOINT_COMPONENT_UNSUPPORT_IN_PARALLEL = 2605;
	public static final int CHECKPOINT_COMPONENT_UNSUPPORT_IN_LOOP = 2606;
	public static final int CHECKPOINT_STATUS_MUST_UNIQUE = 2607;
	public static final int CHECKPOINT_NOT_ENABLED_ON_SERVER = 2608;
	public static final int CHECKPOINT_UNSUPPORT_ON_PARALLEL_FLOW = 2609;
	public static final int CHECKPOINT_RETRY_TIME_OVER = 2610;
	
	public static final int PARALLEL_UNSUPPORT_NEST = 2701;

	// License
	public static final int NO_ENTERPRISE_LICENSE = 9003;
	/**
	 * License codes stand alone at 9003 and 9004, far above every other group.
	 */
	public static final int NO_STANDARD_LICENSE = 9004;

	/**
	 * Created eagerly during class initialization, which the JVM runs once per class loader. Every
	 * getInstance call therefore returns this same object, without any synchronization.
	 */
	private static CompileInfo _instance = new CompileInfo();

	/**
	 * Returns the one shared formatter. Callers hold no instance of their own, so they all see the
	 * same bundle chosen for the default locale at load time.
	 */
	public static CompileInfo getInstance() {
		return _instance;
	}

	/**
	 * Protected rather than private, so subclasses and code in the same package can create further
	 * instances, each repeating the bundle lookup. Other callers go through getInstance.
	 */
	protected CompileInfo() {
		// The bundle base name is the class name plus "ResourceBundle", for example
		// com.pelvonia.asteria.flowengine2.resource.CompileInfoResourceBundle. getBundle uses the
		// default locale, so a _zh_CN variant of that name is chosen when the default locale is
		// zh_CN. The lookup runs once, here.
		super("FLCP", ResourceBundle.getBundle(CompileInfo.class.getName() + "ResourceBundle"));
	}
}
