/*
 * Parses trigger registration options of the form -key:value, starting at a given index, into an
 * Option. User, password, mode, name, description and session lifetime are accepted for every
 * trigger type. -protocol: is accepted only for "url" and -includeSubdir: only for "ftp". For
 * "ftp", any other unrecognised argument is ignored; for other types it throws
 * UnknownParameterException. A later occurrence of the same key overrides an earlier one.
 */
package com.pelvonia.asteria.flowengine2.client.command;

import com.pelvonia.asteria.command.CommandException;
import com.pelvonia.asteria.command.UnknownParameterException;

class TriggerUtil {
	
	private static final String USER_PREFIX= "-user:";
	private static final String PASSWORD_PREFIX= "-password:";
	private static final String MODE_PREFIX= "-mode:";
	private static final String NAME_PREFIX= "-name:";
	private static final String DESCRIPTION_PREFIX= "-description:";
	private static final String SESSIONLIFETIME_PREFIX= "-sessionlifetime:";
	private static final String PROTOCOL_PREFIX= "-protocol:";
	private static final String INCLUDE_SUBDIR_PREFIX = "-includeSubdir:";
	
	/**
	 * Defaults applied when an option is absent: mode "normal", empty password, session lifetime
	 * 30*60 = 1800, and both protocols enabled.
	 */
	public static class Option {
		String mode= "normal";
		String username= null;
		String password= "";
		String name= null;
		String description= null;
		long sessionLifetime= 30 * 60; // 30minutes
		boolean bHttp= true;
		boolean bHttps= true;
		boolean bIncludeSubdir = false;
	}

	public static Option parseOption(String type, String[] args, int start) throws CommandException {
		Option ret= new Option();
		
		boolean bProtocol= false;
		for (int i= start; i < args.length; i++) {
			String option= args[i];
			if (option.startsWith(USER_PREFIX)) {
				ret.username= option.substring(USER_PREFIX.length());
			} else if (option.startsWith(PASSWORD_PREFIX)) {
				ret.password= option.substring(PASSWORD_PREFIX.length());
			} else if (option.startsWith(MODE_PREFIX)) {
				ret.mode= option.substring(MODE_PREFIX.length());
			} else if (option.startsWith(NAME_PREFIX)) {
				ret.name= option.substring(NAME_PREFIX.length());
			} else if (option.startsWith(DESCRIPTION_PREFIX)) {
				ret.description= option.substring(DESCRIPTION_PREFIX.length());
			} else if (option.startsWith(SESSIONLIFETIME_PREFIX)) {
				String value= option.substring(SESSIONLIFETIME_PREFIX.length());
				ret.sessionLifetime= SchedulerUtil.parseInterval(value);
			} else if (type.equals("url")) {
				if (!option.startsWith(PROTOCOL_PREFIX)) {
					throw new UnknownParameterException(option);
				}
				// The first -protocol: clears both flags, so only the protocols listed are
				// enabled; "-protocol:https" alone gives http off and https on, and adding
				// "-protocol:http" turns both on.
				if (!bProtocol) {
					ret.bHttp= false;
					ret.bHttps= false;
					bProtocol= true;
				}
				String value= option.substring(PROTOCOL_PREFIX.length());
				if ("http".equalsIgnoreCase(value)) { //$NON-NLS-1$
					ret.bHttp= true;
				} else if ("https".equalsIgnoreCase(value)) { //$NON-NLS-1$
					ret.bHttps= true;
				} else {
					throw new UnknownParameterException(option);
				}
			} else if (type.equals("ftp")) {
				if (option.startsWith(INCLUDE_SUBDIR_PREFIX)) {
					// Boolean.valueOf yields true only for "true" in any case; "yes" or "1" gives
					// false.
					ret.bIncludeSubdir= Boolean.valueOf(option.substring(INCLUDE_SUBDIR_PREFIX.length()));
				}
			} else {
				throw new UnknownParameterException(option);
			}
		}
		return ret;
	}
}
