/*
 * Axis servlet that hands SOAP POSTs to its own SOAPEngine. Before delegating to Axis, it binds
 * the HTTP request to the engine's thread. GET requests get a small HTML page with a message
 * instead of service listings. Faults are given the request URL as actor and logged through the
 * engine's logger.
 */
package com.pelvonia.asteria.flowengine2.webservice;

import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.net.http.HttpContext;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.AxisFault;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.AxisServlet;

public class SOAPFlowServlet extends AxisServlet {

	/**
	 * One engine per servlet instance; getEngine returns it, so this engine handles the servlet's
	 * requests.
	 */
	private SOAPEngine _engine;
	{
		_engine = new SOAPEngine();
	}

	public String getServletName() {
		String name = super.getServletName();
		// Falls back to the class name when the container supplies no servlet name.
		if (name == null) {
			name = getClass().getName();
		}
		return name;
	}

	public AxisServer getEngine() {
		return _engine;
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String product = ProductInfo.get("product.name.generic", "ASTERIA");
		response.setContentType("text/html; charset=utf-8");
		response.setHeader("Connection", "close");
		PrintWriter writer = response.getWriter();

		writer.println("<html><head><title>" + product
				+ " SOAP RPC Router</title></head>");
		writer.println("<body><h1>" + product + " SOAP RPC Router</h1>");
		writer.print("<p>");

		String message = null;
		// The message text comes from the HttpContext's logger. A fixed English text is used when
		// there is no logger or the message is missing or empty.
		Logger logger = ((HttpContext) getServletContext()).getLogger();
		if (logger != null) {
			message = logger.getMessage(2002);
		}
		if (message == null || message.length() == 0) {
			message = "Invalid HTTP Method: GET";
		}
		writer.print(message);
		writer.println("</p></body></html>");
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Binding must happen before super.doPost, because the engine reads this request while
		// Axis processes the call.
		_engine.setCurrentRequest(request);
		response.setHeader("Connection", "close");

		super.doPost(request, response);
	}

	/**
	 * After the parent's handling, sets an empty actor to the request URL and logs the fault
	 * message. The full fault envelope is logged only in debug mode.
	 */
	protected void processAxisFault(AxisFault fault) {
		// 부모클래스 처리..
		super.processAxisFault(fault);

		// Set faultActor to the current URL
		String s = fault.getFaultActor();
		if (s == null || s.length() == 0) {
			HttpServletRequest request = _engine.getCurrentRequest();
			if (request != null) {
				fault.setFaultActor(request.getRequestURL().toString());
			}
		}

		SOAPEngine.log.error(2150, (fault.getMessage() == null) ? fault
				.toString() : fault.getMessage());
		if (SOAPEngine.log.isDebugEnabled()) {
			SOAPEngine.logException(fault);
		}
	}

}
