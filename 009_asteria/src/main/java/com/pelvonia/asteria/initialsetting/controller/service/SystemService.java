package com.pelvonia.asteria.initialsetting.controller.service;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.configuration.LogConf;
import com.pelvonia.asteria.iframework.res.ResourceException;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.initialsetting.controller.ControllerUtil;
import com.pelvonia.asteria.initialsetting.controller.model.ProxyHostModel;
import com.pelvonia.asteria.initialsetting.controller.model.SystemModel;
import com.pelvonia.asteria.mc.webapi.util.configuration.AsconnectionsXconf;
import com.pelvonia.asteria.mc.webapi.util.configuration.AsmonXconf;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationUtils;
import com.pelvonia.asteria.mc.webapi.util.configuration.Ifx;
import com.pelvonia.asteria.mc.webapi.util.configuration.MaintenanceXconf;
import com.pelvonia.asteria.mc.webapi.util.configuration.McIfx;
import com.pelvonia.asteria.mc.webapi.util.configuration.ProxyXconf;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.IfxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.contents.ProxyXconfContents;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.FlowServiceIfx;
import com.pelvonia.asteria.mc.webapi.util.logic.PasswordUtil;
import com.pelvonia.asteria.mc2.util.BootstrapProperties;
import com.pelvonia.asteria.monitor.util.contract.ContractUtil;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.security.aac.client.InternalAACClient;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class is a service of System API<br>
 */
public class SystemService {

    /** the name of maintenance.xconf */
    private static final String MAINTENANCE_XCONF = "FLOW_CONF_MAINTENANCE_XCONF";

    /** the name of internal data storage amx file */
    private static final String INTERNAL_DATASTORAGE_AMX = "AMX_INTERNAL_DATA_STORAGE_AMX";

    /** the name of flow metrics data storage amx file */
    private static final String FLOW_METRICS_AMX = "AMX_FLOW_METRICS_DATA_STORAGE_AMX";

    /** the name of sftp service amx file */
    private static final String SFTP_SERVICE_AMX = "AMX_SFTPSERVICE_AMX";

    /** the name of asflog.xconf */
    private static final String ASFLOG_XCONF = "FLOW_CONF_ASFLOG_XCONF";

    /** the name of aspdf.xconf */
    private static final String ASPDF_XCONF = "FLOW_SERVICE_CONF_ASPDF_XCONF";

    /** the text of asjs.conf end.args */
    private static final String END_ARGS = "end.args=";

    /** the text of flow-ctrl port */
    private static final String PORT = "-port:";

    /** the processing pattern for internal data storage */
    private static final Pattern INTERNAL_DATASTORAGE_CLASSPATH_PATTERN = Pattern.compile("(-cp lib/\\*)([:;])(lib/ext/\\* com)");

    /** the processing pattern for internal data storage */
    private static final Pattern INTERNAL_DATASTORAGE_DATADIR_PATTERN = Pattern.compile("(-database\\.0 )(.+)( -dbname.0)");

    /** the processing pattern for internal data storage */
    private static final Pattern INTERNAL_DATASTORAGE_PORT_PATTERN = Pattern.compile("(-port )(29001)( -no_system_exit)");

    /** the processing pattern for sftp service */
    private static final Pattern SFTP_SERVICE_START_PORT_PATTERN = Pattern.compile("(start -adminPort )(29822)");

    /** the processing pattern for sftp service */
    private static final Pattern SFTP_SERVICE_STOP_PORT_PATTERN = Pattern.compile("(%JAVA% .*stop -adminPort )(29822)");

    /** the processing pattern for flow-ctrl */
    private static final Pattern FLOW_CTRL_PORT_PATTERN = Pattern.compile("(" + PORT + ")([2-4]1381)");

    /** the processing pattern for flow metrics */
    private static final Pattern FLOW_METRICS_DATADIR_PATTERN = Pattern.compile("(-database\\.0 )(.+)( -dbname.0)");

    /** the processing pattern for flow metrics */
    private static final Pattern FLOW_METRICS_PORT_PATTERN = Pattern.compile("(-port )(29101)( -no_system_exit)");

    /** the processing pattern for flow metrics */
    private static final Pattern FLOW_METRICS_SHUTDOWN_PORT_PATTERN = Pattern.compile("(flowmetricsdb )(29101)( shutdown)");

    private SystemModel _model;

    /**
     * When true, every step rewrites its files even if the model value equals the stored one.
     */
    private boolean _forceUpdate = false;

    /**
     * constructor
     * @param model SystemModel
     */
    public SystemService(SystemModel model) {
        // Updates are skipped for values that equal the stored ones unless forceUpdate is used.
        this(model, false);
    }

    /**
     * constructor
     * @param model SystemModel
     * @param forceUpdate whether force update or not.
     */
    public SystemService(SystemModel model, boolean forceUpdate) {
        _model = model;
        _forceUpdate = forceUpdate;
    }

    /**
     * process system model.
     * <ol>
     *   <li>save data directory</li>
     *   <li>save port</li>
     *   <li>change asu password</li>
     *   <li>save proxy configuration</li>
     *   <li>update internal data storage config file.</li>
     * </ol>
     * 
     * @param client the AAC client
     * @throws Exception
     */
    public void process(InternalAACClient client) throws Exception {
        // The data directory is processed first so that the boot properties and files depending on
        // it are updated before the port step rereads them. Password, proxy and classpath
        // separator follow.
        processDataDir();
        processPort();
        // Without an AAC client, only the stored asu password is set and no account is changed
        // through AAC.
        if (client == null) {
            PasswordUtil.setAsuPassword(_model.getAsuPassword());
        } else {
            processAsuPassword(client);
        }
        processProxy();
        processInternalDataStorage();
    }

    /**
     * write data directory in bootstrap properties and configuration files.
     * <ul>
     *   <li>bootstrap properties</li>
     *   <li>XConf files</li>
     *   <li>asenv</li>
     *   <li>flow-ctrl</li>
     * </ul>
     * 
     * @throws Exception
     */
    private void processDataDir() throws Exception {
        BootstrapProperties props = new BootstrapProperties(ControllerUtil.getBootDir());
        String dataDir = _model.getDataDir();
        String oldDataDir = props.getDataDir();

        // Without forceUpdate, an unchanged data directory skips every data directory rewrite,
        // including maintenance.xconf and the AMX files.
        if (!_forceUpdate && oldDataDir.equals(dataDir)) {
            return;
        }

        // Boot properties are stored before any other file is rewritten. If a later rewrite
        // throws, a rerun without forceUpdate finds the stored value equal to the model and
        // returns before reaching those files.
        props.setDataDir(dataDir);
        props.store();

        replaceDataDirInAsenv(dataDir);
        replaceDataDirInFlowCtrl("flow-ctrl", dataDir);
        replaceDataDirInFlowCtrl("flow-ctrl.bat", dataDir);
        replaceDataDirInMaintenaceXconf(MAINTENANCE_XCONF, dataDir, oldDataDir);
        replaceDataDirInInternalDataStorageAmx(INTERNAL_DATASTORAGE_AMX, dataDir);
        replaceDataDirInFlowMetricsDatabaseAmx(FLOW_METRICS_AMX, dataDir);
        replaceDataDirInAspdfXconf(dataDir);
    }

    /**
     * write port in bootstrap properties and configuration files.
     * <ul>
     *   <li>boot.properties</li>
     *   <li>flow-ctrl</li>
     *   <li>port_base in IFX, AMX, XCONF files</li>
     * </ul>
     * 
     * @throws Exception
     */
    private void processPort() throws Exception {
        BootstrapProperties props = new BootstrapProperties(ControllerUtil.getBootDir());
        int port = _model.getPort();
        int oldPort = props.getPortBase();

        // Without forceUpdate, an unchanged port base skips every port rewrite below.
        if (!_forceUpdate && oldPort == port) {
            return;
        }

        // This step builds its own BootstrapProperties after processDataDir has stored its change,
        // so the data directory written there is kept when the port base is stored here.
        props.setPortBase(port);
        props.store();

        replacePortInAacIfx(port);
        replacePortInAsflogXconf(port);
        replacePortInAsmonXconf(port);
        replacePortInFlowserviceIfx(port);
        replacePortInMcIfx(port);
        replacePortInSchedulerIfx(port);
        replacePortInAsconnectionsXconf(port);
        replacePortInInternalDataStorageAmx(port);
        replacePortInFlowMetricsDatabaseAmx(port);
        replacePortInSftpServiceAmx(port);
        replacePortInAsjsConf(port);
        replacePortInFlowCtrl("flow-ctrl", port);
        replacePortInFlowCtrl("flow-ctrl.bat", port);
    }

    /**
     * process asu password
     * @param client AAC client
     * @throws ResourceNotFoundException
     * @throws ConfigurationException
     * @throws ResourceException
     * @throws AACException
     * @throws ProcessorException
     */
    private void processAsuPassword(InternalAACClient client) throws ResourceNotFoundException, ConfigurationException, ResourceException, AACException, ProcessorException {
        // The asu password from the model must not be null here, because toCharArray is called on
        // it directly.
        Password newPassword = new Password(_model.getAsuPassword().toCharArray());
        User asu = ContractUtil.getAsu(client);

        if (!_forceUpdate && asu.getPassword() == newPassword) {
            return;
        }

        // The stored asu password is set before the AAC change. If changePassword throws, the
        // stored value has already been updated.
        PasswordUtil.setAsuPassword(_model.getAsuPassword());
        client.changePassword(asu, "/", "asu", newPassword);
    }

    /**
     * save proxy configration.
     * @throws ConfigurationException
     */
    private void processProxy() throws ConfigurationException {
        // A missing or empty proxy model leaves proxy.xconf untouched and unwritten.
        if (_model.getProxy() == null || _model.getProxy().isEmpty()) {
            return;
        }

        ProxyXconf proxyXconf = ConfigurationUtils.getProxyXconf();

        setProxyConfiguration(proxyXconf.getHttpProxy(), _model.getProxy().getHttpProxy());
        setProxyConfiguration(proxyXconf.getHttpsProxy(), _model.getProxy().getHttpsProxy());

        proxyXconf.write();
    }

    /**
     * set configurations of proxy
     * @param proxy proxy configurations
     * @param proxyModel ProxyHostModel
     * @throws ConfigurationException
     */
    private void setProxyConfiguration(ProxyXconfContents proxy, ProxyHostModel proxyModel) throws ConfigurationException {
        // A proxy entry without a host leaves that section (HTTP or HTTPS) unchanged. Only a host
        // that is set replaces the server, port, realm and user.
        if (proxyModel == null || StringUtil.isEmpty(proxyModel.getHost())) {
            return;
        }

        proxy.setServerName(proxyModel.getHost());
        proxy.setPort(proxyModel.getPort());
        proxy.setRealm(proxyModel.getRealm());
        proxy.setUserName(proxyModel.getUser());

        String password = proxyModel.getPassword();
        // A null password keeps the one already configured. An empty string is written and
        // replaces it.
        if (password != null) {
            proxy.setPassword(password);
        }
    }

    /**
     * process classpath separator in internal datastorage.amx
     * 
     * @throws ResourceException 
     */
    private void processInternalDataStorage() throws ResourceException {
        try {
            Document doc = ResourceManager.getInstance().getResourceDocument(INTERNAL_DATASTORAGE_AMX);

            // search shutdown element
            Element targetElm = DOMUtil.getChild(DOMUtil.getChild(doc.getDocumentElement(), "process"), "shutdown");
            String text = targetElm.getAttribute("command");

            // split classpath by : or ;
            Matcher m = INTERNAL_DATASTORAGE_CLASSPATH_PATTERN.matcher(text);
            // If the shutdown command has no classpath in the expected form, the file is not
            // written.
            if (!m.find()) {
                return;
            }
            String separator = m.group(2);

            ControllerUtil.OS_TYPE type = ControllerUtil.getOs();
            if (!separator.equals(type.getClasspathSeparator())) {
                String replacement = "$1" + type.getClasspathSeparator() +  "$3";
                text = m.replaceFirst(replacement);
                targetElm.setAttribute("command", text);

                // write amx file to work
                ResourceManager.getInstance().writeToDeployFile(INTERNAL_DATASTORAGE_AMX, doc);
            }

        } catch (ResourceNotFoundException ignore) {
            // if amx file not found, do nothing.
        }
    }

    /**
     * replace DATADIR variable of the bin/asenv
     * @param dataDir
     * @throws IOException 
     */
    private void replaceDataDirInAsenv(String dataDir) throws IOException {
        Path path = Paths.get(ControllerUtil.getBootBinDir().getCanonicalPath(), "asenv");
        if (Files.exists(path)) {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);

            int n = lines.size();
            for (int i = 0; i < n; i++) {
                String text = lines.get(i);
                if (text.length() == 0) {
                    continue;
                }

                // Empty lines are skipped, and only the first line starting with "DATADIR=" is
                // replaced. If there is none, the file is still written back.
                if (text.startsWith("DATADIR=")) {
                    text = "DATADIR=" + dataDir;
                    lines.set(i, text);
                    break;
                }
            }

            // Files.write ends every line with the platform line separator, so rewriting can
            // change the file's line endings even when no line changed.
            Files.write(path, lines, StandardCharsets.UTF_8);
        }
    }

    /**
     * replace data directory of flow-ctrl in the server bin directory
     * @param fileName the file name in the server bin directory
     * @param dataDir data directory
     * @throws IOException
     */
    private void replaceDataDirInFlowCtrl(String fileName, String dataDir) throws IOException {
        Path path = Paths.get(ControllerUtil.getServerBinDir().getCanonicalPath(), fileName);
        if (Files.exists(path)) {
            List<String> list = Files.readAllLines(path, StandardCharsets.UTF_8);

            int n = list.size();
            for (int i = 0; i < n; i++) {
                String line = list.get(i);
                // Only the first line that contains "asteria.data.home" after its first character
                // is changed. Within it, everything from the opening quote to the last quote on
                // the line is replaced.
                if (line.indexOf("asteria.data.home") > 0) {
                    list.set(i, line.replaceFirst("Dasteria\\.data\\.home=\".*\"",
                            Matcher.quoteReplacement("Dasteria.data.home=\"" + dataDir + "\"")));
                    break;
                }
            }

            Files.write(path, list, StandardCharsets.UTF_8);
        }
    }

    /**
     * replace log path in maintenance.xconf
     * @param fileName file name(FLOW_CONF_MAINTENANCE_XCONF)
     * @param dataDir data directory
     * @param oldDataDir old data directory
     * @throws FileNotFoundException
     * @throws IOException
     * @throws SAXException
     * @throws ConfigurationException
     */
    private void replaceDataDirInMaintenaceXconf(String fileName, String dataDir, String oldDataDir)
            throws FileNotFoundException, IOException, SAXException, ConfigurationException {

        // The system log directory is read from the log configuration and resolved by
        // getSystemLogDir, against the data directory in use. The default "log" of the old or the
        // new data directory becomes "<new data dir>/log".
        String currentLogPath = ControllerUtil.normalizePath(this.getSystemLogDir().getCanonicalPath());
        String oldLogPath = ControllerUtil.normalizePath(oldDataDir + "/log");
        String newLogPath = ControllerUtil.normalizePath(new File(dataDir, "log").getCanonicalPath());
        boolean isDefaultLogPath = currentLogPath.equals(oldLogPath) || currentLogPath.equals(newLogPath);
        String absoluteLogPath = isDefaultLogPath ? newLogPath : currentLogPath;

        // Without forceUpdate the log paths move only if the system log directory was the default
        // one. A log directory placed elsewhere is kept. An empty old data directory always
        // updates.
        if (!_forceUpdate && !StringUtil.isEmpty(oldDataDir) && !isDefaultLogPath) {
            return;
        }

        MaintenanceXconf maintenanceXconf = ConfigurationUtils.getMaintenanceXconf();

        maintenanceXconf.getContents().setLogPath(absoluteLogPath);
        // Application logs always go to the "application" subdirectory of the system log path, for
        // example "/data/log" gives "/data/log/application".
        maintenanceXconf.getContents().setApplicationLogPath(absoluteLogPath + "/application");
        maintenanceXconf.write();
    }

    /**
     * replace data home in internal data storage amx file
     * @param fileName file name(AMX_INTERNAL_DATA_STORAGE_AMX)
     * @param dataDir data directory
     * @throws ResourceException
     * @throws ResourceNotFoundException 
     */
    private void replaceDataDirInInternalDataStorageAmx(String fileName, String dataDir) throws ResourceNotFoundException, ResourceException {
        try {
            Document doc = ResourceManager.getInstance().getResourceDocument(INTERNAL_DATASTORAGE_AMX);

            // search execute element
            Element targetElm = DOMUtil.getChild(DOMUtil.getChild(doc.getDocumentElement(), "process"), "execute");
            String text = targetElm.getAttribute("args");

            Matcher m = INTERNAL_DATASTORAGE_DATADIR_PATTERN.matcher(text);
            if (m.find()) {
                // format database directory path
                String replacement = "$1\"" + ControllerUtil.normalizePath(Paths.get(dataDir, "data", "hsqldb", "asteriadb2").toString()) + "\"$3";
                text = m.replaceFirst(replacement);
                targetElm.setAttribute("args", text);

                // write amx file to work
                ResourceManager.getInstance().writeToDeployFile(INTERNAL_DATASTORAGE_AMX, doc);
            }
        } catch (ResourceNotFoundException ignore) {
            // if amx file not found, do nothing.
        }
    }

    /**
     * replace data home in flow metrics data storage amx file
     * @param fileName file name(AMX_FLOW_METRICS_DATA_STORAGE_AMX)
     * @param dataDir data directory
     * @throws ResourceNotFoundException
     * @throws ResourceException 
     */
    private void replaceDataDirInFlowMetricsDatabaseAmx(String fileName, String dataDir) throws ResourceNotFoundException, ResourceException {
        try {
            Document doc = ResourceManager.getInstance().getResourceDocument(FLOW_METRICS_AMX);

            // search execute element
            Element targetElm = DOMUtil.getChild(DOMUtil.getChild(doc.getDocumentElement(), "process"), "execute");
            String text = targetElm.getAttribute("args");

            Matcher m = FLOW_METRICS_DATADIR_PATTERN.matcher(text);
            if (m.find()) {
                // format database directory path
                String replacement = "$1\"" + ControllerUtil.normalizePath(Paths.get(dataDir, "data", "metrics", "hsqldb", "flowmetricsdb").toString()) + "\"$3";
                text = m.replaceFirst(replacement);
                targetElm.setAttribute("args", text);

                // write amx file to work
                ResourceManager.getInstance().writeToDeployFile(FLOW_METRICS_AMX, doc);
                
            }
        } catch (ResourceNotFoundException ignore) {
            // if amx file not found, do nothing.
        }
    }

    /**
     * replace font path in aspdf.xconf(FLOW_SERVICE_CONF_ASPDF_XCONF)
     * <br>Only on Linux, the font directory of dataDir is set to the aspdf.xconf.
     * 
     * @param dataDir data directory
     * @throws ResourceNotFoundException
     * @throws ResourceException 
     */
    private void replaceDataDirInAspdfXconf(String dataDir) throws ResourceNotFoundException, ResourceException {
        // On any OS other than Linux, aspdf.xconf is neither read nor written.
        if (ControllerUtil.getOs() == ControllerUtil.OS_TYPE.LINUX) {
            Document doc = ResourceManager.getInstance().getResourceDocument(ASPDF_XCONF);

            // search FontRoot element
            Element target = DOMUtil.getChild(doc.getDocumentElement(), "FontRoot");
            // For example, dataDir "/opt/d" sets FontRoot to "/opt/d/system/fonts", after
            // normalizePath.
            target.setAttribute("path", ControllerUtil.normalizePath(Paths.get(dataDir, "system", "fonts").toString()));

            // write aspdf.xconf file to work
            ResourceManager.getInstance().writeToDeployFile(ASPDF_XCONF, doc);
        }
    }

    /**
     * resolve the path of system log directory.
     * @throws IOException 
     * @throws SAXException 
     */
    private File getSystemLogDir() throws FileNotFoundException, SAXException, IOException {
        LogConf logConf = new LogConf();

        File systemLogPath = new File(logConf.getSystemLogPath());

        // An absolute system log path is used as it is. A relative one such as "log" becomes
        // "<data dir>/log".
        return systemLogPath.isAbsolute() ? systemLogPath : new File(PathManager.getDataDirPath(), systemLogPath.getPath());
    }

    /**
     * save port in aac.ifx
     * @param port base port to be set.
     * @throws ConfigurationException
     */
    private void replacePortInAacIfx(int port) throws ConfigurationException {
        Ifx aacIfx = ConfigurationUtils.getIfx("AccessControl");
        IfxProcess restIfxProcess = aacIfx.getIfxProcess("AACService");
        String restPort = restIfxProcess.getAccepterParamText("port");
        // The new AAC REST port is derived by calculatePort from the port currently in the file
        // and the new base port.
        restIfxProcess.setAccepterParamText("port", ConfigurationUtils.calculatePort(restPort, port));
        aacIfx.write();
    }

    /**
     * save port in asflog.xconf
     * @param port base port to be set.
     * @throws ConfigurationException
     */
    private void replacePortInAsflogXconf(int port) throws ConfigurationException, ResourceNotFoundException, ResourceException {
        Document doc = ResourceManager.getInstance().getResourceDocument(ASFLOG_XCONF);
        // search category element
        Element target = DOMUtil.getChild(doc.getDocumentElement(), "category");
        String oldPort = target.getAttribute("port");
        target.setAttribute("port", ConfigurationUtils.calculatePort(oldPort, port));

        // write asflog.xconf file to work
        ResourceManager.getInstance().writeToDeployFile(ASFLOG_XCONF, doc);
    }

    /**
     * save port in asmon.xconf
     * @param port base port to be set.
     * @throws ConfigurationException
     */
    private void replacePortInAsmonXconf(int port) throws ConfigurationException {
        AsmonXconf asmonXconf = ConfigurationUtils.getAsmonXconf();
        asmonXconf.setPorts(port);
        asmonXconf.write();
    }

    /**
     * save port in flowservice.ifx
     * @param port base port to be set.
     * @throws ConfigurationException
     */
    private void replacePortInFlowserviceIfx(int port) throws ConfigurationException {
        FlowServiceIfx flowserviceIfx = ConfigurationUtils.getFlowServiceIfx();
        flowserviceIfx.setPorts(port);
        flowserviceIfx.write();
    }

    /**
     * save port in mc.ifx
     * @param port base port to be set.
     * @throws ConfigurationException
     */
    private void replacePortInMcIfx(int port) throws ConfigurationException {
        McIfx mcIfx = ConfigurationUtils.getMcIfx();
        mcIfx.setPorts(port);
        mcIfx.write();
    }

    /**
     * save port in scheduler.ifx
     * @param port base port to be set.
     * @throws ConfigurationException
     */
    private void replacePortInSchedulerIfx(int port) throws ConfigurationException {
        Ifx schedulerIfx = new Ifx("scheduler.ifx");
        schedulerIfx.setPorts(port);
        schedulerIfx.write();
    }

    /**
     * save port in asconnections.xconf
     * @param port base port to be set.
     * @throws ConfigurationException
     */
    private void replacePortInAsconnectionsXconf(int port) throws ConfigurationException {
        AsconnectionsXconf xconf = ConfigurationUtils.getAsconnectionsXconf();
        xconf.setPorts(port);
        xconf.write();
    }

    /**
     * save port in internal datastorage.amx
     * @param port base port to be set.
     * @throws ResourceException 
     */
    private void replacePortInInternalDataStorageAmx(int port) throws ResourceException {
        try {
            Document doc = ResourceManager.getInstance().getResourceDocument(INTERNAL_DATASTORAGE_AMX);

            // search execute element
            Element targetElm = DOMUtil.getChild(DOMUtil.getChild(doc.getDocumentElement(), "process"), "execute");
            String text = targetElm.getAttribute("args");

            // The pattern matches only the literal 29001 between "-port " and " -no_system_exit".
            // The argument is rewritten only while it still holds that value.
            Matcher m = INTERNAL_DATASTORAGE_PORT_PATTERN.matcher(text);
            if (m.find()) {
                String newPort = ConfigurationUtils.calculatePort(m.group(2), port);
                String replacement = "$1" + newPort + "$3";
                // replaceFirst changes only the first match, so a repeated argument later in the
                // text keeps its old port.
                text = m.replaceFirst(replacement);
                targetElm.setAttribute("args", text);

                // write amx file to work
                ResourceManager.getInstance().writeToDeployFile(INTERNAL_DATASTORAGE_AMX, doc);
            }

        } catch (ResourceNotFoundException ignore) {
            // if amx file not found, do nothing.
        }
    }

    /**
     * save port in flow metrics datastorage.amx
     * @param port base port to be set.
     * @throws ResourceException 
     */
    private void replacePortInFlowMetricsDatabaseAmx(int port) throws ResourceException {
        try {
            Document doc = ResourceManager.getInstance().getResourceDocument(FLOW_METRICS_AMX);

            // search execute element
            Element targetElm = DOMUtil.getChild(DOMUtil.getChild(doc.getDocumentElement(), "process"), "execute");
            String text = targetElm.getAttribute("args");

            boolean find = false;

            // The start arguments and the shutdown command are matched separately, on the literal
            // 29101 in each. Either one can be rewritten while the other is left alone.
            Matcher m = FLOW_METRICS_PORT_PATTERN.matcher(text);
            if (m.find()) {
                String newPort = ConfigurationUtils.calculatePort(m.group(2), port);
                String replacement = "$1" + newPort + "$3";
                text = m.replaceFirst(replacement);
                targetElm.setAttribute("args", text);
                find = true;
            }

            // search shutdown element
            targetElm = DOMUtil.getChild(DOMUtil.getChild(doc.getDocumentElement(), "process"), "shutdown");
            text = targetElm.getAttribute("command");

            m = FLOW_METRICS_SHUTDOWN_PORT_PATTERN.matcher(text);
            if (m.find()) {
                String newPort = ConfigurationUtils.calculatePort(m.group(2), port);
                String replacement = "$1" + newPort + "$3";
                text = m.replaceFirst(replacement);
                targetElm.setAttribute("command", text);
                find = true;
            }

            // The file is written once, and only if at least one of the two patterns matched.
            // Otherwise the deployed copy is left untouched.
            if (find) {
                // write amx file to work
                ResourceManager.getInstance().writeToDeployFile(FLOW_METRICS_AMX, doc);
            }

        } catch (ResourceNotFoundException ignore) {
            // if amx file not found, do nothing.
        }
    }

    /**
     * save port in sftpservice.amx
     * @param port base port to be set.
     * @throws ResourceException 
     */
    private void replacePortInSftpServiceAmx(int port) throws ResourceException {
        try {
            Document doc = ResourceManager.getInstance().getResourceDocument(SFTP_SERVICE_AMX);

            // search execute element
            Element processElm = DOMUtil.getChild(doc.getDocumentElement(), "process");
            Element targetElm = DOMUtil.getChild(processElm, "execute");
            String text = targetElm.getAttribute("args");

            // Only the literal admin port 29822 is matched, in both the start arguments and the
            // stop command. A match in each writes the same document twice, and the second write
            // includes both changes.
            Matcher m = SFTP_SERVICE_START_PORT_PATTERN.matcher(text);
            if (m.find()) {
                String newPort = ConfigurationUtils.calculatePort(m.group(2), port);
                String replacement = "$1" + newPort;
                text = m.replaceFirst(replacement);
                targetElm.setAttribute("args", text);

                // write amx file to work
                ResourceManager.getInstance().writeToDeployFile(SFTP_SERVICE_AMX, doc);
            }

            // search shutdown element
            targetElm = DOMUtil.getChild(processElm, "shutdown");
            text = targetElm.getAttribute("command");

            m = SFTP_SERVICE_STOP_PORT_PATTERN.matcher(text);
            if (m.find()) {
                String newPort = ConfigurationUtils.calculatePort(m.group(2), port);
                String replacement = "$1" + newPort;
                text = m.replaceFirst(replacement);
                targetElm.setAttribute("command", text);

                // write amx file to work
                ResourceManager.getInstance().writeToDeployFile(SFTP_SERVICE_AMX, doc);
            }

        } catch (ResourceNotFoundException ignore) {
            // if amx file not found, do nothing.
        }
    }

    /**
     * save port in asjs.conf
     * @param port base port to be set.
     * @throws IOException
     */
    private void replacePortInAsjsConf(int port) throws IOException {
        Path path = Paths.get(ControllerUtil.getBootBinDir().getCanonicalPath(), "asjs.conf");
        if (Files.exists(path)) {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);

            boolean isFirst = true;
            int n = lines.size();
            for (int i = 0; i < n; i++) {
                String text = lines.get(i);

                if (text.startsWith(END_ARGS)) {
                    // The first "end.args=" line is always skipped and only the second one gets
                    // the recalculated port. A file with a single "end.args=" line is written back
                    // unchanged.
                    if (isFirst) {
                        isFirst = false;
                        continue;
                    }

                    String newPort = ConfigurationUtils.calculatePort(text.substring(END_ARGS.length()), port);
                    lines.set(i, END_ARGS + newPort);
                    break;
                }
            }

            // The file is rewritten even when fewer than two "end.args=" lines exist. Line endings
            // become the platform's.
            Files.write(path, lines, StandardCharsets.UTF_8);
        }
    }

    /**
     * replace port of flow-ctrl in the server bin directory
     * @param fileName the file name in the server bin directory
     * @param port the port value
     * @throws IOException
     */
    private void replacePortInFlowCtrl(String fileName, int port) throws IOException {
        Path path = Paths.get(ControllerUtil.getServerBinDir().getCanonicalPath(), fileName);
        if (Files.exists(path)) {
            List<String> list = Files.readAllLines(path, StandardCharsets.UTF_8);

            int n = list.size();
            for (int i = 0; i < n; i++) {
                String text = list.get(i);
                // Only the first line that contains "-port:" after its first character is
                // examined. The loop stops there even when FLOW_CTRL_PORT_PATTERN does not match,
                // so later lines are never tried.
                if (text.indexOf(PORT) <= 0) {
                    continue;
                }

                // The pattern accepts only 21381, 31381 or 41381 after "-port:". Once the port has
                // been moved to any other value, later runs leave the line as it is.
                Matcher m = FLOW_CTRL_PORT_PATTERN.matcher(text);
                if (m.find()) {
                    String newPort = ConfigurationUtils.calculatePort(m.group(2), port);
                    String replacement = "$1" + newPort;
                    text = m.replaceFirst(replacement);
                    list.set(i, text);
                }
                // The loop ends after the first candidate line, whether or not its port was
                // replaced.
                break;
            }

            Files.write(path, list, StandardCharsets.UTF_8);
        }
    }
}
