/*
 * Exposes one shared static logger, built once when the class first loads.
 */
package com.pelvonia.asteria.flowengine2.trigger2.polling;

import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;

/**
 * Shared logger for the mail service.
 */
public class MailUtil
	{
	/**
	 * Logs under the fixed MailService category, using the engine info singleton.
	 */
	public static final Logger log = new Logger("com.pelvonia.asteria.flow.MailService", EngineInfo.getInstance());
	}
