/*
 * Builds a JSON statistics report about this installation and posts it to a configured URL, then
 * logs the reply. initExecute puts the output of createJson into the request body, and execute
 * sends it through doExecute. The report holds account and license data, connection types and
 * driver names, server and JVM properties, flow and trigger summaries, and a timestamp. Connection
 * data is parsed from the bundled system resource and from each "_connections/asconnections.xconf"
 * found under the home path, merged through ConnectionInfo objects, then counted or de-duplicated.
 * Most parts catch their own failures and report an empty part, a null part or the name "error"
 * rather than stopping the report.
 */
package com.pelvonia.asteria.monitor.net;

import com.pelvonia.asteria.httpclient.HttpClientException;
import com.pelvonia.asteria.httpclient.HttpResponse;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceException;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.license.LicenseUtil;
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
import java.net.MalformedURLException;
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
 * API Client to send statistics.
 */
public class StatisticsSender extends ApiClientBase {
  
  /** Constants. */
  private static final String USER_CONNECTIONS_DIR = "_connections";
  
  /**
   * File name that getUserConnectionInfo accepts, and only when the file's parent directory is
   * named USER_CONNECTIONS_DIR.
   */
  private static final String ASCONNECTIONS_XCONF = "asconnections.xconf";
  
  /** URL of API server. */
  private String _url = null;
  
  /** Show error log if API server returns error. */
  private boolean _showErrorLog = false;
  
  /**
   * Constructor.
   * 
   * @param url API server URL
   * @param showErrorLog Show error log if API server returns error
   */
  public StatisticsSender(String url, boolean showErrorLog) {
    _url = url;
    _showErrorLog = showErrorLog;
  }
  
  @Override
  protected URL getURL() throws MalformedURLException {
    // A new URL is built on each call, so a malformed _url fails only when a request is prepared.
    return new URL(_url);
  }
  
  @Override
  protected void initExecute() {
    // Base setup runs first, and the request body is set after it.
    super.initExecute();
    
    byte[] body = null;
    String sendJson = createJson();
    debug(sendJson);
    
    // The same DEFAULT_CHARSET is used to decode the reply in execute.
    body = sendJson.getBytes(DEFAULT_CHARSET);
    
    setRequestBody(body);
  }
  
  /**
   * Send statistics and receive the server response.
   * 
   * @throws IOException API server IO error
   * @throws HttpClientException API server connection error 
   */
  public void execute() throws IOException, HttpClientException {
    HttpResponse res = doExecute(_showErrorLog);
    // A successful reply is only logged at debug level; its content is not parsed or stored.
    if (res.getSuccessful()) {
      byte[] body = res.getBody();
      if (body != null) {
        String json = new String(body, DEFAULT_CHARSET);
        debug(json);
        
      } else {
        // A success flag with no body is reported by throwing the exception that the response
        // recorded.
        throw res.getLastException();
      }
      
    } else {
      // The status code and status line are joined with no separator; they go to the error log
      // only when _showErrorLog is set.
      if (_showErrorLog) {
        error(res.getStatusCode() + res.getStatusLine());
        
      } else {
        debug(res.getStatusCode() + res.getStatusLine());
      }
    }
  }
  
  private String createJson() {
    Information information = new Information();
    information.account = createAccount();
    
    // Connection data is gathered once, and its types and drivers feed two separate parts of the
    // report.
    ConnectionInfo connectionInfo = getConnectionInfo();
    information.connections = createConnections(connectionInfo.getTypes());
    information.rdbInfo = createRdbInfo(connectionInfo.getDrivers());
    information.server = createServer();
    information.flowInformation = createFlowInformation();
    information.triggerInformation = createTriggerInformation();
    information.datetime = createDateTime();
    
    return _gson.toJson(information);
  }
  
  /**
   * The license plan falls back to "unknown" when it is null, and only a SHA-256 hex digest of the
   * license key is sent. On any of the caught exceptions the name becomes "error", even if it was
   * already read.
   */
  private Account createAccount() {
    Account account = new Account();
    try {
      account.name = ContractUtil.getContractInformation().getUserName();
      String licensePlan = LicenseUtil.getLicensePlan();
      account.licensePlan = licensePlan == null ? "unknown" : licensePlan;
      account.licenseHash = DigestUtils.sha256Hex(LicenseUtil.readLicenseKey());
      
    } catch (ResourceException | AACException | ProcessorException e) {
      error("account.name", e);
      account.name = "error";
    }
    return account;
  }
  
  private ConnectionInfo getConnectionInfo() {
    // System connections come first, and the user connections found under the home path are
    // appended to them.
    ConnectionInfo connectionInfo = getSystemConnectionInfo();
    connectionInfo.add(
        getUserConnectionInfo(new File(PathManager.getHomePath())));
    return connectionInfo;
  }
  
  /**
   * Sorts the list in place and then counts runs of equal strings. For example,
   * ["rdb","ftp","rdb"] sorts to ["ftp","rdb","rdb"]: "ftp" starts a run, "rdb" emits ftp=1 and
   * starts a new run, the second "rdb" raises the count to 2, and the final flush emits rdb=2.
   */
  private List<Connection> createConnections(List<String> types) {
    Collections.sort(types);
    
    List<Connection> connections = new ArrayList<>();
    String name = null;
    int count = 0;
    
    for (String type : types) {
      if (type.equals(name)) {
        count++;
        
      } else if (count > 0) {
        Connection c = new Connection();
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
    // Flushes the last open run; an empty list produces no entries.
    if (count > 0) {
      Connection c = new Connection();
      c.type = name;
      c.count = count;
      connections.add(c);
    }
    
    return connections;
  }
  
  /**
   * Sorting first gives the output a stable order, and contains() drops repeats. For example,
   * ["b","a","b"] becomes ["a","b"]. The caller's list is sorted in place.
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
  
  private FlowInformation createFlowInformation() {
    XFPAnalyzer analyzer = new XFPAnalyzer(Paths.get(PathManager.getHomePath()));
    try {
      // An IOException is printed and yields null, so the report carries no flow information
      // instead of failing.
      return analyzer.read();
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }
  
  private Server createServer() {
    Server server = new Server();
    // Locale.toString form, for example "en_US".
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
    // The product version is stored in the warpVersion field.
    server.warpVersion = ProductInfo.getVersion();
    
    return server;
  }
  
  /**
   * Counts the Trigger children of asu/TriggerMap.xconf in the triggers namespace, grouped by
   * their type attribute. A missing type attribute groups under "" because DOM getAttribute
   * returns an empty string.
   */
  private TriggerInformation createTriggerInformation() {
    final String NS_URI = "http://www.pelvonia.com/asteria/flowengine/triggers";
    final String ELM_TRIGGER = "Trigger";
    final String ATTR_TYPE = "type";
    
    TriggerInformation info = new TriggerInformation();
    Map<String, Trigger> map = new TreeMap<>();
    Path xconf = Paths.get(PathManager.getHomePath(), "asu", "TriggerMap.xconf");
    // With no file present, an empty TriggerInformation is returned.
    if (Files.exists(xconf)) {
      try {
        DOMUtil util = DOMUtil.newInstance();
        Document doc = util.parse(xconf.toFile());
        Element root = doc.getDocumentElement();

        int count = DOMUtil.getChildCountNS(root, NS_URI, ELM_TRIGGER);
        for (int i = 0; i < count; i++) {
          Element elm = DOMUtil.getChildNS(root, NS_URI, ELM_TRIGGER, i);
          String type = elm.getAttribute(ATTR_TYPE);
          Trigger trigger = map.get(type);
          // The first element of a type creates its Trigger, and every later element of that type
          // calls inc on it.
          if (trigger == null) {
            map.put(type, new Trigger(type));
            
          } else {
            trigger.inc();
          }
        }
        
        // Triggers are added only after the whole document has been read, so a parse failure
        // leaves info empty rather than partly filled. TreeMap keeps them in type order.
        for (Trigger trigger : map.values()) {
          info.addTrigger(trigger);
        }
        
      } catch (IOException | ProcessorException e) {
        e.printStackTrace();
      }
    }
    return info;
  }
  
  private String createDateTime() {
    ZonedDateTime datetime = ZonedDateTime.now();
    // The ISO zoned format carries the local offset and the zone ID in brackets.
    return datetime.format(DateTimeFormatter.ISO_ZONED_DATE_TIME);
  }
  
  private ConnectionInfo getSystemConnectionInfo() {
    ConnectionInfo info = new ConnectionInfo();
    // The bundled system connections file is read as a named resource, and an IOException,
    // including one thrown on close, leaves the result empty.
    try (InputStream is = ResourceManager.getInstance().getResourceStream(
        "FLOW_CONF_CONNECTIONS_ASCONNECTION_XCONF")) {
      info.add(getConnectionInfo(is));
      
    } catch (IOException e) {
      // ignore
    }
    return info;
  }
  
  /**
   * Walks homeDir recursively. Each subdirectory is descended through its own call and its own
   * try, so a failure in one subtree does not end the outer listing. A file counts only when it is
   * named asconnections.xconf and sits directly in a directory named _connections.
   */
  private ConnectionInfo getUserConnectionInfo(File homeDir) {
    final String fileName = ASCONNECTIONS_XCONF;
    final String dirName = USER_CONNECTIONS_DIR;
    final ConnectionInfo info = new ConnectionInfo();
    // The Files.list stream holds an open directory handle, which try-with-resources closes.
    try (Stream<Path> st = Files.list(homeDir.toPath())){
      st.forEach(path -> {
                if (Files.isDirectory(path)) {
                  info.add(getUserConnectionInfo(path.toFile()));
                  
                } else {
                  File f = path.toFile();
                  if (f.getName().equals(fileName)
                      && f.getParentFile().getName().equals(dirName)) {
                    info.add(getConnectionInfo(f));
                  }
                }
              });
    } catch (IOException e) {
      e.printStackTrace();
    }
    return info;
  }
  
  private ConnectionInfo getConnectionInfo(File xconf) {
    // A missing file gives an empty result; an error while opening is logged with the absolute
    // path.
    if (xconf.exists()) {
      try (BufferedInputStream is = new BufferedInputStream(
          Files.newInputStream(xconf.toPath()))) {
        return getConnectionInfo(is);
        
      } catch (IOException e) {
        error(xconf.getAbsolutePath(), e);
      }
    }
    
    return new ConnectionInfo();
  }
  
  /**
   * Parses the stream with ConnectionsXconfHandler and closes it in every case. On any exception
   * the partial result is discarded and an empty ConnectionInfo is returned.
   */
  private ConnectionInfo getConnectionInfo(InputStream inputStream) {
    SAXUtil util = SAXUtil.newInstance();
    ConnectionsXconfHandler handler = new ConnectionsXconfHandler();
    XMLReader reader = util.newXMLReader();
    reader.setContentHandler(handler);
    
    try (InputStream is = inputStream) {
      InputSource inputSource = new InputSource(is);
      reader.parse(inputSource);
      
      return handler.getConnectionInfo();
      
    } catch (Exception e) {
      error(e.getMessage(), e);
      return new ConnectionInfo();
    }
  }
  
  /**
   * SAX Handler for Connections Configuration File.
   */
  class ConnectionsXconfHandler extends DefaultHandler {
    private static final String ELEMENT_STRUCT = "Struct";
    private static final String ELEMENT_PROPERTY = "Property";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_NAME = "name";
    private static final String VALUE_DRIVER = "driver";
    
    /**
     * Collects every type and driver seen across one document.
     */
    private ConnectionInfo _info = new ConnectionInfo();
    
    /**
     * Set from the start tag of a Property named "driver" until the next Property end tag; while
     * it is set, characters() records text.
     */
    boolean inDriver = false;
    
    public ConnectionsXconfHandler() {
      super();
    }
    
    @Override
    public void startElement(String namespaceURI, String localName,
        String qName, Attributes atts) throws SAXException {
      super.startElement(namespaceURI, localName, qName, atts);
      
      // Each Struct element adds its type attribute once, nested Structs included; a Struct with
      // no type attribute adds null, because Attributes.getValue returns null for a missing
      // attribute.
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
      if (inDriver) {
        // Each characters callback adds its own entry, so text that the parser delivers in several
        // chunks, or text inside child elements of the driver Property, becomes several entries.
        _info.addDriver(new String(ch, offset, length));
      }
    }
    
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {
      super.endElement(namespaceURI, localName, qName);

      // Only a Property end tag clears the flag.
      if (ELEMENT_PROPERTY.equals(localName) && inDriver) {
        inDriver = false;
      }
    }
    
    public ConnectionInfo getConnectionInfo() {
      return _info;
    }
  }
  
  /**
   * Two plain lists that keep duplicates and insertion order. The getters return the live lists,
   * so the in-place sorting in createConnections and createRdbInfo changes this object.
   */
  static class ConnectionInfo {
    List<String> _types = new ArrayList<>();
    List<String> _drivers = new ArrayList<>();
    
    void addType(String type) {
      _types.add(type);
    }
    
    void addDriver(String driver) {
      _drivers.add(driver);
    }
    
    /**
     * Appends the other object's entries after this one's, so merge order decides list order
     * before sorting.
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
