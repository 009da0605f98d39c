/*
 * Prepares the management console environment, guarded by a static flag. initialize() sets up SSL
 * with the flow engine super user, creates server configuration and connection converter objects,
 * ensures the adapter CSV exists and then rewrites several deployed configuration files in a fixed
 * order. The rewrites add disabled SSL process definitions cloned from the HTTP ones, move
 * LogSetting entries into the log connection file, reapply the chosen style sheet and disable the
 * flow service listeners. Most helpers catch and print their own errors, so initialization
 * continues past them.
 */
package com.pelvonia.asteria.mc2.framework;

import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.definition.DefinitionFile;
import com.pelvonia.asteria.definition.Struct;
import com.pelvonia.asteria.definition.StructFactory;
import com.pelvonia.asteria.flowengine2.server.configuration.ServerXconf;
import com.pelvonia.asteria.framework.ExternalProcessManager;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceException;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.mc.webapi.DataParseException;
import com.pelvonia.asteria.mc.webapi.connection.ConnectionConverterManager;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.UserUtil;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.FlowServiceIfx;
import com.pelvonia.asteria.mc2.controller.SettingsController;
import com.pelvonia.asteria.monitor.util.csv.AdapterCsv;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.security.aac.client.ExternalAACClient;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.network.SSLManager;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FsmcExternalManager extends ExternalProcessManager {
	private static final String MC_IFX = "FLOW_CONF_MC_IFX";								//$NON-NLS-1$
	private static final String MC_SSL_ACCEPTER_CLASS = "com.pelvonia.asteria.mc2.framework.SSLAccepter";	//$NON-NLS-1$
	/**
	 * This is the base SSL port passed to ConfigurationUtils.calculatePort together with the
	 * ten-thousand block of the HTTP port.
	 */
	private static final String MC_SSL_DEFAULT_PORT = "28443";								//$NON-NLS-1$
	
	private static final String FLOWSERVICE_IFX = "FLOW_SERVICE_CONF_FLOWSERVICE_IFX";		//$NON-NLS-1$
	private static final String FLOWSERVICE_ADMIN_SSL_ACCEPTER_CLASS = "com.pelvonia.asteria.flowengine2.ashttpd.SSLAccepter";	//$NON-NLS-1$
	private static final String FLOWSERVICE_ADMIN_SSL_DEFAULT_PORT = "21382";				//$NON-NLS-1$
	
	/**
	 * The TLS protocol is appended to the port, so 28443 becomes "28443:TLSv1.2";
	 * SSLAccepter.initializeStatic cuts the text off at the colon to read the number back.
	 */
	private static final String SSL_PORT_FORMAT = "%s:TLSv1.2";								//$NON-NLS-1$

	/**
	 * The flag is static, so every instance shares it; it is set only after all initialization
	 * steps have returned.
	 */
	private static boolean _isInitialized = false;

	@Override
	public boolean initialize() throws IOException, RestException, ConfigurationException, DataParseException, AACException {
		if (_isInitialized) {
			return true;
		}
		//initialize SSL
		SSLManager.initialize(getSuperUser());

		//initialize server.xconf
		new ServerXconf();
		//initialize ConnectionConverterManager
		ConnectionConverterManager.getInstance();

		AdapterCsv.createAdapterCsvIfNotExist();
		moveLogSetting();
		
		processConfiguration();
		//style.css setting
		initStyle();
		//disable HTTP Listener setting
		disableHttpListener();

		// If an exception escapes an earlier step, the flag stays false and the next call repeats
		// every step, including ones that already ran.
		_isInitialized = true;
		return true;
	}
	
	/**
	 * 設定ファイルを書き換えて SSL ポートを追加する
	 * @throws ResourceException
	 */
	private void processConfiguration() throws ResourceException {
		addSslProcess(MC_IFX, "MC-SSL", "MC-HTTPD", MC_SSL_ACCEPTER_CLASS, MC_SSL_DEFAULT_PORT);						//$NON-NLS-1$ //$NON-NLS-2$
		addSslProcess(FLOWSERVICE_IFX, "Admin-SSL", "Admin-HTTPD", FLOWSERVICE_ADMIN_SSL_ACCEPTER_CLASS, FLOWSERVICE_ADMIN_SSL_DEFAULT_PORT);	//$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * ifx にSSLプロセスを追加する
	 * 
	 * @param ifxResourceName
	 * @param sslProcessId
	 * @param httpProcessId
	 * @param accepterClass
	 * @param sslDefaultPort
	 * @throws ResourceException
	 */
	private void addSslProcess(String ifxResourceName, String sslProcessId, String httpProcessId, String accepterClass, String sslDefaultPort) throws ResourceException {
		// Only ResourceNotFoundException is swallowed here; other ResourceExceptions from loading
		// or writing propagate through processConfiguration to initialize. The file is written
		// only when the SSL process is absent, so an existing SSL definition is never touched.
		try {
			// ifx 設定ファイルをロードする
			Document doc = ResourceManager.getInstance().getResourceDocument(ifxResourceName);
			Node root = doc.getFirstChild();

			// プロセス定義ノードを取得する
			Element processes = DOMUtil.getChild(root, "processes");	//$NON-NLS-1$

			// SSL 用プロセス定義が存在するかどうかをチェックする
			Element sslProcess = getProcess(processes, sslProcessId);
			// SSL 用プロセス定義が存在しなければつくる
			if (sslProcess == null) {
				// HTTP 用プロセス定義を取得する
				Element httpProcess = getProcess(processes, httpProcessId);
	
				// HTTP 用のプロセス定義をコピーする
				sslProcess = (Element) httpProcess.cloneNode(true);

				sslProcess.setAttribute("id", sslProcessId);	//$NON-NLS-1$
				// The clone keeps every other setting of the HTTP process; only the id, enable
				// flag, accepter class and port change. It is added switched off.
				sslProcess.setAttribute("enable", "off");	//$NON-NLS-1$ //$NON-NLS-2$
	
				// <accepter> を取得する
				Element accepter = DOMUtil.getChildNS(sslProcess, "http://www.pelvonia.com/asteria/framework", "accepter");	//$NON-NLS-1$ //$NON-NLS-2$

				// <accepter> の class 属性の値を指定されたアクセプタークラスに差し替える
				accepter.setAttribute("class", accepterClass);
	
				// <param name="port"> を取得する
				Element portParam = getParam(accepter, "port");	//$NON-NLS-1$
	
				// ポートを計算する
				String httpPort = DOMUtil.getChildText(portParam);
				// The HTTP port text must parse as an integer, otherwise calculateSslPort throws
				// NumberFormatException.
				String sslPort = calculateSslPort(httpPort, sslDefaultPort);
	
				// ポートを設定する
				portParam.setTextContent(sslPort);
	
				// プロセス定義をプロセス定義ノードにアペンドする
				processes.appendChild(sslProcess);
				
				// 設定ファイルに書き込む
				ResourceManager.getInstance().writeToDeployFile(ifxResourceName, doc);
			}
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * プロセスを取得する
	 * 
	 * @param processes
	 * @param id
	 * @return プロセス ID が一致する <code>&lt;process&gt;</code> 要素を返す
	 */
	private Element getProcess(Element processes, String id) {
		// This is a linear scan of the framework-namespace process children, returning the first
		// one whose id matches, or null.
		for (int i = 0; i < DOMUtil.getChildCountNS(processes, "http://www.pelvonia.com/asteria/framework", "process"); i++) {	//$NON-NLS-1$ //$NON-NLS-2$
			Element process = DOMUtil.getChildNS(processes, "http://www.pelvonia.com/asteria/framework", "process", i);	//$NON-NLS-1$ //$NON-NLS-2$
			if (Objects.equals(process.getAttribute("id"), id)) {	//$NON-NLS-1$
				return process;
			}
		}
		return null;
	}

	/**
	 * 指定されたパラメーターを取得する
	 * 
	 * @param accepter <code>&lt;accepter&gt;</code> 要素
	 * @param name 取得するパラメーターの name 属性
	 * @return name 属性が一致するパラメーターを返す。一致するパラメーターが存在しなければ {@code null} を返す
	 */
	private Element getParam(Element accepter, String name) {
		for (int i = 0; i < DOMUtil.getChildCountNS(accepter, "http://www.pelvonia.com/asteria/framework", "param"); i++) {	//$NON-NLS-1$ //$NON-NLS-2$
			Element param = DOMUtil.getChildNS(accepter, "http://www.pelvonia.com/asteria/framework", "param", i);	//$NON-NLS-1$ //$NON-NLS-2$
			if (Objects.equals(param.getAttribute("name"), name)) {	//$NON-NLS-1$
				return param;
			}
		}
		return null;
	}

	/**
	 * SSL ポートを計算して返す
	 * 
	 * @param httpPort
	 * @param sslDefaultPort
	 * @return SSL ポートとプロトコルを {@code "ポート:TLSv1.2"} の形式で返す
	 */
	private String calculateSslPort(String httpPort, String sslDefaultPort) {
		// Integer division keeps only the ten-thousand block: for HTTP port 21380, 21380 / 10000 =
		// 2, and 2 * 10000 = 20000.
		int portRange = Integer.parseInt(httpPort) / 10000 * 10000;
		// How the default port and the range combine is decided by
		// ConfigurationUtils.calculatePort; the result is then given the protocol suffix.
		String sslPort = ConfigurationUtils.calculatePort(sslDefaultPort, portRange);
		// MC_SSL_PORT ::= PORT ":" PROTOCOL ;
		return String.format(SSL_PORT_FORMAT, sslPort);
	}


	/**
	 * Obtain FlowEngine user --> "SuperUser"
	 * @throws ConfigurationException
	 * @throws DataParseException
	 * @throws AACException
	 */
	private User getSuperUser() throws ConfigurationException, DataParseException, AACException {
		// The credentials and AAC cache time come from the FlowService-Engine accepter parameters,
		// with the cache time defaulting to 900. The user is resolved through an external AAC
		// client; SSLAccepter.getSuperUser does the same steps.
		FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();
		IfxProcess engineProcess = flowServiceIfx.getIfxProcess("FlowService-Engine");		//$NON-NLS-1$
		String userName = engineProcess.getAccepterParamText("USERNAME");					//$NON-NLS-1$
		String passowrd =  engineProcess.getAccepterParamText("PASSWORD");					//$NON-NLS-1$
		int cacheTime =  engineProcess.getAccepterParamTextAsInt("AAC_CACHE_TIME", 900);	//$NON-NLS-1$
		AACClient aacClient = new ExternalAACClient(cacheTime);
		return aacClient.getUser(userName, new Password( passowrd ));
	}



	/**
	 * Moves every LogSetting entry from the connection definition file into the log connection
	 * file. Nothing happens when the connection deploy file doesn't exist.
	 */
	private void moveLogSetting() {
		try {
			ResourceManager rm = ResourceManager.getInstance();
			File asconnectionFile = rm.getDeployFile("FLOW_CONF_CONNECTIONS_ASCONNECTION_XCONF");		//$NON-NLS-1$
			if (!asconnectionFile.exists()) {
				return;
			}
			// When the log connection deploy file is missing, it is created from its resource
			// document so copyLogSetting has a file to load.
			File logconnectionFile = rm.getDeployFile("FLOW_CONF_CONNECTIONS_LOGCONNECTION_XCONF");	//$NON-NLS-1$
			if (!logconnectionFile.exists()) {
				Document doc = rm.getResourceDocument("FLOW_CONF_CONNECTIONS_LOGCONNECTION_XCONF");	//$NON-NLS-1$
				rm.writeToDeployFile("FLOW_CONF_CONNECTIONS_LOGCONNECTION_XCONF", doc);				//$NON-NLS-1$
			}
			
			DefinitionFile asconnectionDefinitionFile = new DefinitionFile(asconnectionFile, new StructFactory("FLOW_CONF_CONNECTIONS_CONNECTIONENTRY_XCONF"));	//$NON-NLS-1$
			asconnectionDefinitionFile.load();
			List<Struct> targetList = new ArrayList<>();
			for (int i = 0; i < asconnectionDefinitionFile.size(); i++) {
				Struct entry = asconnectionDefinitionFile.getStruct(i);
				if (entry.getStructType().equals("LogSetting")) {	//$NON-NLS-1$
					targetList.add(entry);
				}
			}
			
			// Copying runs before removal. If the copy throws, the catch below skips the removal
			// loop, and the source keeps its entries instead of losing them.
			copyLogSetting(targetList, logconnectionFile);
			
			for (int i = 0; i < targetList.size(); i++) {
				Struct logEntry = targetList.get(i);
				asconnectionDefinitionFile.removeStruct(logEntry.getStructType(), logEntry.getName());
			}
			
			// The source is saved only when LogSetting entries were found, so a file without any
			// is left untouched.
			if (targetList.size() > 0) {
				asconnectionDefinitionFile.save();
			}
			
		} catch (ResourceException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DefinitionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds each target entry whose type and name are not already in the log connection file. When
	 * an entry already exists there, the destination version is kept, yet moveLogSetting still
	 * removes the source copy.
	 */
	private void copyLogSetting(List<Struct> targetList, File logconnectionFile) throws IOException, DefinitionException {
		// An empty list returns before the log connection file is loaded, so nothing is read or
		// saved.
		if (targetList.size() == 0) {
			return;
		}
		DefinitionFile logconnectionDefinitionFile = new DefinitionFile(logconnectionFile, new StructFactory("FLOW_CONF_CONNECTIONS_CONNECTIONENTRY_XCONF"));	//$NON-NLS-1$
		logconnectionDefinitionFile.load();
		boolean isChanged = false;

		for (int i = 0; i < targetList.size(); i++) {
			Struct targetEntry = targetList.get(i);
			Struct destEntry = logconnectionDefinitionFile.getStruct(targetEntry.getStructType(), targetEntry.getName());
			if (destEntry == null) {
				logconnectionDefinitionFile.addStruct(targetEntry);
				isChanged = true;
			}
		}

		if (isChanged) {
			logconnectionDefinitionFile.save();
		}
	}

	/**
	 * Reapplies the style selected in the console settings when the style recorded in htdocs
	 * css/style.css differs from it. An empty selection or a missing style.css skips the check.
	 */
	private void initStyle() {
		try {
			String selectedStyle = ConfigurationUtils.getMCSettingsConf().getContents().getStyle();
			if (StringUtil.isEmpty(selectedStyle)) {
				return;
			}
			java.nio.file.Path stylePath = Paths.get(PathManager.getHtdocsPath()).resolve("css/style.css");	//$NON-NLS-1$
			if (Files.exists(stylePath)) {
				SettingsController.Style currentStyle = SettingsController.getStyle(stylePath, selectedStyle);
				if (!selectedStyle.equals(currentStyle.getName())) {
					SettingsController.applyStyle(selectedStyle);
				}
			}
		} catch (ConfigurationException | IOException e) {
			e.printStackTrace();
		}
	}

	private void disableHttpListener() {
		// When UserUtil.shouldSetHttpContext returns true, the listeners are left as configured.
		if (UserUtil.shouldSetHttpContext()) {
			return;
		}
		try {
			boolean changed = false;
			FlowServiceIfx flowServiceIfx = ConfigurationUtils.getFlowServiceIfx();
			// The non-short-circuit |= makes both calls run; with || the SSL process would be
			// skipped once the HTTPD one reported a change.
			changed |= disableProcess(flowServiceIfx, "FlowService-HTTPD");		//$NON-NLS-1$
			changed |= disableProcess(flowServiceIfx, "FlowService-SSL");		//$NON-NLS-1$
			// The ifx file is written only if at least one listener was actually switched off.
			if (changed) {
				flowServiceIfx.write();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when the process exists and was enabled. A missing or already disabled
	 * process reports no change.
	 */
	private boolean disableProcess(FlowServiceIfx ifx, String processName) throws ConfigurationException {
		IfxProcess listenerProcess = ifx.getIfxProcess(processName);
		if (listenerProcess != null && listenerProcess.getEnable()) {
			listenerProcess.setEnable(false);
			return true;
		}
		return false;
	}
}
