package com.pelvonia.asteria.mc.webapi.controller;

import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.framework.MonitorItem;
import com.pelvonia.asteria.framework.MonitorProcessInfo;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.mc.webapi.ConfigurationConst;
import com.pelvonia.asteria.mc.webapi.DataArray;
import com.pelvonia.asteria.mc.webapi.DataException;
import com.pelvonia.asteria.mc.webapi.DataMap;
import com.pelvonia.asteria.mc.webapi.DataMapArray;
import com.pelvonia.asteria.mc.webapi.McApiRoleClass;
import com.pelvonia.asteria.mc.webapi.McApiRoleMethod;
import com.pelvonia.asteria.mc.webapi.response.SuccessResponse;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McAccessRole;
import com.pelvonia.asteria.mc.webapi.util.CommonUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.Amx;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.OptionsInfo;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.AmxProcess;
import com.pelvonia.asteria.monitor.Control;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.HttpMethod;

import java.util.Arrays;
import java.util.Objects;

/**
 * The RestController class for handling service-related API requests.
 * <p>
 * The ServiceController class provides a set of REST API endpoints for listing services, reading and
 * updating their configuration, controlling them and reading their running information.
 * </p>
 * @see        ControllerBase
 */
@McApiRoleClass(roles={McAccessRole.ADMINISTRATOR})
public class ServiceController extends ControllerBase implements ConfigurationConst {

    /**
     * This method retrieves a list of available services and returns it as a {@link DataMap} object
     * within the {@code SuccessResponse}. The {@code DataMap} object contains an array of service objects,
     * each containing information about a service, such as the name and status of the service.
     * Services requiring a license that is not present are left out.
     * <p>
     * Response Example(in case of successful process)
     * <pre>
     * {@code
     *   {
     *     "result": "SUCCESS",
     *     "data": {
     *       "service": [{
     *           "name": "service1",
     *           "autoStart": true,
     *           "external": false,
     *           "status": "RUN",
     *           "moduleNo": "module1234"
     *         }
     *       ]
     *     }
     *   }
     * }
     * </pre>
     * @throws RestException if a configuration error occurs.
     */
	@Api(url = "/list", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles={McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
	public void list() throws RestException {
		// Start and end are logged without a service name, because this call covers every service.
		this.logInfo(2501, false);
		try {
			DataArray<DataMap> serviceArray = new DataMapArray();

			// Every configured service is listed unless hasLicense excludes it. The serviceId is
			// left out of this listing.
			for (Amx amx : ConfigurationUtils.getAmxList()) {
				AmxProcess process = amx.getAmxProcess();
				if(this.hasLicense(process.getServiceName())) {
					serviceArray.add(this.createServiceInfoMap(process, false));
				}
			}

			DataMap dataMap = new DataMap();
			dataMap.putDataArray("service", serviceArray);
			this.getContext().setResponseContents(new SuccessResponse(dataMap));
		} catch (ConfigurationException e) {
			throw new RestException(e);
		}
		this.logInfo(2502, false);
	}

    /**
     * Retrieves the information of the service with the given name.
     * <p>
     * The service name is passed as the "service" request parameter.
     * <pre>
     * {@code
     *   {
     *     "result": "SUCCESS",
     *     "data": {
     *       "service": {
     *         "serviceId": "service_id",
     *         "name": "service_name",
     *         "autoStart": true,
     *         "external": false,
     *         "status": "RUN",
     *         "moduleNo": "moduleNo"
     *       }
     *     }
     *   }
     * }
     * </pre>
     * @throws RestException if the service does not exist or a configuration error occurs.
     * @see ControllerBase#getParameter(String, boolean)
     */
	@Api(url = "/show", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles={McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
	public void show() throws RestException {
		try {
			String serviceName = this.<String>getParameter("service", true);
			// Logged after the parameter is read, so the entry can carry the service name.
			this.logInfo(2503, serviceName, false);
			// A configuration without a process is reported as 2001, together with the requested
			// name.
			AmxProcess process = ConfigurationUtils.getAmx(serviceName).getAmxProcess();
			if(process == null) {
				throw new RestException(2001, serviceName);
			}
			DataMap dataMap = new DataMap();
			dataMap.putDataMap("service", this.createServiceInfoMap(process, true));
			this.getContext().setResponseContents(new SuccessResponse(dataMap));

			this.logInfo(2504, serviceName, false);
		} catch (ConfigurationException e) {
			throw new RestException(e);
		}
	}
	/**
	 * Retrieves the configuration of a service with a given service name.
	 * <p>
	 * The name of the service is passed as the "service" request parameter. The response also contains
	 * the maximum memory of the current runtime as "defaultMaxMemory".
	 * </p>
	 * @throws RestException If the service name is not provided or if the service name does not exist
	 * @see ControllerBase#getParameter(String, boolean)
	 */
	@Api(url = "/configuration/get", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles={McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
	public void getConfiguration() throws RestException {
		try {
			String serviceName = this.<String>getParameter("service", true);
			this.logInfo(2505, serviceName, false);
			AmxProcess process = ConfigurationUtils.getAmx(serviceName).getAmxProcess();
			if(process == null) {
				throw new RestException(2001, serviceName);
			}

			// The stored option string is parsed into a map, and defaultMaxMemory is added to that
			// map.
			String options = process.getOptions();
			OptionsInfo optionsInfo = new OptionsInfo(options);
			DataMap dataMap = optionsInfo.getDataMap();
			// This is the limit of the JVM serving this request, not of the service's own process.
			// Runtime reports Long.MAX_VALUE if there is no limit.
			dataMap.putNumber("defaultMaxMemory", Runtime.getRuntime().maxMemory());
			this.getContext().setResponseContents(new SuccessResponse(dataMap));
			this.logInfo(2506, serviceName, false);
		} catch (ConfigurationException e) {
			throw new RestException(e);
		}
	}

	/**
	 * Sets the options of the service with the given service name from the request body and writes the configuration.
	 * The service name is passed as the "service" request parameter.
	 * @throws RestException If the service name is not provided, the service does not exist or the request data is invalid
	 */
	@Api(url = "/configuration/set", httpMethod = HttpMethod.POST)
	public void setConfiguration() throws RestException {
		try {
			// The body is parsed and validated before the service is looked up. Invalid options
			// therefore fail with 2102 even for an unknown service.
			DataMap requestData = this.getRequestContentsAsDataMap();
			String serviceName = this.<String>getParameter("service", true);
			this.logInfo(2507, serviceName, false);
			OptionsInfo options = new OptionsInfo(requestData);
					
			Amx amx = ConfigurationUtils.getAmx(serviceName);
			AmxProcess process = amx.getAmxProcess();
			if(process == null) {
				throw new RestException(2001, serviceName);
			}
			
			// The stored option string is replaced by one generated from the request alone, so
			// options absent from the request are not kept.
			process.setOptions(options.generateOptionString());
			// Only this write makes the change persistent; an exception before it leaves the file
			// untouched.
			amx.write();
			DataMap data = new DataMap();
			this.getContext().setResponseContents(new SuccessResponse(data));
			this.logInfo(2508, serviceName, false);
		} catch (ConfigurationException e) {
			throw new RestException(e);
		} catch (DataException e) {
			throw new RestException(2102, e);
		}
	}

	/**
	 * Sets the auto start mode of the service with the given service name and writes the configuration.
	 * The service name and the auto start mode are passed as the "service" and "autoStart" request parameters.
	 * @throws RestException If the service name is not provided or if the service name does not exist.
	 */
	@Api(url = "/autostart/set", httpMethod = HttpMethod.POST)
	public void setAutoStart() throws RestException {
		try {
			String serviceName = this.<String>getParameter("service", true);
			String autoStart = this.<String>getParameter("autoStart", true);
			this.logInfo(2509, serviceName, false);

			Amx amx = ConfigurationUtils.getAmx(serviceName);
			AmxProcess process = amx.getAmxProcess();
			if(process == null) {
				throw new RestException(2001, serviceName);
			}
			
			// The text of autoStart is turned into a boolean by CommonUtils.getBooleanByString
			// before it is stored.
			process.setServiceMode(CommonUtils.getBooleanByString(autoStart));
			amx.write();
			DataMap dataMap = new DataMap();
			this.getContext().setResponseContents(new SuccessResponse(dataMap));
			this.logInfo(2510, serviceName, false);
		} catch (ConfigurationException e) {
			throw new RestException(e);
		}
	}

	/**
	 * Starts the service whose name is passed as the "service" request parameter.
	 * On success an empty SuccessResponse is returned.
	 */
	@Api(url = "/start", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles=McAccessRole.OPERATOR)
	public void start() throws RestException{
		// The name is not checked against the configuration here; it goes straight to Control.
		String service = this.<String>getParameter("service", true);
		this.logInfo(2511, service, false);
		// Success is reported as soon as Control.start returns without an exception.
		Control.start(service);
		DataMap dataMap = new DataMap();
		this.getContext().setResponseContents(new SuccessResponse(dataMap));
		this.logInfo(2512, service, false);
	}

	/**
	 * Stops the service whose name is passed as the "service" request parameter.
	 * On success an empty SuccessResponse is returned.
	 */
	@Api(url = "/stop", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles=McAccessRole.OPERATOR)
	public void stop() throws RestException{
		String service = this.<String>getParameter("service", true);
		this.logInfo(2513, service, false);
		// Success is reported as soon as Control.stop returns without an exception.
		Control.stop(service);
		DataMap dataMap = new DataMap();
		this.getContext().setResponseContents(new SuccessResponse(dataMap));
		this.logInfo(2514, service, false);
	}

	/**
	 * Kills the service whose name is passed as the "service" request parameter.
	 * On success an empty SuccessResponse is returned.
	 */
	@Api(url = "/kill", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles=McAccessRole.OPERATOR)
	public void kill() throws RestException{
		String service = this.<String>getParameter("service", true);
		this.logInfo(2515, service, false);
		// Success is reported as soon as Control.kill returns without an exception.
		Control.kill(service);
		DataMap dataMap = new DataMap();
		this.getContext().setResponseContents(new SuccessResponse(dataMap));
		this.logInfo(2516, service, false);
	}

	/**
	 * Runs garbage collection in the service whose name is passed as the "service" request parameter.
	 * On success an empty SuccessResponse is returned.
	 */
	@Api(url = "/gc", httpMethod = HttpMethod.POST)
	@McApiRoleMethod(roles=McAccessRole.OPERATOR)
	public void gc() throws RestException{
		String service = this.<String>getParameter("service", true);
		this.logInfo(2517, service, false);
		// Success is reported as soon as Control.gc returns without an exception.
		Control.gc(service);
		DataMap dataMap = new DataMap();
		this.getContext().setResponseContents(new SuccessResponse(dataMap));
		this.logInfo(2518, service, false);
	}

    /**
     * Retrieves the running information of the service whose name is passed as the "service" request parameter.
     * <p>
     * The response data has the following form:
     * <pre>
     * {@code
     *   {
     *     "freeMemory": 0,
     *     "totalMemory": 0,
     *     "process": [
     *       {
     *         "processName": "xxxxx",
     *         "processingTimeMax": 0,
     *         "processingTimeMin": 0,
     *         "queueMax": 0,
     *         "queueValue": 0,
     *         "runCountAccepter": 0,
     *         "runCountWorkerIn": 0,
     *         "runCountWorkerOut": 0,
     *         "workerThreadDead": 0,
     *         "workerThreadMax": 0,
     *         "workerThreadPool": 0,
     *         "workerThreadRun": 0
     *       }
     *     ]
     *   }
     * }
     * </pre>
     *
     * @throws RestException if the service has no monitor information.
     */
	@Api(url = "/info/list", httpMethod = HttpMethod.GET)
	@McApiRoleMethod(roles={McAccessRole.DEVELOPER, McAccessRole.OPERATOR})
	public void runningInfo() throws RestException{
		String service = this.<String>getParameter("service", true);
		this.logInfo(2519, service, false);
		// A null result means no monitor information for this service, which is reported as 2001.
		MonitorItem item = (MonitorItem)Control.monitorState(service);

		if(item == null) {
			throw new RestException(2001, "service");
		}

		String[] processNames = item.getProcessList();
		// The array is sorted in place, so processes are listed in alphabetical order.
		Arrays.sort(processNames);

		DataArray<DataMap> processList = new DataMapArray();
		for (String processName : processNames) {
			DataMap process = new DataMap();
			process.putString("processName", processName);

			// Information is read for each name that getProcessList returned.
			MonitorProcessInfo requestProcessInfo = item.getProcessInfo(processName);
			process.putNumber("processingTimeMax", requestProcessInfo.getProcessingTimeMax()); 
			process.putNumber("processingTimeMin", requestProcessInfo.getProcessingTimeMin());
			process.putNumber("queueMax", requestProcessInfo.getQueueMeterMax());
			process.putNumber("queueValue", requestProcessInfo.getQueueValue());
			process.putNumber("runCountAccepter", requestProcessInfo.getRuncountAccepter());
			process.putNumber("runCountWorkerIn", requestProcessInfo.getRuncountWorkerIn());
			process.putNumber("runCountWorkerOut", requestProcessInfo.getRuncountWorkerOut());
			process.putNumber("workerThreadDead", requestProcessInfo.getWorkerThreadDead());
			process.putNumber("workerThreadMax", requestProcessInfo.getWorkerThreadMeterMax());
			process.putNumber("workerThreadPool", requestProcessInfo.getWorkerThreadPool());
			process.putNumber("workerThreadRun", requestProcessInfo.getWorkerThreadRun());
			processList.add(process);
		}

		DataMap dataMap = new DataMap();
		dataMap.putNumber("freeMemory", item.getFreeMemory());
		dataMap.putNumber("totalMemory", item.getTotalMemory());
		dataMap.putDataArray("process", processList);
		this.getContext().setResponseContents(new SuccessResponse(dataMap));
		this.logInfo(2520, service, false);
	}
	// Returns 2 (running) when the flow service reports "Enabled", otherwise 11.
	private int getFlowStatus(String serviceId) throws RestException {
	  // Asks the flow engine of the given serviceId for its status with the command "service
	  // status".
	  String command = "service";
	  String[] args = new String[] {"status"};
	  try {
			FlowAdminClient client = this.getFlowAdminClient(serviceId);
			CommandResponse response = client.executeCommand(command, args);

			// This is an exact, case-sensitive match. Any other message, including different
			// casing, gives 11.
			if(! response.getMessage().equals("Enabled")) {
			  return 11;
			}   
			return 2;
	  } catch (AsteriaClientException e) {
	    // Client errors are reported as 5101.
	    throw new RestException(5101, e);
	  }
	}
	// The serviceId is included only when isShowServiceId is true; show passes true, list passes
	// false.
	private DataMap createServiceInfoMap(AmxProcess process, boolean isShowServiceId) throws RestException {
		DataMap serviceInfo = new DataMap();
		if(isShowServiceId) {
			serviceInfo.putString("serviceId", process.getServiceId());
		}
		serviceInfo.putString("name", process.getServiceName());
		serviceInfo.putBoolean("autoStart", CommonUtils.getBooleanByString(process.getServiceMode()));
		serviceInfo.putBoolean("external", CommonUtils.getBooleanByString(process.getExternal()));
		// A running flow service is also asked for its engine status. In list this is one admin
		// call per running flow service, and a failure there fails the whole request.
		int status = Control.status(process.getServiceName());
		if(process.isFlowService() && status == 2) {
			status = this.getFlowStatus(process.getServiceId());
		}
		serviceInfo.putString("status", CommonUtils.getServiceStatusString(status));
		// The module and instance numbers are joined as text, so "12" and "3" give "123".
		serviceInfo.putString("moduleNo", process.getModuleNo() + process.getInstanceNo());
		return serviceInfo;
	}
	// Only these four services need the "plan-standard" license; any other name, including null,
	// passes. A LicenseException excludes the service.
	private boolean hasLicense(String serviceName) {
		if(Objects.equals(serviceName, "InternalDataStorage")
		   || Objects.equals(serviceName, "FlowMetricsDataStorage")
		   || Objects.equals(serviceName, "FtpService")
		   || Objects.equals(serviceName, "SFTPService")) {
			try {
				ALM.check("plan-standard");
			} catch (LicenseException e) {
				return false;
			}
		}
		return true;
	}
}
