/*
 * Maps URL triggers to and from request data, adding the URL, the HTTP and HTTPS switches and a
 * session lifetime to the fields the base converter handles. Output casts the trigger to
 * URLTrigger, so only URL triggers may be passed in. On input, checkValid reads the protocol
 * switches and looks up the matching listener processes before createTrigger builds the trigger.
 */
package com.pelvonia.asteria.mc.webapi.trigger;

import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowengine2.trigger2.URLTrigger;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.FlowServiceIfx;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.ListenerIfxProcess;

public class UrlTriggerConverter extends TriggerConverter {
	/**
	 * Session lifetime used when the request has no sessionTimeOut value.
	 */
	private static final int DEFAULT_SESSION_TIME_OUT = 1800;

	@Override
	protected void setBasicInfoToMap(DataMap info, Trigger trigger) {
		// Any other Trigger subtype fails this cast with ClassCastException.
		info.putString("url", ((URLTrigger)trigger).getURL());
	}

	@Override
	protected void setDetailInfoToMap(DataMap info, Trigger trigger) {
		URLTrigger urlTrigger = (URLTrigger)trigger;
		info.putBoolean("enableHttp", urlTrigger.isHttp());
		info.putBoolean("enableHttps", urlTrigger.isHttps());
		info.putNumber("sessionTimeOut", urlTrigger.getSessionLifetime());
	}

	@Override
	protected Trigger createTrigger(DataMap dataMap, TriggerObject triggerObject, Trigger oldTrigger)
			throws DataException {
		String url = dataMap.getString("url", true);
		// oldTrigger is not consulted, so a new URLTrigger is built on every call.
		URLTrigger newTrigger = new URLTrigger(url, triggerObject);
		newTrigger.setHttp(dataMap.getBoolean("enableHttp", true));
		newTrigger.setHttps(dataMap.getBoolean("enableHttps", true));
		// The request number is narrowed with longValue, so a value such as 90.7 becomes 90.
		newTrigger.setSessionLifetime(dataMap.getNumber("sessionTimeOut", DEFAULT_SESSION_TIME_OUT).longValue());

		return newTrigger;
	}

	@Override
	protected void checkValid(DataMap dataMap, McUser user) throws DataException, RestException {
		try {
			boolean enableHttp = dataMap.getBoolean("enableHttp", true);
			boolean enableHttps = dataMap.getBoolean("enableHttps", true);

			if (enableHttp || enableHttps) {
				// Configuration is read only when at least one protocol is switched on.
				FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();

				if (enableHttp) {
					ListenerIfxProcess httpProcess = (ListenerIfxProcess) flowServiceIfx.getIfxProcess("FlowService-HTTPD");

					if (!httpProcess.getEnable()) {
						// 비활성 상태여도 별도 처리는 하지 않는다.
					}
				}

				if (enableHttps) {
					ListenerIfxProcess httpsProcess = (ListenerIfxProcess) flowServiceIfx.getIfxProcess("FlowService-SSL");

					if (!httpsProcess.getEnable()) {
						// 비활성 상태여도 별도 처리는 하지 않는다.
					}
				}
			}

		} catch(ConfigurationException e) {
			// A configuration lookup failure is surfaced as a RestException.
			throw new RestException(e);
		}
	}
}
