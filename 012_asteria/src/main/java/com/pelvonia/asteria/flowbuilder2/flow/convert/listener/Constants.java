/*
 * Shared identifiers for the mapper tree: integer kind codes for stream definitions, the property
 * name under which a component keeps its mapper variables, and two-letter serialize ids for each
 * mapping root.
 */
package com.pelvonia.asteria.flowbuilder2.flow.convert.listener;

public interface Constants {

	public static final int SD_SINGLE = 0x87;
	public static final int SD_RECORD = 0x38;
	public static final int SD_FIXED = 0x40;
	public static final int SD_XML = 0x100;

	public static final String MAPPER_VARIABLES_NAME = "Variables";

	public static final String ID_STREAM = "SD";
	public static final String ID_COMPONENT = "CP";
	public static final String ID_MAPPER_VARIABLES = "MV";
	public static final String ID_FLOW_VARIABLES = "FV";
	public static final String ID_EXTERNAL_VARIABLES = "EV";
	public static final String ID_CONSTANTS = "CN";
	public static final String ID_REQUEST_VARIABLES = "RV";
	public static final String ID_SESSION_VARIABLES = "SV";
	public static final String ID_APPLICATION_VARIABLES = "AV";
	public static final String ID_SYSTEM_VARIABLES = "YV";
	public static final String ID_UNKNOWN = "UN";

	/**
	 * Prefixed ids are joined with a colon, so ID_STREAM_FIELD is "SD:F" and ID_RECORD_COUNT is
	 * "SD:COUNT".
	 */
	public static final String PREFIX_STREAM = ID_STREAM + ":";
	public static final String PREFIX_COMPONENT = ID_COMPONENT + ":";

	public static final String ID_STREAM_FIELD = PREFIX_STREAM + "F";
	public static final String ID_STREAM_VARIABLES = PREFIX_STREAM + "V";
	public static final String ID_RECORD_NO = PREFIX_STREAM + "NO";
	public static final String ID_RECORD_COUNT = PREFIX_STREAM + "COUNT";

	/**
	 * Unknown-node ids start with "UN:", giving "UN:SD" and "UN:CP", while stream fields and
	 * variables use the short forms "UN:SF" and "UN:SV".
	 */
	public static final String ID_UNKNOWN_STREAM = ID_UNKNOWN + ":" + ID_STREAM;
	public static final String ID_UNKNOWN_STREAM_FIELD = ID_UNKNOWN + ":SF";
	public static final String ID_UNKNOWN_STREAM_VARIABLES = ID_UNKNOWN + ":SV";
	public static final String ID_UNKNOWN_COMPONENT = ID_UNKNOWN + ":" + ID_COMPONENT;

}
