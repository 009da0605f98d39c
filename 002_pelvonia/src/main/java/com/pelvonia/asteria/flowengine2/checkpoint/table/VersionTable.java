/*
 * Names the FS_VERSION table and its columns; FIELD_SERVER_WARP_VERSION maps to SERVER_VERSION,
 * unlike ServerTable's SERVERVERSION.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.table;

public class VersionTable {

	public static String TABLE_NAME                 = "FS_VERSION";

	public static final String FIELD_SERVER_ID			= "SERVERID";
	public static final String FIELD_SERVER_WARP_VERSION= "SERVER_VERSION";
	public static final String FIELD_TABLE_CREATED		= "CREATED";
}
