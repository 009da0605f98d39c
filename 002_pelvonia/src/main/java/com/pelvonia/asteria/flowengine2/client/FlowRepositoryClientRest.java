/*
 * Offers the same project and flow repository operations as the SOAP client in this package, but
 * through the REST session client. Each argument is passed to invokeMethod as a named Pair,
 * together with the FLOW context and a call type. The call type follows the operation: PROCESS for
 * checkout, check-in, cancel and add, DELETE for removal, and GET for get-latest, the project list
 * and the status queries. Replies are decoded into the class passed with each call, so no casts
 * are needed. Overloads without a flag delegate to the full forms with true.
 */
package com.pelvonia.asteria.flowengine2.client;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClientRest;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.flowengine2.repository.ProjectStatus;
import com.pelvonia.asteria.repository.FileStatus;
import com.pelvonia.asteria.util.Pair;

public class FlowRepositoryClientRest extends AsteriaSessionClientRest {
	/**
	 * The one context for this client: getContextType returns it and every invokeMethod call
	 * passes it, so changing it moves all operations together.
	 */
	private static final CallHandlerInterface.ContextType CONTEXT = CallHandlerInterface.ContextType.FLOW;
	
	public FlowRepositoryClientRest(CallHandlerInterface callHandler) {
		super(callHandler);
	}

	public FlowRepositoryClientRest(AsteriaSessionClientRest asteriaClient) {
		super(asteriaClient);
	}
	
	/**
	 * Reports the FLOW context to the base class; the request methods pass CONTEXT directly
	 * instead of calling this method.
	 */
	@Override
	public CallHandlerInterface.ContextType getContextType() {
		return CONTEXT;
	}

	// checkout request
	public ProjectStatus checkoutProject(String projectName) throws AsteriaClientException {
		return checkoutProject(projectName, true);
	}
	public ProjectStatus checkoutProject(String projectName, boolean bCopy) throws AsteriaClientException {
		// invokeMethod receives the Pair keys, not the Java parameter names. For example,
		// checkoutProject("P") reaches this method with bCopy true and sends projectName="P" and
		// bCopy=Boolean.TRUE.
		return invokeMethod(CONTEXT, "checkoutProject", CallHandlerInterface.CallType.PROCESS, ProjectStatus.class,
				new Pair<String, Object>("projectName", projectName),
				new Pair<String, Object>("bCopy", Boolean.valueOf(bCopy)));
	}
	public FileStatus checkoutFlow(String projectName, String flowName) throws AsteriaClientException {
		return checkoutFlow(projectName, flowName, true);
	}
	public FileStatus checkoutFlow(String projectName, String flowName, boolean bCopy) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "checkoutFlow", CallHandlerInterface.CallType.PROCESS, FileStatus.class,
				new Pair<String, Object>("projectName", projectName),
				new Pair<String, Object>("flowName", flowName),
				new Pair<String, Object>("bCopy", Boolean.valueOf(bCopy)));
	}
	
	// checkin request
	public ProjectStatus checkinProject(String projectName) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "checkinProject", CallHandlerInterface.CallType.PROCESS, ProjectStatus.class,
				new Pair<String, Object>("projectName", projectName));
	}
	public FileStatus checkinFlow(String projectName, String flowName) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "checkinFlow", CallHandlerInterface.CallType.PROCESS, FileStatus.class,
				new Pair<String, Object>("projectName", projectName),
				new Pair<String, Object>("flowName", flowName));
	}

	// cancel command request
	public ProjectStatus cancelCheckoutProject(String projectName) throws AsteriaClientException {
		// Defaults bReplace to true, in the same way as the checkout overloads default bCopy.
		return cancelCheckoutProject(projectName, true);
	}
	public ProjectStatus cancelCheckoutProject(String projectName, boolean bReplace) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "cancelCheckoutProject", CallHandlerInterface.CallType.PROCESS, ProjectStatus.class,
				new Pair<String, Object>("projectName", projectName),
				new Pair<String, Object>("bReplace", Boolean.valueOf(bReplace)));
	}
	public FileStatus cancelCheckoutFlow(String projectName, String flowName) throws AsteriaClientException {
		return cancelCheckoutFlow(projectName, flowName, true);
	}
	public FileStatus cancelCheckoutFlow(String projectName, String flowName, boolean bReplace) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "cancelCheckoutFlow", CallHandlerInterface.CallType.PROCESS, FileStatus.class,
				new Pair<String, Object>("projectName", projectName),
				new Pair<String, Object>("flowName", flowName),
				new Pair<String, Object>("bReplace", Boolean.valueOf(bReplace)));
	}

	public ProjectStatus addProject(String projectName) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "addProject", CallHandlerInterface.CallType.PROCESS, ProjectStatus.class,
				new Pair<String, Object>("projectName", projectName));
	}
	public ProjectStatus removeProject(String projectName) throws AsteriaClientException {
		// This is the only operation here sent with the DELETE call type; its reply is still
		// decoded as a ProjectStatus.
		return invokeMethod(CONTEXT, "removeProject", CallHandlerInterface.CallType.DELETE, ProjectStatus.class,
				new Pair<String, Object>("projectName", projectName));
	}
	public ProjectStatus getLatestProject(String projectName) throws AsteriaClientException {
		return getLatestProject(projectName, true);
	}
	public ProjectStatus getLatestProject(String projectName, boolean bOverwrite) throws AsteriaClientException {
		// Sent with the GET call type, like the status reads, even though it also carries
		// bOverwrite as a named argument.
		return invokeMethod(CONTEXT, "getLatestProject", CallHandlerInterface.CallType.GET, ProjectStatus.class,
				new Pair<String, Object>("projectName", projectName),
				new Pair<String, Object>("bOverwrite", Boolean.valueOf(bOverwrite)));
	}
	public FileStatus getLatestFlow(String projectName, String flowName) throws AsteriaClientException {
		return getLatestFlow(projectName, flowName, true);
	}
	public FileStatus getLatestFlow(String projectName, String flowName, boolean bOverwrite) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getLatestFlow", CallHandlerInterface.CallType.GET, FileStatus.class,
				new Pair<String, Object>("projectName", projectName),
				new Pair<String, Object>("flowName", flowName),
				new Pair<String, Object>("bOverwrite", Boolean.valueOf(bOverwrite)));
	}
	
	public ProjectStatus[] getProjectList() throws AsteriaClientException {
		// The remote operation name here is getProjectStatusList, whereas the SOAP client uses
		// getProjectList. No named arguments are passed, and the reply is decoded straight into a
		// ProjectStatus array.
		return invokeMethod(CONTEXT, "getProjectStatusList", CallHandlerInterface.CallType.GET, ProjectStatus[].class);
	}
	public ProjectStatus getProjectStatus(String projectName) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getProjectStatus", CallHandlerInterface.CallType.GET, ProjectStatus.class,
				new Pair<String, Object>("projectName", projectName));
	}
	public ProjectStatus getProjectStatusByPath(String relativePath) throws AsteriaClientException {
		// The argument key is relativePath; this is the only query in this client keyed by a path
		// instead of by projectName.
		return invokeMethod(CONTEXT, "getProjectStatusByPath", CallHandlerInterface.CallType.GET, ProjectStatus.class,
				new Pair<String, Object>("relativePath", relativePath));
	}
	public FileStatus getFlowStatus(String projectName, String flowName) throws AsteriaClientException {
		return invokeMethod(CONTEXT, "getFlowStatus", CallHandlerInterface.CallType.GET, FileStatus.class,
				new Pair<String, Object>("projectName", projectName),
				new Pair<String, Object>("flowName", flowName));
	}
}
