/*
 * Declares int identifiers, which are implicitly public static final as interface fields, grouped
 * by value range: 1–55 in blocks of ten, one block per titled section, then 101, then 1001–2013
 * for input, output and stream settings.
 */
package com.pelvonia.asteria.flowbuilder2.resource;

public interface SDKConstants {
	int	TITLE_BASIC				=	1;
	int	INPUT_NAME				=	2;
	int	INPUT_DISPLAY_NAME		=	3;
	int	SELECT_ICONFILE			=	4;
	int	SELECT_CATEGORY			=	5;
	int	INPUT_TOOLTIP			=	6;
	
	int TITLE_CLASS				=	11;
	int	INPUT_CLASS_NAME		=	12;
	int	INPUT_PACKAGE_NAME		=	13;
	int	GENERATE_BUILD_FILE		=	14;
	int	INPUT_JAR_NAME			=	15;
	int SELECT_OUTPUT_DIRECTORY	=	16;
	
	int TITLE_PROPERTY			=	21;
	int DESC_PROPERTY			=	22;
	int DESC_CHOICE				=	23;
	int USE_EDIT_PROPERTY		=	24;
	
	int TITLE_SOURCE			=	31;
	int	INPUT_IMPORT			=	32;
	int	INPUT_SOURCE			=	33;
	
	int	TITLE_ADVANCED_SETTING	=	41;	
	int	USE_DEFAULT_IMPORT		=	42;
	int	USE_TRY_CATCH			=	43;
	
	int TITLE_BUILD				=	51;
	int INPUT_VERSION			=	52;
	int BUILD_NOW				=	53;
	int	SELECT_ASTERIA_HOME		=	54;
	int DESC_PROPNAME			=	55;
	
	/**
	 * 101 lies outside the 1–55 blocks, so it cannot collide with any section item.
	 */
	int INVALID_OUTPUT_DIR		=	101;
	
	/**
	 * Every value in this interface is distinct, so each one names a single item.
	 */
	int TITLE_INOUT				=	1001;
	int INPUT_MIN_INPUT			=	1002;
	int INPUT_MAX_INPUT			=	1003;
	int INPUT_OUTPUT			=	1004;
	
	int TITLE_INPUT_STREAM		=	2001;
	int	USE_STREAM_PASSTHROUGH	=	2002;
	int	INPUT_STREAM_COUNT		=	2003;
	int	SELECT_ACCEPT_INPUT		=	2004;
	int SELECT_DEFAULT_INPUT	=	2005;
	
	int TITLE_OUTPUT_STREAM		=	2011;
	int	SELECT_ACCEPT_OUTPUT	=	2012;
	int SELECT_DEFAULT_OUTPUT	=	2013;
}
