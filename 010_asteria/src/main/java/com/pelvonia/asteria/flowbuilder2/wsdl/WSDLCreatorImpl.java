/*
 * Builds a WSDL document that describes SOAP-triggered flows as rpc/encoded operations on one SOAP
 * port. addTrigger collects SOAP triggers, and the last one added sets the target namespace and
 * the endpoint. getDocument loads each trigger's project, caching it by project name, and emits an
 * In and an Out message per flow. It creates the shared port, binding and portType lazily and adds
 * one operation per trigger. It then sorts the top-level elements into types, message, portType,
 * binding, service order before appending them. clear() runs before and after each build and
 * releases cached projects, so every call loads projects again.
 */
package com.pelvonia.asteria.flowbuilder2.wsdl;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowengine2.ashttpd.ProtocolInfo;
import com.pelvonia.asteria.flowengine2.client.FlowAdminClient;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.trigger2.SOAPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerObject;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.repository.client.ExternalFileClient;
import com.pelvonia.asteria.tm.wsdl.WSDLCreator;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSDLCreatorImpl implements WSDLCreator
{
	private static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";
	private static final String WSDL_SOAP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";
	private static final String WSDL_HTTP_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/http/";
	private static final String WSDL_MIME_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/mime/";
	private static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
	private static final String SOAP_ENCODING_NAMESPACE = "http://schemas.xmlsoap.org/soap/encoding/";
	
	/**
	 * The comparator ranks elements by their index in this list. A local name that is not listed
	 * gets -1 and sorts before every listed one.
	 */
	private static List getTopLevelNodesSortOrder()
	{
		List list = new ArrayList();

		list.add("types");
		list.add("message");
		list.add("portType");
		list.add("binding");
		list.add("service");
		
		return list;
	}
	
	/**
	 * The first component with this object name supplies the parts of the flow's Out message.
	 */
	private static boolean isTargetEndComponent(Component c)
	{
		return "EndResponse".equals(c.getObjectName());
	}

	/**
	 * Holds one message part: a field name and a prefixed type, such as "xsd:int" or
	 * "tns:StringArray".
	 */
	private static class Param
	{
		public String name;
		public String type;

		public Param(String name, String type)
		{
			this.name = name;
			this.type = type;
		}
	}
	
	// initialize project parser with the configuration directory
	static
	{
		// Runs once when the class loads, before any instance parses a project. "conf" is resolved
		// against the process working directory.
		ProjectParser.initialize(new File("conf"));
	}
	
	// arguments
	private String targetNamespace = "urn:asteria-service-flowservice";
	/**
	 * A null endpoint makes getLocation use the path "/soap".
	 */
	private String endpoint = null;
	/**
	 * Maps project name to a parsed Project. clear() releases each entry before emptying the map.
	 */
	private Map cache = new HashMap();
	private String definitionName;
	private FlowDeployClient client;
	private List triggerList = new ArrayList();
	
	// working members, reset by clear()
	private List topLevelNodes = new ArrayList();
	private Document docWSDL = null;
	private Element elService = null;
	private Element elSoapPortType = null;
	private Element elSoapBinding = null;
	private Element elHttpPortType = null;
	private Element elHttpBinding = null;
	/**
	 * Set by getParamList when any field is a string array. It makes getDocument emit the types
	 * section that defines tns:StringArray.
	 */
	private boolean bUseArray = false;

	public WSDLCreatorImpl(String definitionName, FlowDeployClient client)
	{
		this.definitionName = definitionName;
		this.client = client;
	}
	
	/**
	 * Non-SOAP triggers are ignored. Each SOAP trigger overwrites targetNamespace and endpoint, so
	 * the last one added decides them for the whole document.
	 */
	public void addTrigger(Trigger t)
	{
		if (!(t instanceof SOAPTrigger)) {
			return;
		}
		
		SOAPTrigger st = (SOAPTrigger)t;
		
		triggerList.add(st);
		
		targetNamespace = st.getTargetObjectURI();
		endpoint = st.getEndpoint();
	}
	
	private void clear()
	{
		topLevelNodes.clear();

		docWSDL = null;
		elService = null;
		elSoapPortType = null;
		elSoapBinding = null;
		elHttpPortType = null;
		elHttpBinding = null;
		
		for (Iterator it = cache.values().iterator(); it.hasNext(); ) {
			Project project = (Project)it.next();
			project.release();
		}
		
		cache.clear();
	}
	
	private Element createWSDLElement(String name)
	{
		// The name has no prefix, so it serializes under the default namespace, which getDocument
		// declares on the root as the WSDL namespace.
		return docWSDL.createElementNS(WSDL_NAMESPACE, name);
	}
	
	public Document getDocument()
	{
		clear();
		
		docWSDL = DOMUtil.newInstance().createDocument(WSDL_NAMESPACE, "definitions", null);

		Element elemDef = docWSDL.getDocumentElement();
		// The prefixes are declared as plain attributes so that the soap:, xsd:, soapenc: and tns:
		// names written later resolve in the output.
		elemDef.setAttribute("xmlns", WSDL_NAMESPACE);
		elemDef.setAttribute("xmlns:soap", WSDL_SOAP_NAMESPACE);
		elemDef.setAttribute("xmlns:http", WSDL_HTTP_NAMESPACE);
		elemDef.setAttribute("xmlns:mime", WSDL_MIME_NAMESPACE);
		elemDef.setAttribute("xmlns:xsd", XSD_NAMESPACE);
		elemDef.setAttribute("xmlns:soapenc", SOAP_ENCODING_NAMESPACE);
		elemDef.setAttribute("xmlns:tns", targetNamespace);
		elemDef.setAttribute("targetNamespace", targetNamespace);
		elemDef.setAttribute("name", definitionName);
		
		// The service element must exist before createSoapBinding, which appends the port to it.
		elService = createWSDLElement("service");
		elService.setAttribute("name", definitionName + "Service");
		topLevelNodes.add(elService);
		
		// process each SOAP trigger
		List processedFlows = new ArrayList();
		// A trigger whose project or flow cannot be found is skipped. Messages are built once per
		// flow name even when several triggers share a flow. The binding is created on the first
		// trigger that resolves, so with none the service has no port.
		for (int i = 0; i < triggerList.size(); ++i) {
			SOAPTrigger trigger = (SOAPTrigger)triggerList.get(i);
			TriggerObject to = trigger.getTriggerObject();
			
			String projectName = to.getProjectId().getName();
			String filename = to.getProjectId().getFileName();
			String flowName = to.getFlowName();
			
			// get project from cache or download it
			Project project = getProject(projectName, filename);
			if (project == null) {
				continue;
			}
			
			// get flow
			Flow flow = project.getFlow(flowName);
			if (flow == null) {
				continue;
			}

			// process SOAP flow, once per flow name
			if (!processedFlows.contains(flow.getName())) {
				processedFlows.add(flow.getName());
				processFlow(flow, "Soap");
			}
			
			if (elSoapBinding == null) {
				createSoapBinding();
			}

			// process SOAP trigger
			processSOAPTrigger(trigger, flow);
		}
		
		// The StringArray type restricts soapenc:Array to strings. The extra wsdl prefix is
		// declared because the wsdl:arrayType attribute uses it.
		if (bUseArray) {
			elemDef.setAttribute("xmlns:wsdl", WSDL_NAMESPACE);
	
			Element elTypes = createWSDLElement("types");
			Element elSchema = docWSDL.createElementNS(XSD_NAMESPACE, "xsd:schema");
			elSchema.setAttribute("targetNamespace", targetNamespace);
			elTypes.appendChild(elSchema);
			
			Element elComplexType = docWSDL.createElementNS(XSD_NAMESPACE, "xsd:complexType");
			elComplexType.setAttribute("name", "StringArray");
			elSchema.appendChild(elComplexType);
			
			Element elComplexContent = docWSDL.createElementNS(XSD_NAMESPACE, "xsd:complexContent");
			elComplexType.appendChild(elComplexContent);
			
			Element elRestriction = docWSDL.createElementNS(XSD_NAMESPACE, "xsd:restriction");
			elRestriction.setAttribute("base", "soapenc:Array");
			elComplexContent.appendChild(elRestriction);
			
			Element elAttribute = docWSDL.createElementNS(XSD_NAMESPACE, "xsd:attribute");
			elAttribute.setAttribute("ref", "soapenc:arrayType");
			elAttribute.setAttributeNS(WSDL_NAMESPACE, "wsdl:arrayType", "xsd:string[]");
			elRestriction.appendChild(elAttribute);
			
			topLevelNodes.add(elTypes);
		}
		
		// sort top level nodes
		Collections.sort(topLevelNodes, new Comparator() {
			// Elements of the same kind are ordered by their name attribute, so "OrderSoapIn"
			// comes before "OrderSoapOut". Different kinds follow the rank list.
			public int compare(Object o1, Object o2) {
				Element e1 = (Element)o1;
				Element e2 = (Element)o2;
				
				String elName1 = e1.getLocalName();
				String elName2 = e2.getLocalName();
				
				if (elName1.equals(elName2)) {
					return e1.getAttribute("name").compareTo(e2.getAttribute("name"));
				}

				// get sort order from list
				List list = getTopLevelNodesSortOrder();

				Integer i1 = new Integer(list.indexOf(elName1));
				Integer i2 = new Integer(list.indexOf(elName2));
				
				return i1.compareTo(i2);
			}
		});
		
		// append top level nodes to document
		for (int i = 0; i < topLevelNodes.size(); ++i) {
			elemDef.appendChild((Element)topLevelNodes.get(i));
		}

		// release memory
		Document ret = docWSDL;
		// ret still holds the finished document after clear() drops the working references and
		// releases the cached projects.
		clear();
		
		return ret;
	}
		
	private void processFlow(Flow flow, String protocol)
	{
		boolean bOutput = false;
		
		// Every type-1 component yields an In message, and only the first EndResponse yields the
		// Out message.
		for (Iterator it = flow.objects(); it.hasNext(); ) {
			Component c = (Component)it.next();

			// type 1 is the input component
			if (c.getType() == 1) {
				processComponent(flow, c, protocol);
			} else if (!bOutput && isTargetEndComponent(c)) {
				bOutput = true;
				processComponent(flow, c, protocol);
			}
		}
		
		// With no EndResponse component, an Out message with no parts is still emitted, so the
		// operation's output reference resolves.
		if (!bOutput) {
			processComponent(flow, null, protocol);
		}
	}
	
	private void processComponent(Flow flow, Component c, String protocol)
	{
		List list = getParamList(c);
		StringBuffer buf = new StringBuffer();
		
		// Gives flow name, then protocol, then In or Out. For example, flow "Order" with "Soap"
		// and an input component gives "OrderSoapIn", and a null component gives "OrderSoapOut".
		// processSOAPTrigger builds the same names.
		buf.append(flow.getName()).append(protocol).append(c == null || c.getType() != 1 ? "Out" : "In");

		// <message name="flowNameAnyIn/Out">
		Element elMessage = createWSDLElement("message");
		elMessage.setAttribute("name", buf.toString());
		
		for (int i = 0; i < list.size(); ++i) {
			Param param = (Param)list.get(i);
			
			// <part name="name" type="xsd:stringXXX">
			Element elPart = createWSDLElement("part");
			elPart.setAttribute("name", param.name);
			elPart.setAttribute("type", param.type);
			
			elMessage.appendChild(elPart);
		}
		
		topLevelNodes.add(elMessage);
	}
	
	/**
	 * An input component reads the stream on its own default output connector. Any other component
	 * reads the stream on the start of the first link into its default input, and with no link it
	 * has no stream. A null component, no stream, or a stream type other than 8 gives an empty
	 * list.
	 */
	private List getParamList(Component c)
	{
		List list = new ArrayList();

		if (c == null) {
			return list;
		}
		
		StreamDefinition sd = null;
		
		if (c.getType() == 1) {
			ComponentOutputConnector con = (ComponentOutputConnector)c.getDefaultOutputConnector();
			sd = con.getStreamDefinition();
		} else {
			ComponentInputConnector con = (ComponentInputConnector)c.getDefaultInputConnector();
			if (con.getLinkCount() > 0) {
				sd = ((ComponentOutputConnector)con.getLink(0).getStartConnector()).getStreamDefinition();
			}
		}
		
		if (sd == null || sd.getStreamType() != 8) {
			return list;
		}
		
		FieldDefinition fd = sd.getFieldDefinition();
		
		for (int i = 0; i < fd.size(); ++i) {
			Field f = fd.getField(i);
			String fieldName = f.getName();
			FieldType type = f.getType();
			String fieldType = null;

			// A string array maps to tns:StringArray and sets bUseArray. Other types use their
			// QName local part with the xsd: prefix. Fields with an empty name or a null type are
			// left out.
			if (type.equals(FieldType.STRING_ARRAY)) {
				fieldType = "tns:StringArray";
				bUseArray = true;
			} else {
				fieldType = type.toQName().getLocalPart();
				if (fieldType != null) {
					fieldType = "xsd:" + fieldType;
				}
			}

			if (fieldName != null && fieldName.length() > 0 &&
				fieldType != null) {
				list.add(new Param(fieldName, fieldType));
			}
		}
		
		return list;
	}
	
	/**
	 * The port names the binding, and the binding's type names a portType that has the port's
	 * name. For example, definition "Shop" gives ShopSoapPort and ShopSoapBinding. Both elements
	 * are kept in fields because processSOAPTrigger adds operations to them.
	 */
	private void createSoapBinding()
	{
		String portName = definitionName + "SoapPort";
		String bindingName = definitionName + "SoapBinding";

		// create port node
		// <port name="ExampleServiceSoapPort" binding="tns:ExampleServiceSoapBinding">
		Element elPort = createWSDLElement("port");
		elPort.setAttribute("name", portName);
		elPort.setAttribute("binding", "tns:" + bindingName);
		elService.appendChild(elPort);

		// <soap:address location="scheme://host:port/soap"/>
		Element elSoapAddr = docWSDL.createElementNS(WSDL_SOAP_NAMESPACE, "soap:address");
		elSoapAddr.setAttribute("location", getLocation());
		elPort.appendChild(elSoapAddr);
		
		// create binding node
		// <binding name="ExampleServiceSoapBinding" type="tns:ExampleServiceSoapPort">
		elSoapBinding = createWSDLElement("binding");
		elSoapBinding.setAttribute("name", bindingName);
		elSoapBinding.setAttribute("type", "tns:" + portName);
		topLevelNodes.add(elSoapBinding);
		
		// <soap:binding style="rpc" transport="http://schemas.xmlsoap.org/soap/http"/>
		Element elBinding = docWSDL.createElementNS(WSDL_SOAP_NAMESPACE, "soap:binding");
		elBinding.setAttribute("style", "rpc");
		elBinding.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
		elSoapBinding.appendChild(elBinding);
		
		// create portType node
		// <portType name="ExampleServiceSoapPort">
		elSoapPortType = createWSDLElement("portType");
		elSoapPortType.setAttribute("name", portName);
		topLevelNodes.add(elSoapPortType);
	}
	
	private String getLocation()
	{
		FlowAdminClient ac = new FlowAdminClient(client);
		try {
			ProtocolInfo pi = ac.getProtocolInfo();
			StringBuffer buf = new StringBuffer();
			
			buf.append(pi.getScheme()).append("://").
			    append(new URL(ac.getURL()).getHost()).append(":").
			    append(Integer.toString(pi.getPort()));
			
			if (endpoint == null) {
				buf.append("/soap");
			} else {
				buf.append(endpoint);
			}
			
			return buf.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (AsteriaClientException e) {
			e.printStackTrace();
		}

		return "";
	}
	
	/**
	 * Cache hits are found by project name, but downloads use the file name. The stream is closed
	 * in finally even when parsing fails. Errors are printed and null is returned, so getDocument
	 * skips that trigger.
	 */
	private Project getProject(String projectName, String filename)
	{
		Project project = (Project)cache.get(projectName);
		
		if (project != null) {
			return project;
		}

		try {
			InputStream is = new ExternalFileClient(client).download(filename);
			
			try {
				Document doc = DOMUtil.newInstance().parse(is);

				project = new ProjectParser().parse(doc, filename);
				cache.put(projectName, project);
				
				return project;
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ProcessorException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	private void processSOAPTrigger(SOAPTrigger trigger, Flow flow)
	{
		String flowName = flow.getName();

		// create operation node
		// <operation name="process">
		Element elOp = createWSDLElement("operation");
		// The operation takes the trigger's operation name. Two triggers on one flow give two
		// operations that reference the same pair of messages.
		elOp.setAttribute("name", trigger.getOperationName());
		
		// <input message="tns:FlowNameSoapIn"/>
		Element elIn = createWSDLElement("input");
		elIn.setAttribute("message", "tns:" + flowName + "SoapIn");
		elOp.appendChild(elIn);
		
		// <output message="tns:FlowNameSoapOut"/>
		Element elOut = createWSDLElement("output");
		elOut.setAttribute("message", "tns:" + flowName + "SoapOut");
		elOp.appendChild(elOut);
		
		elSoapPortType.appendChild(elOp);
		
		// create binding operation node
		// <operation name="process">
		Element elOp1 = createWSDLElement("operation");
		elOp1.setAttribute("name", trigger.getOperationName());
		
		// <soap:operation soapAction="" />
		Element soapOp = docWSDL.createElementNS(WSDL_SOAP_NAMESPACE, "soap:operation");
		// Each body element is created fresh for input and output because a DOM node can have only
		// one parent.
		soapOp.setAttribute("soapAction", "");
		elOp1.appendChild(soapOp);
		
		// <input><soap:body .../></input>
		Element elIn1 = createWSDLElement("input");
		elIn1.appendChild(createBindingSoapBody());
		elOp1.appendChild(elIn1);
		
		// <output><soap:body .../></output>
		Element elOut1 = createWSDLElement("output");
		elOut1.appendChild(createBindingSoapBody());
		elOp1.appendChild(elOut1);
		
		elSoapBinding.appendChild(elOp1);
	}
	
	private Element createBindingSoapBody()
	{
		// <soap:body use="encoded" namespace="targetNamespace" encodingStyle="http://schemas.xmlsoap.org/soap/encoding/" />
		Element elemSoapBody = docWSDL.createElementNS(WSDL_SOAP_NAMESPACE,"soap:body");
		elemSoapBody.setAttribute("use", "encoded");
		elemSoapBody.setAttribute("namespace", targetNamespace);
		elemSoapBody.setAttribute("encodingStyle", SOAP_ENCODING_NAMESPACE);
		
		return elemSoapBody;
	}
	
	/**
	 * No error detail is kept, so this returns null.
	 */
	public String getErrorMessage()
	{
		return null;
	}
}
