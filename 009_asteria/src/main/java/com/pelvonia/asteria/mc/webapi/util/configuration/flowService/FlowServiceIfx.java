/*
 * Builds the process objects of a flow service configuration, choosing the process class from each
 * process element's id. It also rewrites the ports of the engine, listener and admin processes
 * from one base port. Listener ids get ListenerIfxProcess, admin ids get AdminIfxProcess, and
 * every other id gets the plain IfxProcess, which is why getAdminProcess's cast works only for the
 * two admin ids.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration.flowService;

import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.Ifx;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;

import org.w3c.dom.Element;

public class FlowServiceIfx extends Ifx {
	public FlowServiceIfx(String ifx) throws ConfigurationException {
		super(ifx);
	}

	@Override
	protected IfxProcess createIfxProcess(Element process) throws ConfigurationException {
		String id = process.getAttribute("id");

		if ( id.equals("FlowService-HTTPD") || id.equals("FlowService-SSL") || id.equals("FlowService-AJP")) {
			return (new ListenerIfxProcess(process, this));
		} else if ( id.equals("Admin-HTTPD") || id.equals("Admin-SSL")) {
			return (new AdminIfxProcess(process, this));
		}

		return (new IfxProcess(process, this));
	}

	/**
	 * The cast assumes id is "Admin-HTTPD" or "Admin-SSL", the only ids that createIfxProcess
	 * builds as AdminIfxProcess.
	 */
	public AdminIfxProcess getAdminProcess(String id) throws ConfigurationException {
		return (AdminIfxProcess) getIfxProcess(id);
	}

	@Override
	public void setPorts(int port) throws ConfigurationException {
		setStandAlonePort(port);

		// engine REST port
		IfxProcess ep = getIfxProcess("FlowService-Engine");
		// The REST_PORT text and the two SSL port texts go through replacePortInString. The HTTPD
		// listener and admin ports instead go through calculatePort and are written back as
		// numbers.
		String param = ep.getAccepterParamText("REST_PORT");
		ep.setAccepterParamText("REST_PORT",
				ConfigurationUtils.replacePortInString(param, port));

		// listener ports
		IfxProcess lisp1 = getIfxProcess("FlowService-HTTPD");
		String lisp0portString = lisp1.getAccepterParamText("port");
		int p = ConfigurationUtils.calculatePort(lisp0portString, port);
		lisp1.setAccepterParamText("port", p);

		IfxProcess lisp2 = getIfxProcess("FlowService-SSL");
		String lisp2portString = lisp2.getAccepterParamText("port");
		lisp2.setAccepterParamText("port",
				ConfigurationUtils.replacePortInString(lisp2portString, port));

		// admin ports
		IfxProcess admin1 = getIfxProcess("Admin-HTTPD");
		String admin1portString = admin1.getAccepterParamText("port");
		p = ConfigurationUtils.calculatePort(admin1portString, port);
		admin1.setAccepterParamText("port", p);

		IfxProcess admin2 = getIfxProcess("Admin-SSL");
		String admin2portString = admin2.getAccepterParamText("port");
		admin2.setAccepterParamText("port",
				ConfigurationUtils.replacePortInString(admin2portString, port));
	}
}
