/*
 * Gathers facts about this installation into one Information JSON, posts it to the configured URL
 * through ApiClientBase, and logs the reply. The body holds account and license data, connection
 * counts per type, distinct RDB drivers, JVM and OS properties, flow analysis, trigger counts per
 * type and the current time. Connection data comes from the system connections resource plus every
 * asconnections.xconf in a _connections directory under the home path, parsed by a SAX handler
 * into ConnectionInfo lists. Most collection steps catch their own errors and leave that part
 * empty, null or marked "error".
 */
package com.pelvonia.asteria.monitor.task.informationsender;

import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceException;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.license.LicenseUtil;
import com.pelvonia.asteria.monitor.net.ApiClientBase;
import com.pelvonia.asteria.monitor.util.analyze.XFPAnalyzer;
import com.pelvonia.asteria.monitor.util.contract.ContractUtil;
import com.pelvonia.asteria.monitor.util.json.Account;
import com.pelvonia.asteria.monitor.util.json.Connection;
import com.pelvonia.asteria.monitor.util.json.FlowInformation;
import com.pelvonia.asteria.monitor.util.json.Information;
import com.pelvonia.asteria.monitor.util.json.Server;
import com.pelvonia.asteria.monitor.util.json.Trigger;
import com.pelvonia.asteria.monitor.util.json.TriggerInformation;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.SAXUtil;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 情報取得用JSON送信クラス
 */
public class InformationSenderClient extends ApiClientBase {
	private static final String USER_CONNECTIONS_DIR = "_connections";
	/**
	 * A user connection file counts only under this exact name, inside a directory named
	 * USER_CONNECTIONS_DIR, at any depth below the home path.
	 */
	private static final String ASCONNECTIONS_XCONF = "asconnections.xconf";

	private String _url = null;

	private boolean _showErrorLog = false;

	public InformationSenderClient(String url, boolean showErrorLog) {
		_url = url;
		_showErrorLog = showErrorLog;
	}

	@Override
	protected URL getURL() throws IOException {
		// toURL() throws IllegalArgumentException for a URI that is not absolute. Both failures
		// become IOException, so callers handle a single type.
		try {
			return new URI(_url).toURL();
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Collects all data after the base setup and sets it as the request body encoded with
	 * DEFAULT_CHARSET, so every value in the JSON reflects the moment this hook runs.
	 */
	@Override
	protected void initExecute() {
		super.initExecute();

		byte[] body = null;
		final String sendJson = createJson();
		debug(sendJson);

		body = sendJson.getBytes(DEFAULT_CHARSET);
		setRequestBody(body);
	}

	/**
	 * A successful response without a body throws the response's last exception. A failed status
	 * does not throw; it is only logged, at error level when _showErrorLog is set and at debug
	 * level otherwise, so InformationSender still records the month as sent.
	 */
	public void execute() throws IOException, HttpClientException {
		HttpResponse res = doExecute(_showErrorLog);
		if (res.getSuccessful()) {
			byte[] body = res.getBody();
			if (body == null) {
				throw res.getLastException();
			}
			final String json = new String(body, DEFAULT_CHARSET);
			debug(json);
		} else if (_showErrorLog) {
			error(res.getStatusCode() + res.getStatusLine());
		} else {
			debug(res.getStatusCode() + res.getStatusLine());
		}
	}

	/**
	 * Connection info is gathered once and split: its types feed createConnections and its drivers
	 * feed createRdbInfo, and both sort those lists in place.
	 */
	private String createJson() {
		final Information information = new Information();
		information.account = createAccount();
		final ConnectionInfo connectionInfo = getConnectionInfo();
		information.connections = createConnections(connectionInfo.getTypes());
		information.rdbInfo = createRdbInfo(connectionInfo.getDrivers());
		information.server = createServer();
		information.flowInformation = createFlowInformation();
		information.triggerInformation = createTriggerInformation();
		information.datetime = createDateTime();
		return _gson.toJson(information);
	}

	/**
	 * If any of these steps throws a caught exception, name becomes "error" while fields set
	 * before the failure stay. For example, if the license key read throws, licensePlan keeps its
	 * value. The key is sent only as its SHA-256 hex digest, and a null plan is sent as "unknown".
	 */
	private Account createAccount() {
		final Account account = new Account();
		try {
			account.name = ContractUtil.getContractInformation().getUserName();
			String licensePlan = LicenseUtil.getLicensePlan();
			account.licensePlan = null != licensePlan ? licensePlan : "unknown";
			account.licenseHash = DigestUtils.sha256Hex(LicenseUtil.readLicenseKey());
		} catch (ResourceException | AACException | ProcessorException e) {
			error("account.name", e);
			account.name = "error";
		}
		return account;
	}

	/**
	 * System connections come first, then those found by walking the home path.
	 */
	private ConnectionInfo getConnectionInfo() {
		final ConnectionInfo connectionInfo = getSystemConnectionInfo();
		connectionInfo.add(getUserConnectionInfo(new File(PathManager.getHomePath())));
		return connectionInfo;
	}

	/**
	 * Counts runs of equal strings in the sorted list. Example: [db, ftp, db] sorts to [db, db,
	 * ftp]. The first db sets name with count 1, the second raises the count to 2, ftp emits (db,
	 * 2) and starts a new run, and the check after the loop emits (ftp, 1). An empty list yields
	 * an empty result.
	 */
	private List<Connection> createConnections(List<String> types) {
		Collections.sort(types);
		List<Connection> connections = new ArrayList<>();
		String name = null;
		int count = 0;
		for (String type : types) {
			if (type.equals(name)) {
				count++;
			} else {
				if (count > 0) {
					final Connection c = new Connection();
					c.type = name;
					c.count = count;
					connections.add(c);
					name = type;
					count = 1;
				} else if (count == 0) {
					name = type;
					count = 1;
				}
			}
		}
		// The last run is never emitted inside the loop, so it is added here.
		if (count > 0) {
			final Connection c = new Connection();
			c.type = name;
			c.count = count;
			connections.add(c);
		}
		return connections;
	}

	/**
	 * Sorts, then keeps the first of each run of equal strings, so [b, a, b] becomes [a, b].
	 */
	private List<String> createRdbInfo(List<String> drivers) {
		Collections.sort(drivers);
		List<String> list = new ArrayList<>();
		for (String driver : drivers) {
			if (!list.contains(driver)) {
				list.add(driver);
			}
		}
		return list;
	}

	/**
	 * A read failure prints the stack trace and leaves flowInformation null instead of stopping
	 * the whole JSON.
	 */
	private FlowInformation createFlowInformation() {
		final XFPAnalyzer analyzer = new XFPAnalyzer(Paths.get(PathManager.getHomePath()));
		try {
			return analyzer.read();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * System.getProperty returns null for a property the JVM does not define, which leaves that
	 * field null.
	 */
	private Server createServer() {
		final Server server = new Server();
		server.locale = Locale.getDefault().toString();
		server.osArchitecture = System.getProperty("os.arch");
		server.osName = System.getProperty("os.name");
		server.osVersion = System.getProperty("os.version");
		server.javaVendor = System.getProperty("java.vendor");
		server.javaVersion = System.getProperty("java.version");
		server.javaVmSpecificationVendor = System.getProperty("java.vm.specification.vendor");
		server.javaVmSpecificationVersion = System.getProperty("java.vm.specification.version");
		server.javaVmVendor = System.getProperty("java.vm.vendor");
		server.javaVmVersion = System.getProperty("java.vm.version");
		server.javaVmName = System.getProperty("java.vm.name");
		server.sunArchDataModel = System.getProperty("sun.arch.data.model");
		server.warpVersion = ProductInfo.getVersion();
		return server;
	}

	/**
	 * Counts the Trigger children of asu/TriggerMap.xconf under the home path, grouped by type
	 * attribute. The TreeMap hands the triggers to info ordered by type. If the file does not
	 * exist or fails to parse, info has no triggers.
	 */
	private TriggerInformation createTriggerInformation() {
		final String NS_URI = "http://www.pelvonia.com/asteria/flowengine/triggers";
		final String ELM_TRIGGER = "Trigger";
		final String ATTR_TYPE = "type";
		final TriggerInformation info = new TriggerInformation();
		final Map<String, Trigger> map = new TreeMap<>();
		final Path xconf = Paths.get(PathManager.getHomePath(), "asu", "TriggerMap.xconf");
		if (Files.exists(xconf)) {
			try {
				final DOMUtil util = DOMUtil.newInstance();
				final Document doc = util.parse(xconf.toFile());
				final Element root = doc.getDocumentElement();
				final int count = DOMUtil.getChildCountNS(root, NS_URI, ELM_TRIGGER);
				for (int i = 0; i < count; i++) {
					final Element elm = DOMUtil.getChildNS(root, NS_URI, ELM_TRIGGER, i);
					final String type = elm.getAttribute(ATTR_TYPE);
					Trigger trigger = map.get(type);
					// The first occurrence of a type creates its Trigger, and each later one calls
					// inc() on it.
					if (trigger == null) {
						map.put(type, new Trigger(type));
					} else {
						trigger.inc();
					}
				}
				for (final Trigger trigger : map.values()) {
					info.addTrigger(trigger);
				}
			} catch (IOException | ProcessorException e) {
				e.printStackTrace();
			}
		}
		return info;
	}

	/**
	 * Uses the default time zone. ISO_ZONED_DATE_TIME writes the offset and, for a region zone,
	 * its id in brackets.
	 */
	private String createDateTime() {
		final ZonedDateTime datetime = ZonedDateTime.now();
		return datetime.format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
	}

	/**
	 * The resource is looked up by key through ResourceManager. An IOException while opening or
	 * closing it is ignored and yields an empty ConnectionInfo.
	 */
	private ConnectionInfo getSystemConnectionInfo() {
		final ConnectionInfo info = new ConnectionInfo();
		try (InputStream is = ResourceManager.getInstance()
				.getResourceStream("FLOW_CONF_CONNECTIONS_ASCONNECTION_XCONF")) {
			info.add(getConnectionInfo(is));
		} catch (IOException e) {
		}
		return info;
	}

	/**
	 * ディレクトリ配下の接続情報のxconfを再帰的に読み込む。
	 *
	 */
	private ConnectionInfo getUserConnectionInfo(final File homeDir) {
		final ConnectionInfo info = new ConnectionInfo();
		// Each directory is listed inside its own try block, so a subdirectory that cannot be
		// listed prints its stack trace and adds nothing, while its siblings are still read.
		try (Stream<Path> st = Files.list(homeDir.toPath())) {
			st.forEach(path -> {
				if (Files.isDirectory(path)) {
					info.add(getUserConnectionInfo(path.toFile()));
				} else {
					File f = path.toFile();
					// Both checks are needed: the file name alone would also match
					// asconnections.xconf files outside _connections directories.
					if (f.getName().equals(ASCONNECTIONS_XCONF) && f.getParentFile().getName().equals(USER_CONNECTIONS_DIR)) {
						info.add(getConnectionInfo(f));
					}
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * 接続情報をxconfから取得しオブジェクト化。
	 *
	 * @param xconf
	 * @return 接続情報
	 */
	private ConnectionInfo getConnectionInfo(final File xconf) {
		// A file that does not exist gives an empty ConnectionInfo, and a read failure is logged
		// with the file's absolute path.
		if (xconf.exists()) {
			try (BufferedInputStream is = new BufferedInputStream(Files.newInputStream(xconf.toPath()))) {
				return getConnectionInfo(is);
			} catch (IOException e) {
				this.error(xconf.getAbsolutePath(), e);
			}
		}
		return new ConnectionInfo();
	}

	/**
	 * 接続情報をxconfから取得しオブジェクト化。
	 *
	 * @param inputStream
	 * @return 接続情報
	 */
	private ConnectionInfo getConnectionInfo(final InputStream inputStream) {
		// XMLパースにより、接続タイプとドライバを取得
		final SAXUtil util = SAXUtil.newInstance();
		final ConnectionsXconfHandler handler = new ConnectionsXconfHandler();
		final XMLReader reader = util.newXMLReader();
		reader.setContentHandler(handler);
		// Any exception here, including a malformed document, is logged and discards what the
		// handler collected so far, returning an empty ConnectionInfo.
		try (InputStream is = inputStream) {
			final InputSource inputSource = new InputSource(is);
			reader.parse(inputSource);
			return handler.getConnectionInfo();
		} catch (Exception e) {
			this.error(e.getMessage(), e);
		}
		return new ConnectionInfo();
	}

	/**
	 * 接続タイプを取得するためのXMLパース処理
	 *
	 */
	class ConnectionsXconfHandler extends DefaultHandler {
		private final static String ELEMENT_STRUCT = "Struct";
		private final static String ELEMENT_PROPERTY = "Property";
		private final static String ATTR_TYPE = "type";
		private final static String ATTR_NAME = "name";
		private final static String VALUE_DRIVER = "driver";

		/**
		 * A handler collects into one ConnectionInfo, so each parse needs a new handler, as
		 * getConnectionInfo(InputStream) creates one.
		 */
		private ConnectionInfo _info = new ConnectionInfo();

		/**
		 * Set from the start of a Property whose name attribute is driver until the end of the
		 * next Property, so only that text is taken as a driver.
		 */
		boolean inDriver = false;

		public ConnectionsXconfHandler() {
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
				throws SAXException {
			super.startElement(namespaceURI, localName, qName, atts);
			// Matching uses localName. Every Struct element adds its type attribute, so a file
			// yields one type entry per Struct.
			if (ELEMENT_STRUCT.equals(localName)) {
				String type = atts.getValue(ATTR_TYPE);
				_info.addType(type);
			} else if (ELEMENT_PROPERTY.equals(localName)) {
				String name = atts.getValue(ATTR_NAME);
				if (VALUE_DRIVER.equals(name)) {
					inDriver = true;
				}
			}
		}

		@Override
		public void characters(char[] ch, int offset, int length) {
			// Each characters() callback while inDriver is set adds its chunk as a separate,
			// untrimmed entry.
			if (inDriver) {
				_info.addDriver(new String(ch, offset, length));
			}
		}

		@Override
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			super.endElement(namespaceURI, localName, qName);
			// Ending any Property clears the flag, whichever Property set it.
			if (ELEMENT_PROPERTY.equals(localName)) {
				if (inDriver) {
					inDriver = false;
				}
			}
		}

		public ConnectionInfo getConnectionInfo() {
			return _info;
		}
	}

	/**
	 * 接続情報を保持するクラス
	 *
	 */
	static class ConnectionInfo {
		/**
		 * Duplicates are kept: createConnections counts them and createRdbInfo removes them. The
		 * getters return these live lists, so the sorting done from createJson reorders the stored
		 * data.
		 */
		List<String> _types = new ArrayList<>();
		List<String> _drivers = new ArrayList<>();

		void addType(String type) {
			_types.add(type);
		}

		void addDriver(String driver) {
			_drivers.add(driver);
		}

		/**
		 * Appends the other instance's entries after this one's, keeping their order.
		 */
		void add(ConnectionInfo info) {
			_types.addAll(info.getTypes());
			_drivers.addAll(info.getDrivers());
		}

		List<String> getTypes() {
			return _types;
		}

		List<String> getDrivers() {
			return _drivers;
		}
	}
}
