/*
 * Holds the SDK generation settings in static fields that every caller shares. It also maps
 * between property type names, Value type constant names and stream type flags for generated
 * source. setupProfile loads the three settings from a UserProfile, and collectProfile writes them
 * back under the same keys, so loading before use and collecting before the profile is saved keeps
 * the two in step. The path getters return forward-slash forms, and escapeXML encodes the five XML
 * special characters.
 */
package com.pelvonia.asteria.flowbuilder2.sdk;

import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;

public class SDKUtil {
	private static final String TYPE_BOOLEAN = "Value.TYPE_BOOLEAN";
	private static final String TYPE_INTEGER = "Value.TYPE_INTEGER";
	private static final String TYPE_DOUBLE = "Value.TYPE_DOUBLE";
	private static final String TYPE_DECIMAL = "Value.TYPE_DECIMAL";
	private static final String TYPE_STRING = "Value.TYPE_STRING";
	private static final String TYPE_DATETIME = "Value.TYPE_DATETIME";
	private static final String TYPE_BINARY = "Value.TYPE_BINARY";
	
	/**
	 * Both flags start as true, and setupProfile also falls back to true when the profile has no
	 * value for the key.
	 */
	private static boolean B_IMPORT = true;
	private static boolean B_TRY = true;
	private static String ASTERIA_HOME = null;
	
	public static void collectProfile(UserProfile profile) {
		profile.set("SDK.useDefaultImport", B_IMPORT);
		profile.set("SDK.useTryCatch", B_TRY);
		profile.set("SDK.asteriaHome", ASTERIA_HOME);
	}
	public static void setupProfile(UserProfile profile) {
		B_IMPORT = profile.getBoolean("SDK.useDefaultImport",true);
		B_TRY = profile.getBoolean("SDK.useTryCatch",true);
		// This may leave ASTERIA_HOME null, which getAsteriaHome turns into an empty string.
		ASTERIA_HOME = profile.getString("SDK.asteriaHome");
	}
	
	public static boolean isUseDefaultImport() {
		return B_IMPORT;
	}
	public static void setUseDefaultImport(boolean useDefaultImport) {
		B_IMPORT = useDefaultImport;
	}
	
	public static boolean isUseTryCatch() {
		return B_TRY;
	}
	public static void setUseTryCatch(boolean useTryCatch) {
		B_TRY = useTryCatch;
	}
	
	public static String getAsteriaHome() {
		// Null becomes an empty string, and backslashes become slashes, so a\b is returned as a/b.
		if ( ASTERIA_HOME == null ) {
			return "";
		}
		return ASTERIA_HOME.replace('\\', '/');
	}
	public static void setAsteriaHome(String asteriaHome) {
		ASTERIA_HOME = asteriaHome;
	}
	
	public static String getDesignerHome() {
		String ret = ClientPathManager.getInstallPath();
		return ret.replace('\\', '/');
	}
	
	public static String getUserHome() {
		String ret = ClientPathManager.getUserRootPath();
		return ret.replace('\\', '/');
	}
	
	/**
	 * Only the listed names are matched, case-sensitively, and any other name or null falls to the
	 * string constant, so "float" yields "Value.TYPE_STRING". The result is a constant name
	 * written as source text, not a Value type.
	 */
	public static String propertyTypeToValueType(String type) {
		if ( "boolean".equals(type) ) {
			return TYPE_BOOLEAN;
		}
		else if ( "int".equals(type) ) {
			return TYPE_INTEGER;
		}
		else if ( "double".equals(type) ) {
			return TYPE_DOUBLE;
		}
		else if ( "datetime".equals(type) || "date".equals(type) || "time".equals(type) ) {
			return TYPE_DATETIME;
		}
		
		return TYPE_STRING;
	}
	
	public static String valueTypeToPropertyType(String valueType) {
		// A name that does not parse comes back as null here and becomes "string".
		Value.Type type = Value.strToType(valueType);
		if ( type == null ) {
			return "string";
		}
		
		if ( type == Value.TYPE_BOOLEAN ) {
			return "boolean";
		}
		else if ( type == Value.TYPE_INTEGER || type == Value.TYPE_DECIMAL ) {
			return "int";
		}
		else if ( type == Value.TYPE_DATETIME ) {
			return "datetime";
		}
		
		return "string";
	}
	
	public static String streamFormatToSymbol(int type) {
		// 1023 has all ten bits checked below set, so the full set collapses to StreamType.ALL
		// instead of ten joined names.
		if ( type == 1023 ) {
			return "StreamType.ALL";
		}
		
		// Names are collected in ascending bit order and joined with "|", so 3 yields
		// "StreamType.BINARY|StreamType.TEXT", and bits above 0x200 are ignored.
		ArrayList list = new ArrayList();
		
		if ( (type & 1) == 1 ) {
			list.add("BINARY");
		}
		if ( (type & 2) == 2 ) {
			list.add("TEXT");
		}
		if ( (type & 4) == 4 ) {
			list.add("HTML");
		}
		if ( (type & 8) == 8 ) {
			list.add("PARAMETER_LIST");
		}
		if ( (type & 0x10) == 0x10 ) {
			list.add("RECORDS");
		}
		if ( (type & 0x20) == 0x20 ) {
			list.add("CSV");
		}
		if ( (type & 0x40) == 0x40 ) {
			list.add("FIXED_STRING");
		}
		if ( (type & 0x80) == 0x80 ) {
			list.add("MIME");
		}
		if ( (type & 0x100) == 0x100 ) {
			list.add("XML");
		}
		if ( (type & 0x200) == 0x200 ) {
			list.add("JSON");
		}

		// This is reached for 0, or for a value with only bits above 0x200 set.
		if ( list.size() == 0 ) {
			return "StreamType.UNKNOWN";
		}
		
		StringBuffer buf = new StringBuffer();
		for ( int i = 0; i < list.size(); i++ ) {
			if ( i != 0 ) {
				buf.append("|");
			}
			buf.append("StreamType.").append(list.get(i));
		}
		
		return buf.toString();
	}
	
	/**
	 * Null is returned unchanged. Text that is already escaped is escaped again, e.g. "&lt;"
	 * becomes "&amp;lt;".
	 */
	public static String escapeXML(String text) {
		if ( text == null ) {
			return text;
		}
		
		StringBuilder buf = new StringBuilder(text.length());
		for ( int i = 0; i < text.length(); i++ ) {
			char ch = text.charAt(i);
			
			switch(ch) {
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '&':
				buf.append("&amp;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			case '\'':
				buf.append("&apos;");
				break;
			default:
				buf.append(ch);
				break;
			}
		}
		
		return buf.toString();
	}
}
