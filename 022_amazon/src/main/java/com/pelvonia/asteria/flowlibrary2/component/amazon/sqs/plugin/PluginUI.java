/*
 * Integer resource ids for the SQS queue browser. QueueListPane and QueuePropertyAdapter pass them
 * to the context's getString for labels and messages, and to getId for button action commands.
 * actionPerformed tells OK from Cancel only by comparing parsed numbers, so RC_OK and RC_CANCEL
 * must stay distinct.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin;

import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.PluginBase;

public class PluginUI implements PluginBase {
	public static final int RC_QUEUE_BROWSER_NAME = 100;
	public static final int RC_OK = 111;
	public static final int RC_CANCEL = 112;
	public static final int RC_CREATE = 113;
	public static final int RC_CLOSE = 114;
	public static final int RC_CREATE_QUEUE = 115;
	public static final int RC_DELETE_QUEUE = 116;
	public static final int RC_RELOAD_QUEUE = 117;
	public static final int RC_QUEUE_NAME = 141;
	public static final int RC_NAME = 161;
	public static final int RC_VALUE = 162;
	public static final int RC_QUEUE = 201;
	public static final int RC_NO_CONTENTS = 150;
	public static final int RC_NEXT_CONTENTS = 151;
	public static final int RC_INVALID_CONNECTION = 300;
	public static final int RC_NEW_CREATE_MESSAGE = 301;
	public static final int RC_CONFIRM_DELETE = 302;
	public static final int RC_REQUIRED_FIELD = 303;
	/**
	 * Shown by doSetupComponent when OK is pressed with no queue row selected.
	 */
	public static final int RC_SELECT_ROW = 304;
	public static final int RC_CONNECTION_NOT_FOUND = 305;
	public static final int RC_NO_SELECTION = 400;
}
