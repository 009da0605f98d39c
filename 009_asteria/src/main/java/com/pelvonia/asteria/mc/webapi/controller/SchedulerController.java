/*
 * Serves REST endpoints that read and update the scheduler configuration for two processes: the
 * scheduler service and the engine. Both endpoints load the "Scheduler" Ifx through
 * ConfigurationUtils and map the "schedulerService" and "schedulerEngine" keys to the
 * "SchedulerService" and "Engine" processes. The GET endpoint builds one nested DataMap per
 * requested process. The POST endpoint checks and writes each supplied section. Configuration,
 * parse and data errors are rethrown as RestException with error codes.
 */
package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.Ifx;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;

@McApiRoleClass(roles = McAccessRole.ADMINISTRATOR)
public class SchedulerController extends ControllerBase implements ConfigurationConst {
	@Api(url = "/configuration/get", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles = {McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
	public void getConfiguration() throws RestException {
		try {
			// The parameter is required, and ConfigurationUtils.hasProcess decides which of the
			// two sections it selects.
			String process = getParameter("process", true);
			logInfo(2901, process, false);
			DataMap configurationMap = new DataMap();
			Ifx ifx = ConfigurationUtils.getIfx("Scheduler");
			if (ConfigurationUtils.hasProcess(process, "schedulerService")) {
				IfxProcess ifxProcess = ifx.getIfxProcess("SchedulerService");
				DataMap schedulerServiceMap = new DataMap();
				ConfigurationUtils.readCommonProcessInfo(ifxProcess, schedulerServiceMap);
				configurationMap.putDataMap("schedulerService",schedulerServiceMap);
			}
			if (ConfigurationUtils.hasProcess(process, "schedulerEngine")) {
				IfxProcess ifxProcess = ifx.getIfxProcess("Engine");
				DataMap schedulerEngineMap = new DataMap();
				ConfigurationUtils.readCommonProcessInfo(ifxProcess, schedulerEngineMap);
				configurationMap.putDataMap("schedulerEngine",schedulerEngineMap);
			}
			// If neither section matched, the request fails with 2001 naming "process" rather than
			// returning an empty configuration.
			if (configurationMap.size()==0) {
				throw new RestException(2001, "process");
			}
			DataMap responseDataMap = new DataMap();	
			responseDataMap.putDataMap("configuration", configurationMap);		
			getContext().setResponseContents(new SuccessResponse(responseDataMap));
			logInfo(2902, process, false);
		} catch (ConfigurationException e) {
			throw new RestException(e);
		} catch (DataParseException e) {
			throw new RestException(5003,e);
		}
	}

	@Api(url = "/configuration/set", httpMethod = HttpMethod.POST)
	public synchronized void setConfiguration() throws RestException {
		try {
			logInfo(2903, false);
			DataMap requestData = getRequestContentsAsDataMap();
			// The "configuration" object is required, but both sections inside it are optional; an
			// object with neither section writes nothing and still succeeds.
			DataMap configurationMap = requestData.getDataMap("configuration", true);
			Ifx ifx = ConfigurationUtils.getIfx("Scheduler");
			DataMap schedulerServiceMap = configurationMap.getDataMap("schedulerService");
			if (schedulerServiceMap!=null) {
				IfxProcess ifxProcess = ifx.getIfxProcess("SchedulerService");
				// Worker size is checked before this section is written, and this section is
				// written before the engine section is examined.
				ConfigurationUtils.checkWorkerSize(schedulerServiceMap,ifxProcess);
				ConfigurationUtils.writeInfo(schedulerServiceMap, ifx,ifxProcess);
			}
			DataMap schedulerEngineMap = configurationMap.getDataMap("schedulerEngine");
			if (schedulerEngineMap!=null) {
				IfxProcess ifxProcess = ifx.getIfxProcess("Engine");
				ConfigurationUtils.checkWorkerSize(schedulerEngineMap,ifxProcess);	
				ConfigurationUtils.writeInfo(schedulerEngineMap, ifx,ifxProcess);
			}
			DataMap responseDataMap = new DataMap();					
			getContext().setResponseContents(new SuccessResponse(responseDataMap));
			logInfo(2904, false);
		} catch (ConfigurationException e) {
			throw new RestException(e);
		} catch (IllegalStateException e) {
			throw new RestException(2103, e);
		} catch (DataException e) {
			throw new RestException(2102, e);
		}
	}
}
