/*
 * Serves SOAP RPC calls by running flows: each request's RPC element is matched by namespace and
 * method name to a SOAP trigger, checked against the request path, turned into a flow input
 * stream, and queued for execution. The engine then waits for the result and turns the flow's
 * output stream into the SOAP response. Failures come back as SOAP faults: client faults for
 * malformed requests, server faults for engine errors, or one fault carrying one detail element
 * per exception the flow recorded. The HTTP request is held per thread, and the servlet sets it
 * before Axis calls invoke.
 */
package com.pelvonia.asteria.flowengine2.webservice;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.execute.SystemVariables;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.trigger2.SOAPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.SOAPFaultComponent;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.net.http.HttpRequest;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.Value2Type;
import com.pelvonia.asteria.value.ValueConvertException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.Handler;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.message.RPCElement;
import org.apache.axis.message.RPCParam;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.server.AxisServer;
import org.apache.axis.soap.SOAPConstants;
import org.apache.axis.utils.Messages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SOAPEngine extends AxisServer {

	/**
	 * Base path for every trigger endpoint; doInvoke prefixes trigger endpoints with it and
	 * compares the result to the request URI.
	 */
	private static final String SOAP_ENDPOINT = "/soap";

	/**
	 * Namespace of the exception detail elements that processException builds into fault details.
	 */
	public static final String SOAPSERVICE_NSURI = "http://www.pelvonia.com/asteria/soapservice";
	private static final String SOAPSERVICE_PREFIX = "asoap";

	static final Logger log = new Logger(
			"com.pelvonia.asteria.flow.SoapListener", EngineInfo.getInstance());

	/**
	 * Holds the servlet request for the current thread, because one engine instance serves
	 * concurrent requests; doInvoke and processAxisFault read it.
	 */
	private ThreadLocal _currentRequest;
	{
		_currentRequest = new ThreadLocal();
	}

	public void setCurrentRequest(HttpServletRequest request) {
		_currentRequest.set(request);
	}

	public HttpServletRequest getCurrentRequest() {
		return (HttpServletRequest) _currentRequest.get();
	}

	/**
	 * Runs the transport's request handler, then doInvoke, then the transport's response handler;
	 * the finally block puts back the previous message context even when a fault is thrown.
	 */
	public void invoke(MessageContext msgContext) throws AxisFault {
		if (!isRunning()) {
			throw new AxisFault("Server.disabled", Messages
					.getMessage("serverDisabled00"), null, null);
		}

		String hName = null;
		Handler h = null;

		/* Set/Save the MC */
		MessageContext previousContext = getCurrentMessageContext();
		try {
			setCurrentMessageContext(msgContext);

			/* Get transport handler and invoke on way in... */
			hName = msgContext.getTransportName();
			SimpleTargetedChain transportChain = null;
			// A transport handler is used only when it is a SimpleTargetedChain; any other kind is
			// not invoked in either direction.
			if (hName != null && (h = getTransport(hName)) != null) {
				if (h instanceof SimpleTargetedChain) {
					transportChain = (SimpleTargetedChain) h;
					h = transportChain.getRequestHandler();
					if (h != null)
						h.invoke(msgContext);
				}
			}

			/* Assume that the envelope we receive is of the same SOAP version
			 * as we need to send. Therefore, set that in the context.
			 */
			SOAPConstants soapConstants = msgContext.getRequestMessage()
					.getSOAPEnvelope().getSOAPConstants();
			// Copies the request's SOAP version into the context so the response envelopes built
			// later use the same version.
			if (soapConstants != null) {
				msgContext.setSOAPConstants(soapConstants);
			}

			/* Process the request */
			doInvoke(msgContext);

			/* Invoke the transport handler on the way back...
			 * Don't do this on a fault, since we assume the Listener already did...
			 */
			if (transportChain != null) {
				h = transportChain.getResponseHandler();
				if (h != null)
					h.invoke(msgContext);
			}
		} finally {
			/* Restore previous context */
			setCurrentMessageContext(previousContext);
		}
	}

	/**
	 * Validates the request, resolves and checks the trigger, runs the flow through the request
	 * queue and sets the response message. Each failure after the trigger checks is logged and
	 * rethrown as an AxisFault.
	 */
	protected void doInvoke(MessageContext msgContext) throws AxisFault {
		Message reqMsg = msgContext.getRequestMessage();
		if (reqMsg == null) {
			throw makeClientFault("Invalid request message");
		}

		SOAPEnvelope reqEnv = reqMsg.getSOAPEnvelope();
		if (reqEnv == null) {
			throw makeClientFault("Invalid request message");
		}

		if (log.isDebugEnabled()) {
			log.debug(181, "Request", getAsString(reqEnv));
		}

		List bodies = reqEnv.getBodyElements();
		RPCElement body = null;
		// Only the first RPCElement in the body is used; other body elements are ignored, and a
		// body with none gives a client fault.
		for (int i = 0; i < bodies.size(); i++) {
			if (bodies.get(i) instanceof RPCElement) {
				body = (RPCElement) bodies.get(i);
				break;
			}
		}
		if (body == null) {
			throw makeClientFault("Invalid request message");
		}

		String nsuri = body.getNamespaceURI();
		String name = body.getMethodName();

		log.info(302, nsuri, name);

		// Trigger 조회
		TriggerManager tm = FlowEngine.getTriggerManager();
		// Triggers are keyed by the RPC element's namespace URI and method name; an unknown pair
		// becomes a server fault.
		SOAPTrigger trigger = (SOAPTrigger) tm.getTrigger(
				"soap", new SOAPTrigger.Key(nsuri, name));
		if (trigger == null) {
			throw makeServerFault(new EngineException(2125, nsuri, name));
		}

		// Endpoint 변수 처리
		String endpoint = trigger.getEndpoint();
		// Normalizes the endpoint under /soap. For example, null becomes "/soap", "orders" and
		// "/orders" both become "/soap/orders", and "/soap/orders" stays as it is. Exactly "/soap"
		// becomes "/soap/soap", since only the "/soap/" prefix is kept.
		if (endpoint == null) {
			endpoint = SOAP_ENDPOINT;
		}
		else if (!endpoint.startsWith(SOAP_ENDPOINT + "/")) {
			StringBuilder buf = new StringBuilder(128);
			buf.append(SOAP_ENDPOINT);
			if (!endpoint.startsWith("/")) {
				buf.append("/");
			}
			buf.append(endpoint);
			endpoint = buf.toString();
		}

		// URL 변수 경로와 endpoint 비교
		HttpRequest request = (HttpRequest)_currentRequest.get();
		String path = null;
		if (request != null) {
			path = request.getRequestURI();
		}
		// The request URI must equal the normalized endpoint exactly, or the call fails like a
		// missing trigger. With no request bound to this thread, path stays null and the
		// comparison fails.
		if (endpoint != null && !endpoint.equals(path)) {
			throw makeServerFault(new EngineException(2125, nsuri, name));
		}

		if (!trigger.isEnabled()) {
			throw makeServerFault(new EngineException(2107, trigger));
		}

		try {
			// The request envelope is logged at info level when debug is on or the trigger's mode
			// is not 1.
			if (log.isDebugEnabled() || trigger.getMode() != 1){
				log.info(181, "Request", getAsString(reqEnv));
			}

			Flow flow = FlowEngine.getProjectManager().getFlow(trigger);
			if (flow == null) {
				throw new EngineException(2127, trigger);
			}

			// Each call gets a new session. When the trigger names an execute user, that user is
			// fetched through the AAC client with the super user's rights, and an AACException
			// becomes an EngineException.
			FlowSession session = (FlowSession) FlowEngine.getSessionManager()
					.createSession();

			// setUser 처리..
			if (trigger.getExecuteUserName() != null) {
				AACClient aac = FlowEngine.getAACClient();
				try {
					session.setUser(aac.getUser(FlowEngine.getSuperUser(),
							trigger.getExecuteUserName()));
				}
				catch (AACException e) {
					throw new EngineException(2130, trigger
							.getExecuteUserName());
				}
			}

			// Bundles the flow, mode, input stream, session, system variables and trigger for the
			// request queue. waitExecute then blocks up to the flow's timeout for the result.
			FlowWorkInfo info = new FlowWorkInfo();
			info.setFlow(flow);
			info.setMode(trigger.getMode());
			info.setStream(createInputStream(nsuri, name, flow, body));
			info.setSession(session);
			info.setSystemVariables(getSystemVariables(request));
			info.setTrigger(trigger);

			FlowEngine.getRequestQueueManager().addWorkInfo(info);
			ExecuteResult result = info.waitExecute(flow.getTimeout());

			// A null result raises one of two EngineExceptions, chosen by whether the work info's
			// status is 0.
			if (result == null) {
				if (info.status() == 0) {
					throw new EngineException(2141, info.getSession(), flow
							.getFullName());
				}
				else {
					throw new EngineException(2145, info.getSession(), flow
							.getFullName());
				}
			}

			// Any exception recorded by the flow turns the whole call into a fault built by
			// makeFlowFault, even if a result stream exists.
			if (result.getExceptionCount() > 0) {
				throw makeFlowFault(result);
			}

			// A flow that ends at a SOAPFaultComponent answers with that component's fault, which
			// the AxisFault catch below handles.
			if (result.getEndComponent() instanceof SOAPFaultComponent) {
				// SOAP Fault 컴포넌트에서 fault 가 발생한 경우
				AxisFault fault = ((SOAPFaultComponent)result.getEndComponent()).getFault();
				throw fault;
			}

			// 출력 스트림을 구한다.
			Message resMsg = null;
			StreamDataObject os = result.getStream();
			// Type code 8 is built as a parameter list RPC response and type 256 as an XML
			// response; any other output type is an EngineException.
			if (os.getType() == 8) {
				resMsg = createOutputMessageByParameterList(name, body
						.getPrefix(), body.getNamespaceURI(), msgContext,
						(StreamDataParameterList) os);
			}
			else if (os.getType() == 256) {
				resMsg = createOutputMessageByXML(msgContext,
						(StreamDataXML) os);
			}
			else {
				throw new EngineException(2147, nsuri, name, flow
						.getFullName());
			}

			msgContext.setResponseMessage(resMsg);

			if (trigger.getMode() != 1) {
				log.info(181, "Response", getAsString(resMsg
						.getSOAPEnvelope()));
			}
		}
		catch (AxisFault fault) {
			processAxisFault(fault);
			if (log.isDebugEnabled() ||
			    trigger.getMode() != 1) {
				logException(fault);
			}
			throw fault;
		}
		catch (Exception e) {
			// 시스템 오류
			AxisFault fault = makeServerFault(e);
			processAxisFault(fault);
			if (log.isDebugEnabled() ||
			    trigger.getMode() != 1) {
				logException(fault);
			}
			throw fault;
		}
	}

	/**
	 * Chooses how to read the RPC body from the flow start component's stream factory; a missing
	 * factory falls back to the XML form.
	 */
	private StreamDataObject createInputStream(String nsuri, String name,
			Flow flow, RPCElement body) throws EngineException, SAXException {
		StreamFactory factory = flow.getStartComponent().getStreamFactory();

		if (factory == null ||
		    factory.getType() == 256) {
			return createInputStreamXML(nsuri, name, flow, body, factory);
		}
		else if (factory.getType() == 8) {
			return createInputStreamParameterList(nsuri, name, flow, body,
					factory);
		}
		else {
			throw new EngineException(2146, nsuri, name, flow.getFullName());
		}
	}

	/**
	 * Maps RPC parameters to the factory's fields by position, so the counts must match. A null
	 * parameter value leaves its field unset.
	 */
	private StreamDataParameterList createInputStreamParameterList(
			String nsuri, String name, Flow flow, RPCElement body,
			StreamFactory factory) throws EngineException, SAXException {
		List params = body.getParams();
		FieldDefinition fd = factory.getFieldDefinition();

		if (fd.getFieldCount() != params.size()) {
			throw new EngineException(2148, nsuri, name, flow.getFullName());
		}

		StreamDataParameterList stream = new StreamDataParameterList(fd);
		for (int i = 0; i < params.size(); ++i) {
			RPCParam param = (RPCParam) params.get(i);

			Object o = param.getObjectValue();
			Field f = fd.getField(i);
			FieldType ft = f.getType();
			// When the incoming value's type differs from the field's value type, it is converted
			// with Value.assign; a ValueConvertException becomes EngineException 2148.
			Value.Type vt = FieldType.toValueType(ft);
			if (o != null) {
				if (ft.isArray()) {
					if (!o.getClass().isArray()) {
						throw new EngineException(2148, nsuri, name, flow
								.getFullName());
					}

					Value[] va = Value2Type.getValueArray(o, null);
					// Only the first element's type is checked. If it differs, every element is
					// converted; if it matches, the array is used as is. An empty array sets
					// nothing.
					if (va != null && va.length > 0) {
						if (va[0].getType() != vt) {
							Value[] va2 = new Value[va.length];
							try {
								for (int j = 0; j < va.length; ++j) {
									Value v = new Value(vt);
									v.assign(va[j]);
									va2[j] = v;
								}
							}
							catch (ValueConvertException e) {
								throw new EngineException(2148, nsuri, name,
										flow.getFullName());
							}
							va = va2;
						}
						for (int j = 0; j < va.length; ++j) {
							// Each element is passed to setValue at the same field index i.
							stream.setValue(i, va[j]);
						}
					}
				}
				else {
					Value v = Value.create(o);
					if (v == null) {
						throw new EngineException(2148, nsuri, name, flow
								.getFullName());
					}
					if (v.getType() != vt) {
						try {
							Value vv = new Value(vt);
							vv.assign(v);
							v = vv;
						}
						catch (ValueConvertException e) {
							throw new EngineException(2148, nsuri, name, flow
									.getFullName());
						}
					}
					stream.setValue(i, v);
				}
			}
		}

		return stream;
	}

	private StreamDataXML createInputStreamXML(String nsuri, String name,
			Flow flow, RPCElement body, StreamFactory factory)
			throws EngineException {
		try {
			// The whole RPC element, wrapper included, becomes the flow's XML document; any
			// failure is wrapped in an EngineException.
			Document doc = body.getAsDocument();
			return new StreamDataXML(doc);
		}
		catch (Exception e) {
			throw new EngineException(2150, e);
		}
	}

	/**
	 * Builds an RPC response element named after the operation plus "Response", for example
	 * "getOrder" becomes "getOrderResponse", in the request's prefix and namespace. It reuses a
	 * response message already set on the context, or else starts a new envelope.
	 */
	private Message createOutputMessageByParameterList(String operationName,
			String operationPrefix, String operationURI,
			MessageContext msgContext, StreamDataParameterList os)
			throws AxisFault, SOAPException {
		Message resMsg = msgContext.getResponseMessage();

		SOAPEnvelope resEnv;
		if (resMsg == null) {
			resEnv = new SOAPEnvelope(msgContext.getSOAPConstants(), msgContext
					.getSchemaVersion());

			resMsg = new Message(resEnv);
		}
		else {
			resEnv = resMsg.getSOAPEnvelope();
		}

		RPCElement resBody = new RPCElement(operationName + "Response");
		resBody.setPrefix(operationPrefix);
		resBody.setNamespaceURI(operationURI);
		resBody.setEncodingStyle(msgContext.getEncodingStyle());

		FieldDefinition fd = os.getFieldDefinition();
		for (int i = 0; i < fd.getFieldCount(); ++i) {
			Field f = fd.getField(i);
			FieldType ft = f.getType();

			// 배열인경우 그냥 array 로 나간다.
			Object o = null;
			if (ft.isArray()) {
				o = os.getObjectArray(i);
			}
			else {
				// Non-array fields send the raw Java object held by the Value.
				o = os.getValue(i).getValue();
			}

			// Each field becomes an OUT parameter with an unqualified name. Its XML type comes
			// from the field type, and arrays also get the literal item QName.
			QName paramName = new QName("", f.getName());
			RPCParam param = new RPCParam(paramName, o);

			ParameterDesc pd = new ParameterDesc(paramName, ParameterDesc.OUT, ft
					.toQName());
			if (ft.isArray()) {
				pd.setItemQName(Constants.QNAME_LITERAL_ITEM);
			}
			param.setParamDesc(pd);

			resBody.addParam(param);
		}

		resEnv.addBodyElement(resBody);

		return resMsg;
	}

	private Message createOutputMessageByXML(MessageContext msgContext,
			StreamDataXML os) throws AxisFault, SOAPException, StreamException {
		Message resMsg = null;

		// XML 이 SOAPEnvelope 이면 직접 바디쪽으로..
		// 아니면 SOAPBodyElement 로 감싼다.
		Element root = os.getDocument().getDocumentElement();
		// A document whose root is an Envelope in the context's SOAP namespace is parsed from its
		// bytes as the full response. Any other root is wrapped as the single body element of a
		// new envelope.
		if (msgContext.getSOAPConstants().getEnvelopeURI().equals(
				root.getNamespaceURI())
				&& root.getLocalName().equals("Envelope")) {
			resMsg = new Message(new ByteArrayInputStream(os.byteValue()),
					false);
		}
		else {
			SOAPEnvelope resEnv = new SOAPEnvelope(msgContext
					.getSOAPConstants(), msgContext.getSchemaVersion());

			resEnv.addBodyElement(new SOAPBodyElement(root));

			resMsg = new Message(resEnv);
		}

		return resMsg;
	}

	//
	// Soap Fault 관련 코드
	//

	private AxisFault makeServerFault(Exception e) {
		// Keeps the exception's details through AxisFault.makeFault but forces the fault code to
		// "Server".
		AxisFault fault = AxisFault.makeFault(e);
		fault.setFaultCodeAsString("Server");

		return fault;
	}

	private AxisFault makeClientFault(String msg) {
		// The same text is used as both fault string and detail for request validation failures.
		AxisFault fault = new AxisFault();
		fault.setFaultCodeAsString("Client");
		fault.setFaultString(msg);
		fault.setFaultDetailString(msg);

		return fault;
	}

	private AxisFault makeFlowFault(ExecuteResult result) {
		// The fault string comes from the first exception only, while every exception adds its own
		// detail element built in one shared document.
		AxisFault fault = new AxisFault();
		fault.setFaultCodeAsString("Server");
		Exception e = result.getException(0);
		fault.setFaultString(e.getMessage());

		Document doc = DOMUtil.newInstance().createDocument();
		for (int i = 0; i < result.getExceptionCount(); ++i) {
			fault.addFaultDetail(processException(doc, result.getException(i)));
		}

		return fault;
	}

	private static Element createElement(Document doc, String name) {
		return doc.createElementNS(SOAPSERVICE_NSURI, SOAPSERVICE_PREFIX + ":" + name);
	}

	private Element processException(Document doc, Exception e) {
		Element elEx = createElement(doc, "exception");

		// Declares the prefix on the exception element itself so each detail element carries its
		// namespace binding when serialized on its own.
		elEx.setAttribute("xmlns:" + SOAPSERVICE_PREFIX, SOAPSERVICE_NSURI);

		Element el = null;

		el = createElement(doc, "class");
		DOMUtil.setChildText(el, e.getClass().getName());
		elEx.appendChild(el);

		el = createElement(doc, "message");
		// Falls back to toString when the exception has no message, so the element is never empty
		// because of a null message.
		DOMUtil.setChildText(el, (e.getMessage() == null) ? e.toString() : e
				.getMessage());
		elEx.appendChild(el);

		// Owner, project, flow and component names are added only for a FlowException that reports
		// a component.
		if (e instanceof FlowException) {
			FlowException fe = (FlowException) e;

			Component c = fe.getComponent();
			if (c != null) {
				Element elCompo = createElement(doc, "component");
				elEx.appendChild(elCompo);

				el = createElement(doc, "user");
				DOMUtil.setChildText(el, c.getOwnerProject().getOwnerName());
				elCompo.appendChild(el);

				el = createElement(doc, "project");
				DOMUtil.setChildText(el, c.getOwnerProject().getName());
				elCompo.appendChild(el);

				el = createElement(doc, "flow");
				DOMUtil.setChildText(el, c.getOwnerFlow().getName());
				elCompo.appendChild(el);

				el = createElement(doc, "name");
				DOMUtil.setChildText(el, c.getName());
				elCompo.appendChild(el);

				el = createElement(doc, "componentName");
				DOMUtil.setChildText(el, c.getComponentName());
				elCompo.appendChild(el);
			}
		}

		// The stack trace is included only while debug logging is on.
		if (log.isDebugEnabled()) {
			el = createElement(doc, "stackTrace");
			StringWriter writer = new StringWriter();
			try {
				e.printStackTrace(new PrintWriter(writer));
				try {
					DOMUtil.setChildText(el, writer.toString());
				}
				finally {
					writer.close();
				}
			}
			catch (IOException ioe) {
			}
			elEx.appendChild(el);
		}

		return elEx;
	}

	public static void logException(AxisFault fault) {
		// Wraps the fault in a SOAP 1.1 envelope purely to log its XML, whatever version the
		// request used; the servlet calls it too.
		SOAPEnvelope envelope = new SOAPEnvelope(SOAPConstants.SOAP11_CONSTANTS);
		envelope.addBodyElement(new SOAPFault(fault));
		log.error(181, "Fault", getAsString(envelope));
	}

	private static String getAsString(SOAPEnvelope envelope) {
		try {
			// Returns null after logging the error if serialization fails, so callers may log a
			// null body.
			Document doc = envelope.getAsDocument();
			return DOMUtil.getAsString(doc);
		}
		catch (Exception e) {
			log.error(e);
		}
		return null;
	}

	private void processAxisFault(AxisFault fault) {
		// Sets the actor to the full request URL only when the fault has no actor yet and a
		// request is bound to this thread.
		String s = fault.getFaultActor();
		if (s == null || s.length() == 0) {
			HttpServletRequest request = (HttpServletRequest) _currentRequest
					.get();
			if (request != null) {
				fault.setFaultActor(request.getRequestURL().toString());
			}
		}
	}

	//
	// SystemVariables
	//
	private SystemVariables getSystemVariables(HttpRequest request) {
		// The flow's system variables are built from the HTTP request, which may be null when none
		// is bound.
		return new SystemVariables(request);
	}

}
