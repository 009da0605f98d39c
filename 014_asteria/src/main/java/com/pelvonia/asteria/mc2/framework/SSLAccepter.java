/*
 * Socket accepter for the console's SSL listener that also keeps the configured port in a static
 * field, so other code can build an https ProtocolInfo for it. initializeStatic must run first: it
 * passes the flow engine super user to the base initialization, then parses the port parameter,
 * which FsmcExternalManager writes as "port:TLSv1.2".
 */
package com.pelvonia.asteria.mc2.framework;

import com.pelvonia.asteria.flowengine2.ashttpd.ProtocolInfo;
import com.pelvonia.asteria.framework.AccepterManager;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.FlowServiceIfx;
import com.pelvonia.asteria.net.SocketAccepter;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.security.aac.client.ExternalAACClient;

public class SSLAccepter extends SocketAccepter {
	/**
	 * The value -1 means not yet initialized, or no parsable port; getProtocolInfo checks for it.
	 */
	private static int _port = -1;

	public static void initializeStatic(AccepterManager manager) throws Exception {
		SocketAccepter.initializeStatic(manager, getSuperUser());
		// A missing port parameter leaves _port unchanged.
		String port = manager.getParameter().getString("port");	//$NON-NLS-1$
		if (port != null) {
			// strip the protocol suffix, e.g. "28443:TLSv1.2"
			int idx = port.indexOf(':');
			if (idx != -1) {
				port = port.substring(0, idx);
			}
			// An unparsable value is ignored, and _port keeps its previous value, which is -1 on
			// the first run.
			try {
				_port = Integer.parseInt(port);
			} catch (NumberFormatException e) {
			}
		}
	}

	/**
	 * SSL ポートを返す
	 * 
	 * @return SSL ポート。初期化前は {@code -1} を返す
	 */
	public static int getPort() {
		return _port;
	}
	
	/**
	 * Protocol Information を返す
	 * 
	 * @return Protocol Information。初期化前は {@code null} を返す
	 */
	public static ProtocolInfo getProtocolInfo() {
		if (_port == -1) {
			return null;
		}
		return new ProtocolInfo("https", _port);	//$NON-NLS-1$
	}
	
	/**
	 * Obtain FlowEngine user --> "SuperUser"
	 * @throws AACException
	 * @throws ConfigurationException
	 * @throws DataParseException
	 */
	private static User getSuperUser() throws AACException, ConfigurationException, DataParseException {
		// Mirrors FsmcExternalManager.getSuperUser: it reads the FlowService-Engine credentials,
		// with an AAC cache time defaulting to 900, and resolves the user through an external AAC
		// client.
		FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();
		IfxProcess engineProcess = flowServiceIfx.getIfxProcess("FlowService-Engine");		//$NON-NLS-1$
		String userName = engineProcess.getAccepterParamText("USERNAME");					//$NON-NLS-1$
		String passowrd =  engineProcess.getAccepterParamText("PASSWORD");					//$NON-NLS-1$
		int cacheTime =  engineProcess.getAccepterParamTextAsInt("AAC_CACHE_TIME", 900);	//$NON-NLS-1$
		AACClient aacClient = new ExternalAACClient(cacheTime);
		return aacClient.getUser(userName, new Password( passowrd ));
	}

}
