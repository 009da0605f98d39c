/*
 * Builds a fixed list of five checkpoint services: a heartbeat, one retry service per request
 * queue type (default and high priority), server recovery and request recovery. setProperties
 * configures each one from the keys under "service.<name>.", and an executor reads them back by
 * index through count and getService.
 */
package com.pelvonia.asteria.flowengine2.checkpoint.service;

import com.pelvonia.asteria.flowengine2.flow.configuration.FlowServiceXconf;
import com.pelvonia.asteria.flowengine2.framework.RequestQueue;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckPointServices {
	public static final String SERVICE_SEPARATOR = ".";

	private static final String SERVICE = "service";
	private static final String INTERVAL = "interval";
	private static final int DEFAULT_INTERVAL = 1000;

	private final List<CheckPointService> _serviceList =
			new ArrayList<CheckPointService>();

	public CheckPointServices() {
		_serviceList.add(new HeartbeatService());
		_serviceList.add(new RetryService(RequestQueue.TYPE.DEFAULT));
		_serviceList.add(new RetryService(RequestQueue.TYPE.HIGH_PRIORITY));
		_serviceList.add(new ServerRecoveryService());
		_serviceList.add(new RequestRecoveryService());
	}

	/**
	 * Each service reads only its own "service.<name>." prefix, so two services that report the
	 * same name would receive identical settings.
	 */
	public void setProperties(FlowServiceXconf xconf) {
		for (CheckPointService checkPointService : _serviceList) {
			String service = checkPointService.getName();
			String servicePrefix =
					SERVICE + SERVICE_SEPARATOR + service + SERVICE_SEPARATOR;

			String interval = xconf.get(servicePrefix + INTERVAL);

			Map<String, String> properties = xconf.getProperties(servicePrefix);

			checkPointService.setInterval(getInterval(interval));
			checkPointService.setProperties(properties);
		}
	}

	public int count() {
		return _serviceList.size();
	}

	/**
	 * Valid indexes run from 0 to count() minus one, in the order the constructor added the
	 * services.
	 */
	public CheckPointService getService(int no) {
		return _serviceList.get(no);
	}

	/**
	 * An empty or missing value yields 1000; otherwise the setting is taken as seconds and scaled,
	 * so "5" becomes 5000. A non-numeric value makes Integer.parseInt throw NumberFormatException
	 * out of setProperties.
	 */
	private int getInterval(String interval) {
		if (StringUtil.isEmpty(interval)) {
			return DEFAULT_INTERVAL;
		}

		return Integer.parseInt(interval) * 1000;
	}
}
