/*
 * Integer keys that UI code passes to a Context to fetch display strings and button ids, as in
 * context.getString(RC_CREATE). The values fall into ranges: 100s for general labels and actions,
 * 150s for listing states, 200s for item kinds, 300s for messages and 400 for selection.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.s3.plugin;

import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.PluginBase;

/**
 * UI에 사용하는 문자열 key code
 */
public class PluginUI implements PluginBase {

	// common strings
	public static final int RC_OBJECT_BROWSER_NAME			= 100;
	public static final int RC_OK							= 111;
	public static final int RC_CANCEL						= 112;
	/**
	 * RC_CREATE and RC_CLOSE are compared with parsed button action commands in InputBucketDialog,
	 * so their values must stay distinct.
	 */
	public static final int RC_CREATE						= 113;
	public static final int RC_CLOSE						= 114;
	public static final int RC_CREATE_BUCKET				= 115;
	public static final int RC_DELETE_BUCKET				= 116;
	public static final int RC_DELETE_OBJECT				= 117;
	public static final int RC_BUCKET_NAME					= 141;
	public static final int RC_OBJECT_NAME					= 142;
	
	public static final int RC_BUCKET						= 201;
	public static final int RC_OBJECT						= 202;
	
	public static final int RC_NO_CONTENTS					= 150;
	public static final int RC_NEXT_CONTENTS				= 151;

	public static final int RC_INVALID_CONNECTION			= 300;
	public static final int RC_NEW_CREATE_MESSAGE			= 301;
	public static final int RC_CONFIRM_DELETE				= 302;
	/**
	 * Its string is used as a String.format pattern with the field label as the only argument.
	 */
	public static final int RC_REQUIRED_FIELD				= 303;
	
	public static final int RC_SELECT_BUCKET				= 304;
	public static final int RC_SELECT_OBJECT				= 305;
	public static final int RC_CONFIRM_DELETE_OBJECT		= 306;
	public static final int RC_OBJECT_NOT_FOUND				= 307;

	public static final int RC_CONNECTION_NOT_FOUND   		= 308;
	public static final int RC_FAILED_TO_GET_INFORMATION	= 309;
	
	public static final int RC_NO_SELECTION					= 400;
	
}
