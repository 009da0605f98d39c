/*
 * Exposes the flow repository's project and flow operations (check out, check in, cancel checkout,
 * add, remove, get latest, list and status) as typed calls over the SOAP client inherited from
 * AsteriaSOAPClient. init registers serializers for FileStatus and ProjectStatus on the inherited
 * _client. Each request method then hands issueCommand the repository service URN, an operation
 * name, the inherited _sessionId and its own arguments, and casts the reply to its declared return
 * type. Overloads without a boolean flag delegate to the full form with true, so each operation
 * has one code path.
 */
package com.pelvonia.asteria.flowengine2.client;

import com.pelvonia.asteria.communication.client.AsteriaClient;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSOAPClient;
import com.pelvonia.asteria.flowengine2.repository.ProjectStatus;
import com.pelvonia.asteria.flowengine2.soap.serializer.ProjectStatusSerializer;
import com.pelvonia.asteria.repository.FileStatus;
import com.pelvonia.asteria.repository.serializer.FileStatusSerializer;

import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.Serializer;

public class FlowRepositoryClient extends AsteriaSOAPClient {
	
	public FlowRepositoryClient(String URL) {
		super(URL);
	}

	public FlowRepositoryClient(String URL, String session_id) {
		super(URL, session_id);
	}
	
	public FlowRepositoryClient(AsteriaClient client) {
		super(client);
	}
	
	/**
	 * Runs the base setup first and then adds its own mappings. Each of FileStatus and
	 * ProjectStatus is bound, under a namespace URI, to one object that acts as both serializer
	 * and deserializer. The casts in the request methods below depend on replies of those types
	 * being decoded through these mappings.
	 */
	@Override
	protected void init() {
		super.init();
		
		Serializer ser;
		ser = new FileStatusSerializer();
		// The cast to Deserializer requires FileStatusSerializer to implement that interface as
		// well; otherwise a ClassCastException is thrown here, during setup.
		_client.addMapType(FileStatus.class, "http://www.pelvonia.com/asteria/repository", ser, (Deserializer)ser);
		ser = new ProjectStatusSerializer();
		// ProjectStatus is registered under the flowengine namespace URI, not the repository URI
		// used for FileStatus.
		_client.addMapType(ProjectStatus.class, "http://www.pelvonia.com/asteria/flowengine", ser, (Deserializer)ser);
	}
	
	// checkout request
	public ProjectStatus checkoutProject(String projectName) throws AsteriaClientException {
		// Defaults bCopy to true, so checkoutProject("P") sends "P" and then Boolean.TRUE after
		// the session id.
		return checkoutProject(projectName, true);
	}
	public ProjectStatus checkoutProject(String projectName, boolean bCopy) throws AsteriaClientException {
		// After the session id, arguments are passed in the order the remote operation takes them.
		// A reply of any type other than ProjectStatus fails the cast with a ClassCastException.
		return (ProjectStatus)issueCommand("urn:asteria-service-flowservice-repository", "checkoutProject", _sessionId, projectName, new Boolean(bCopy));
	}
	public FileStatus checkoutFlow(String projectName, String flowName) throws AsteriaClientException {
		return checkoutFlow(projectName, flowName, true);
	}
	public FileStatus checkoutFlow(String projectName, String flowName, boolean bCopy) throws AsteriaClientException {
		return (FileStatus)issueCommand("urn:asteria-service-flowservice-repository", "checkoutFlow", _sessionId, projectName, flowName, new Boolean(bCopy));
	}
	
	// checkin request
	public ProjectStatus checkinProject(String projectName) throws AsteriaClientException {
		// Check-in takes no flag, so there is no shorter overload to delegate from.
		return (ProjectStatus)issueCommand("urn:asteria-service-flowservice-repository", "checkinProject", _sessionId, projectName);
	}
	public FileStatus checkinFlow(String projectName, String flowName) throws AsteriaClientException {
		return (FileStatus)issueCommand("urn:asteria-service-flowservice-repository", "checkinFlow", _sessionId, projectName, flowName);
	}

	// cancel command request
	public ProjectStatus cancelCheckoutProject(String projectName) throws AsteriaClientException {
		// Defaults bReplace to true; the short get-latest overloads below do the same with
		// bOverwrite.
		return cancelCheckoutProject(projectName, true);
	}
	public ProjectStatus cancelCheckoutProject(String projectName, boolean bReplace) throws AsteriaClientException {
		return (ProjectStatus)issueCommand("urn:asteria-service-flowservice-repository", "cancelCheckoutProject", _sessionId, projectName, new Boolean(bReplace));
	}
	public FileStatus cancelCheckoutFlow(String projectName, String flowName) throws AsteriaClientException {
		return cancelCheckoutFlow(projectName, flowName, true);
	}
	public FileStatus cancelCheckoutFlow(String projectName, String flowName, boolean bReplace) throws AsteriaClientException {
		return (FileStatus)issueCommand("urn:asteria-service-flowservice-repository", "cancelCheckoutFlow", _sessionId, projectName, flowName, new Boolean(bReplace));
	}

	public ProjectStatus addProject(String projectName) throws AsteriaClientException {
		return (ProjectStatus)issueCommand("urn:asteria-service-flowservice-repository", "addProject", _sessionId, projectName);
	}
	public ProjectStatus removeProject(String projectName) throws AsteriaClientException {
		return (ProjectStatus)issueCommand("urn:asteria-service-flowservice-repository", "removeProject", _sessionId, projectName);
	}
	public ProjectStatus getLatestProject(String projectName) throws AsteriaClientException {
		return getLatestProject(projectName, true);
	}
	public ProjectStatus getLatestProject(String projectName, boolean bOverwrite) throws AsteriaClientException {
		return (ProjectStatus)issueCommand("urn:asteria-service-flowservice-repository", "getLatestProject", _sessionId, projectName, new Boolean(bOverwrite));
	}
	public FileStatus getLatestFlow(String projectName, String flowName) throws AsteriaClientException {
		return getLatestFlow(projectName, flowName, true);
	}
	public FileStatus getLatestFlow(String projectName, String flowName, boolean bOverwrite) throws AsteriaClientException {
		return (FileStatus)issueCommand("urn:asteria-service-flowservice-repository", "getLatestFlow", _sessionId, projectName, flowName, new Boolean(bOverwrite));
	}
	
	public ProjectStatus[] getProjectList() throws AsteriaClientException {
		// The reply must itself be typed as ProjectStatus[]; an Object[] that merely holds
		// ProjectStatus elements would fail this cast.
		return (ProjectStatus[])issueCommand("urn:asteria-service-flowservice-repository", "getProjectList", _sessionId);
	}
	public ProjectStatus getProjectStatus(String projectName) throws AsteriaClientException {
		return (ProjectStatus)issueCommand("urn:asteria-service-flowservice-repository", "getProjectStatus", _sessionId, projectName);
	}
	/**
	 * Looks a project up by a relative path instead of by its name; the path is the only argument
	 * sent after the session id.
	 */
	public ProjectStatus getProjectStatusByPath(String relativePath) throws AsteriaClientException {
		return (ProjectStatus)issueCommand("urn:asteria-service-flowservice-repository", "getProjectStatusByPath", _sessionId, relativePath);
	}
	public FileStatus getFlowStatus(String projectName, String flowName) throws AsteriaClientException {
		return (FileStatus)issueCommand("urn:asteria-service-flowservice-repository", "getFlowStatus", _sessionId, projectName, flowName);
	}
}
