/*
 * Shares one lazily loaded resource bundle and a set of distinct integer message codes with every
 * class that implements or references this interface.
 */
package com.pelvonia.asteria.command.resource;

import java.util.ResourceBundle;

public interface CommandInfo
{
	/**
	 * The bundle's base name is this interface's fully qualified name plus "ResourceBundle";
	 * loading happens once, at interface initialization, and a missing bundle throws
	 * MissingResourceException there.
	 */
	public static ResourceBundle resource = ResourceBundle.getBundle( CommandInfo.class.getName() + "ResourceBundle" );

	static final int UNKNOWN_PARAMETER = 1;

	static final int HELP_TIMING = 101;

	static final int HELP_SPOOL = 102;

	static final int NEED_SPOOL_FILENAME = 103;

	static final int HELP_SET = 104;

	static final int SET_UNKNOWN_NAME = 105;

	static final int HELP_SCRIPT = 106;

	static final int HELP_QUIT = 107;

	static final int HELP_ALIAS = 108;

	static final int UNKNOWN_ALIAS = 109;

	static final int HELP_CLEAR = 110;

	static final int HELP_LIST = 111;

	static final int HELP_HELP = 112;
	static final int HELP_UNKNOWN_COMMAND = 113;

	static final int INVALID_ARGUMENT_COUNT = 2001;
}
