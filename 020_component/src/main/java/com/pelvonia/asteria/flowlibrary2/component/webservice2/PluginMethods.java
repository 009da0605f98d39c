/*
 * Queries the WebService2 plugin for WSDL details. Each public method builds a PluginRequest with
 * a method name and the WSDL location, sends it through PluginUtil.pluginCall and reads the XML
 * document that comes back. getWSDLInfo turns that document into nested maps of services,
 * endpoints and operations. getStreamInfo returns the document for a chosen service, port and
 * operation unchanged. The class keeps no state besides the component name, so the calls can be
 * made in any order.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice2;

import com.pelvonia.asteria.flowbuilder2.plugin.PluginUtil;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class PluginMethods {

	/**
	 * Target component of every request this class sends.
	 */
	private String _componentName = "WebService2";

	// Return : Map( Service Name, Map( "name", name, "namespace", namespace, "endpoint", Map( PortName, Map( "name", name, "namespace", namespace, "soapuri", soapuri, "version", version, "style", style, "transporturi", transporturi, "operation", Map( OperationName, Map( "name", name, "namespace", namespace ) ) ) ) )
	public Map<String, Map<String, Object>> getWSDLInfo(String uri, boolean isFilePath) throws IOException {
		PluginRequest request = new PluginRequest(_componentName);
		request.setParamString(Constants.PARAM_METHOD, Constants.PLUGIN_METHOD_WSDL_INFO);
		request.setParamString(Constants.PARAM_WSDL_URI, uri);
		request.setParamBoolean(Constants.PARAM_IS_FILE, isFilePath);

		PluginResponse res = PluginUtil.pluginCall(request);
		return createWSDLInfo(res.getDocument());
	}

	/**
	 * Walks three levels of element children below the root (service, endpoint, operation),
	 * skipping text, comment and other non-element nodes between them. Every attribute read here
	 * must be present, because getNamedItemNS returns null for a missing one and the following
	 * getTextContent call then throws.
	 */
	private Map<String, Map<String, Object>> createWSDLInfo(Document doc) {
		Map<String, Map<String, Object>> serviceList = new HashMap<String, Map<String, Object>>();
		for (Node serviceNode = doc.getDocumentElement().getFirstChild(); serviceNode != null; serviceNode = serviceNode.getNextSibling()) {
			if (serviceNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			NamedNodeMap nmap = serviceNode.getAttributes();
			// Attributes are looked up with a null namespace, so only attributes that have no
			// namespace are matched.
			String serviceName = nmap.getNamedItemNS(null, "name").getTextContent();
			String serviceNamespace = nmap.getNamedItemNS(null, "namespace").getTextContent();

			Map<String, Object> serviceMap = new HashMap<String, Object>();
			serviceMap.put("name", serviceName);
			serviceMap.put("namespace", serviceNamespace);

			Map<String, Map<String, Object>> endpointList = new HashMap<String, Map<String, Object>>();
			for (Node endpointNode = serviceNode.getFirstChild(); endpointNode != null; endpointNode = endpointNode.getNextSibling()) {
				if (endpointNode.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}

				NamedNodeMap subnmap = endpointNode.getAttributes();
				String endpointName = subnmap.getNamedItemNS(null, "name").getTextContent();
				String endpointNamespace = subnmap.getNamedItemNS(null, "namespace").getTextContent();
				String soapUri = subnmap.getNamedItemNS(null, "soapuri").getTextContent();
				String style = subnmap.getNamedItemNS(null, "style").getTextContent();
				String version = subnmap.getNamedItemNS(null, "version").getTextContent();
				String transportUri = subnmap.getNamedItemNS(null, "transporturi").getTextContent();

				Map<String, Object> endpointMap = new HashMap<String, Object>();
				endpointMap.put("name", endpointName);
				endpointMap.put("namespace", endpointNamespace);
				endpointMap.put("soapuri", soapUri);
				endpointMap.put("style", style);
				endpointMap.put("version", version);
				endpointMap.put("transporturi", transportUri);
				
				Map<String, Map<String, Object>> operationList = new HashMap<String, Map<String, Object>>();
				for(Node operationNode = endpointNode.getFirstChild(); operationNode != null; operationNode = operationNode.getNextSibling()) {
					if(operationNode.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					
					NamedNodeMap operationAttrMap = operationNode.getAttributes();
					String operationName = operationAttrMap.getNamedItemNS(null, "name").getTextContent();
					String operationNamespace = operationAttrMap.getNamedItemNS(null, "namespace").getTextContent();
					
					Map<String, Object> operationMap = new HashMap<String, Object>();
					operationMap.put("name", operationName);
					operationMap.put("namespace", operationNamespace);

					// Entries are keyed by name at every level, so a later service, endpoint or
					// operation with a repeated name replaces the earlier one; for a service Calc
					// with port CalcSoap, the port map is
					// serviceList.get("Calc").get("endpoint").get("CalcSoap").
					operationList.put(operationName, operationMap);
				}
				
				endpointMap.put("operation", operationList);

				endpointList.put(endpointName, endpointMap);
			}
			serviceMap.put("endpoint", endpointList);

			serviceList.put(serviceName, serviceMap);
		}

		return serviceList;
	}

	public Document getStreamInfo(String uri, boolean isFilePath, String serviceName, String endpointName, String operationName) throws IOException {
		PluginRequest request = new PluginRequest(_componentName);
		request.setParamString(Constants.PARAM_METHOD, Constants.PLUGIN_METHOD_STREAM_INFO);
		request.setParamString(Constants.PARAM_WSDL_URI, uri);
		request.setParamBoolean(Constants.PARAM_IS_FILE, isFilePath);
		// Null names are sent as empty strings, so all three parameters are always present in the
		// request.
		request.setParamString(Constants.PARAM_SERVICE, serviceName == null ? "" : serviceName);
		request.setParamString(Constants.PARAM_PORT, endpointName == null ? "" : endpointName);
		request.setParamString(Constants.PARAM_OPERATION, operationName == null ? "" : operationName);

		PluginResponse res = PluginUtil.pluginCall(request);
		return res.getDocument();
	}
}
