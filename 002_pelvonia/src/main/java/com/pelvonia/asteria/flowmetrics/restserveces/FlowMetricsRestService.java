/*
 * Exposes three POST endpoints (maintenance, summarize and purge) that each bind one request
 * object under a fixed parameter name and pass it to FlowMetricsInterface, turning the failures
 * they catch into an HTTP 500 RestException. getSchedulerAction builds a scheduler action that
 * later calls one of these endpoints by method name, attaching the request under the same
 * parameter name that endpoint reads. The parameter constants and the Method enum therefore tie
 * the scheduled calls to the endpoints.
 */
package com.pelvonia.asteria.flowmetrics.restserveces;

import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.flowmetrics.services.FlowMetricsInterface;
import com.pelvonia.asteria.flowmetrics.services.FlowMetricsMaintenanceRequest;
import com.pelvonia.asteria.flowmetrics.services.FlowMetricsPurgeRequest;
import com.pelvonia.asteria.flowmetrics.services.FlowMetricsSummarizeRequest;
import com.pelvonia.asteria.jobscheduler.RestSchedulerAction;
import com.pelvonia.asteria.jobscheduler.SchedulerAction;
import com.pelvonia.asteria.rest.Api;
import com.pelvonia.asteria.rest.ApiParam;
import com.pelvonia.asteria.rest.AscoreRestService;
import com.pelvonia.asteria.rest.HttpMethod;
import com.pelvonia.asteria.rest.RestException;

import java.io.Serializable;
import java.net.HttpURLConnection;

/**
 * FlowMetrics関連RestService.
 */
public class FlowMetricsRestService extends AscoreRestService {

	private static final String PARAM_MAINTENANCE_REQUEST = "maintenanceRequest";
	private static final String PARAM_SUMMARIZE_REQUEST = "summarizeRequest";
	private static final String PARAM_PURGE_REQUEST = "purgeRequest";

	/**
	 * method.name() is sent as the method to call, so each constant must match the endpoint
	 * method's name exactly.
	 */
	public enum Method {
		maintenance,
		summarize,
		purge,
	}

	/**
	 * 保守処理を実行します.
	 *
	 * @param request
	 */
	@Api(url = "/maintenance", httpMethod = HttpMethod.POST)
	public static void maintenance(@ApiParam(PARAM_MAINTENANCE_REQUEST) FlowMetricsMaintenanceRequest request) throws RestException {
		// Only IllegalArgumentException is caught here, for example a missing "warp_metrics"
		// connection entry; an IllegalStateException from an uninitialized connection manager
		// propagates unchanged.
		try {
			FlowMetricsInterface.maintenance(request);
		}
		catch (IllegalArgumentException e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * メトリクスのサマリ集計を実行します.
	 *
	 * @param request
	 * @throws RestException
	 */
	@Api(url = "/summarize", httpMethod = HttpMethod.POST)
	public static void summarize(@ApiParam(PARAM_SUMMARIZE_REQUEST) FlowMetricsSummarizeRequest request) throws RestException {
		// Any exception from the summary step becomes a 500, including SQL failures, which are
		// rolled back before they arrive here.
		try {
			FlowMetricsInterface.summarize(request);
		}
		catch (Exception e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * サマリ削除を実行します.
	 *
	 * @param request
	 * @throws RestException
	 */
	@Api(url = "/purge", httpMethod = HttpMethod.POST)
	public static void purge(@ApiParam(PARAM_PURGE_REQUEST) FlowMetricsPurgeRequest request) throws RestException {
		try {
			FlowMetricsInterface.purge(request);
		}
		catch (Exception e) {
			throw new RestException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
		}
	}

	/**
	 * The action targets the FLOWMETRICS context with CallType.PROCESS; request is attached as is,
	 * so its type should match the endpoint chosen by method.
	 */
	public static SchedulerAction getSchedulerAction(String url, Serializable request, Method method) {
		RestSchedulerAction ret = new RestSchedulerAction(url, CallHandlerInterface.ContextType.FLOWMETRICS, method.name(), CallHandlerInterface.CallType.PROCESS);

        switch (method) {
        case summarize:
            ret.addArgument(PARAM_SUMMARIZE_REQUEST, request);
            break;
        case purge:
            ret.addArgument(PARAM_PURGE_REQUEST, request);
            break;
        // This branch handles maintenance, the only constant without its own case.
        default:
            ret.addArgument(PARAM_MAINTENANCE_REQUEST, request);
            break;
        }

    	return ret;
	}
}
