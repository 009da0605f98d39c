/*
 * Runs each SOAP component inside a compiled flow against an HTTP server hosted in the test, which
 * adds two ints and answers a negative first operand with a SOAP fault. setUp must run before any
 * test. It starts the engine and binds the server to a free local port. It then writes a WSDL
 * whose service address is that port, registers the components under the part names the flows use,
 * and defines a named HTTP connection to the same endpoint. Each test chains a Start output and
 * components through project, feeds CSV or XML text, and checks the decoded sum or the thrown
 * FlowException.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import static com.pelvonia.asteria.flowlibrary2.component.Components.component;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.Connections;
import com.pelvonia.asteria.flowlibrary2.component.network.HTTPClientPostComponent;
import com.pelvonia.asteria.flowlibrary2.component.network.SOAPClientComponent;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The SOAP components (020) run in flows against a SOAP service the test hosts (an "Add" of two
 * ints, rpc/encoded, that answers a negative a with a SOAP fault): the WebService component from a
 * WSDL the test writes, SOAP(Client) over an HTTP connection, and the RPC and document encoders
 * with the decoder around an HTTP(Post).
 */
public class SoapComponentsIT {
	/**
	 * Namespace shared by the handler's response element, the WSDL target namespace, the encoders'
	 * TargetNamespace and the SOAPAction value.
	 */
	private static final String NS = "urn:calc";
	/**
	 * The handler looks up the Body element under this envelope namespace, so requests in another
	 * SOAP version namespace would not be found.
	 */
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static HttpServer server;
	private static String endpoint;
	private static File wsdl;
	/**
	 * Incremented by project so that each test compiles its flow under a distinct project name.
	 */
	private static int seq;

	@BeforeClass
	public static void setUp() throws Exception {
		FlowRunner.start();
		// Port 0 lets the system pick a free port; the real port is read back into endpoint once
		// the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/calc", exchange -> {
			String answer;
			int status = 200;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Namespace awareness is needed for getElementsByTagNameNS to match the Body
				// element by ENV.
				dbf.setNamespaceAware(true);
				Document req = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
				// the operation's parameters by position (a, b; or p0, p1 as SOAP(Client) names them)
				Element op = firstElement(req.getElementsByTagNameNS(ENV, "Body").item(0).getFirstChild());
				// The first element child of the operation is taken as the first operand and its
				// next element sibling as the second, so parameter names do not matter and
				// whitespace text nodes are skipped.
				Element pa = firstElement(op.getFirstChild());
				int a = Integer.parseInt(pa.getTextContent().trim());
				int b = Integer.parseInt(firstElement(pa.getNextSibling()).getTextContent().trim());
				// A negative a is answered with HTTP 500 and a Client fault; webServiceSoapFault
				// depends on this, for example with input -1,3.
				if (a < 0) {
					status = 500;
					answer = envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>negative a</faultstring></soapenv:Fault>");
				} else {
					// An rpc/encoded response whose sum element carries xsi:type xsd:int, for
					// example a=2 and b=3 give <sum xsi:type="xsd:int">5</sum>.
					answer = envelope("<ns1:AddResponse xmlns:ns1=\"" + NS + "\" soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
							+ "<sum xsi:type=\"xsd:int\">" + (a + b) + "</sum></ns1:AddResponse>");
				}
			} catch (Exception e) {
				// Any parse or number error in the request ends here as HTTP 500 with a Server
				// fault whose faultstring is the exception text.
				status = 500;
				answer = envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + e + "</faultstring></soapenv:Fault>");
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			// The body is encoded before the headers are sent so that its exact byte length can be
			// declared.
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/calc";
		// The WSDL goes under the folder that FlowRunner.start returns, and it is written only
		// after the server has started, because its soap:address must carry the live endpoint.
		wsdl = new File(FlowRunner.start(), "soapit/calc.wsdl");
		wsdl.getParentFile().mkdirs();
		// The binding is rpc style with encoded use and the same namespace the handler replies in,
		// so the WebService component builds a request the handler can read by position.
		Files.write(wsdl.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<definitions name=\"Calc\" targetNamespace=\"" + NS + "\" xmlns:tns=\"" + NS + "\" xmlns=\"http://schemas.xmlsoap.org/wsdl/\""
				+ " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ " <message name=\"AddRequest\"><part name=\"a\" type=\"xsd:int\"/><part name=\"b\" type=\"xsd:int\"/></message>\n"
				+ " <message name=\"AddResponse\"><part name=\"sum\" type=\"xsd:int\"/></message>\n"
				+ " <portType name=\"CalcPortType\"><operation name=\"Add\"><input message=\"tns:AddRequest\"/><output message=\"tns:AddResponse\"/></operation></portType>\n"
				+ " <binding name=\"CalcBinding\" type=\"tns:CalcPortType\"><soap:binding style=\"rpc\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n"
				+ "  <operation name=\"Add\"><soap:operation soapAction=\"" + NS + "#Add\"/>\n"
				+ "   <input><soap:body use=\"encoded\" namespace=\"" + NS + "\" encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"/></input>\n"
				+ "   <output><soap:body use=\"encoded\" namespace=\"" + NS + "\" encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"/></output>\n"
				+ "  </operation>\n </binding>\n"
				+ " <service name=\"CalcService\"><port name=\"CalcPort\" binding=\"tns:CalcBinding\"><soap:address location=\"" + endpoint + "\"/></port></service>\n"
				+ "</definitions>\n").getBytes(StandardCharsets.UTF_8));
		// These names are the part names that the component XML built by component refers to.
		FlowRunner.register("WebService", WebServiceComponent.class);
		FlowRunner.register("SOAPRPCEncoder", SOAPRPCEncoderComponent.class);
		FlowRunner.register("SOAPDocumentEncoder", SOAPDocumentEncoderComponent.class);
		FlowRunner.register("SOAPDecoder", SOAPDecoderComponent.class);
		FlowRunner.register("HTTP(Post)", HTTPClientPostComponent.class);
		FlowRunner.register("SOAP(Client)", SOAPClientComponent.class);
		// A named connection to the same endpoint; soapClientCall selects it through its
		// Connection property.
		Connections.define("HTTPConnection", "SoapIT-calc", "url", endpoint, "timeout", "30", "urlencoding", "UTF-8");
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	/**
	 * Walks forward over siblings until it reaches an element; the caller must pass a node that
	 * has an element at or after it.
	 */
	private static Element firstElement(Node n) {
		while (!(n instanceof Element)) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	/**
	 * Declares the soapenv, xsd and xsi prefixes that the fault and response bodies rely on.
	 */
	private static String envelope(String body) {
		return "<soapenv:Envelope xmlns:soapenv=\"" + ENV + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
	}

	/** CSV a,b turned into the parameter list the SOAP components take. */
	private static final String TO_PARAMETERS = "<Component parts=\"Mapper\"><Property name=\"Mappings\">"
			+ "<m:Mapping name=\"A\"><m:Input name=\"a\" type=\"field\"/><m:Output name=\"a\" type=\"field\"/></m:Mapping>"
			+ "<m:Mapping name=\"B\"><m:Input name=\"b\" type=\"field\"/><m:Output name=\"b\" type=\"field\"/></m:Mapping>"
			+ "</Property>" + FlowRunner.output("ParameterList", "a:Integer", "b:Integer") + "</Component>\n";
	private static final String CSV_AB = FlowRunner.output("CSV", "a:Integer", "b:Integer");
	private static final String SUM = FlowRunner.output("ParameterList", "sum:Integer");
	private static final String XML = FlowRunner.output("XML");

	/**
	 * Builds a flow named Main that starts with startOutput and runs the components in the given
	 * order, then compiles it under the next free project name.
	 */
	private static Project project(String startOutput, String... components) throws Exception {
		return FlowRunner.compile("SoapIT" + (++seq), FlowRunner.chain("Main", startOutput, components));
	}

	/**
	 * Reads the operation from the written WSDL file and sets Endpoint explicitly to the server
	 * address.
	 */
	private static String webService() {
		return component("WebService", SUM, "WSDLKind", "file", "WSDLFile", wsdl.getPath(), "ServiceName", "CalcService",
				"PortName", "CalcPort", "OperationName", "Add", "OutputType", "ResponseType", "Endpoint", endpoint);
	}

	/**
	 * Posts straight to the URL rather than through the named connection, with no retries, and
	 * adds the SOAPAction and text/xml headers that the encoders' envelopes do not carry.
	 */
	private static String post() {
		return component("HTTP(Post)", XML, "UseConnection", "false", "URL", endpoint, "RetryCount", "0", "RetryInterval", "0",
				"RequestHeaders", "<Row Name=\"SOAPAction\" Default=\"" + NS + "#Add\"/><Row Name=\"Content-Type\" Default=\"text/xml; charset=utf-8\"/>");
	}

	@Test
	public void webServiceCallFromWsdl() throws Exception {
		// The CSV row 2,3 passes through the Mapper into a parameter list, and the response is
		// decoded into sum, which is 5.
		ExecuteResult result = FlowRunner.run(project(CSV_AB, TO_PARAMETERS, webService()), "Main", "2,3\n", null);
		assertEquals(5, result.getStream().getRecord().getValue("sum").intValue());
	}

	@Test
	public void webServiceSoapFault() throws Exception {
		// The fault for a = -1 surfaces as a failure of the flow, not as a record.
		FlowException e = (FlowException) FlowRunner.failure(project(CSV_AB, TO_PARAMETERS, webService()), "Main", "-1,3\n", null);
		assertEquals(1, e.getState());
	}

	@Test
	public void rpcEncodeCallAndDecode() throws Exception {
		// The RPC encoder builds the envelope from the a and b parameters, the POST sends it, and
		// the decoder reads sum from the response: 4 + 5 gives 9.
		ExecuteResult result = FlowRunner.run(project(CSV_AB, TO_PARAMETERS,
				component("SOAPRPCEncoder", XML, "TargetNamespace", NS, "OperationName", "Add",
						"Field(Input)", "<Row Name=\"a\" Type=\"Integer\" XSIType=\"int\"/><Row Name=\"b\" Type=\"Integer\" XSIType=\"int\"/>"),
				post(), component("SOAPDecoder", SUM, "OutputType", "ParameterList")), "Main", "4,5\n", null);
		assertEquals(9, result.getStream().getRecord().getValue("sum").intValue());
	}

	@Test
	public void documentEncodeCallAndDecode() throws Exception {
		// The XML input is the operation element itself; the document encoder wraps it in an
		// envelope and the handler reads 6 and 7 by position. With OutputType Body the result
		// stays XML, so the check is on its text.
		ExecuteResult result = FlowRunner.run(project(XML, component("SOAPDocumentEncoder", XML), post(),
				component("SOAPDecoder", XML, "OutputType", "Body")), "Main", "<Add xmlns=\"" + NS + "\"><a>6</a><b>7</b></Add>", null);
		String text = FlowRunner.text(result);
		assertTrue(text, text.contains("AddResponse") && text.contains(">13</sum>"));
	}

	@Test
	public void decodeSoapFault() throws Exception {
		// The fault envelope is fed straight to the decoder with no HTTP call, so the test covers
		// only the decoder's handling of a fault.
		String fault = envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>bad request</faultstring></soapenv:Fault>");
		FlowException e = (FlowException) FlowRunner.failure(project(XML, component("SOAPDecoder", SUM, "OutputType", "ParameterList")),
				"Main", fault, null);
		assertEquals(1, e.getState());
		// The faultstring is expected to show up in the exception message.
		assertTrue(e.getMessage(), e.getMessage().contains("bad request"));
	}

	@Test
	public void soapClientCall() throws Exception {
		// SOAP(Client) sends its request through the named connection; the handler reads the
		// operands by position, so 20 and 22 give 42.
		ExecuteResult result = FlowRunner.run(project(CSV_AB, TO_PARAMETERS, component("SOAP(Client)", SUM, "Connection", "SoapIT-calc",
				"ObjectUri", NS, "MethodName", "Add", "SOAPAction", NS + "#Add",
				"Field(Input)", "<Row Name=\"a\" JavaType=\"int\"/><Row Name=\"b\" JavaType=\"int\"/>")), "Main", "20,22\n", null);
		assertEquals(42, result.getStream().getRecord().getValue("sum").intValue());
	}
}
