/*
 * Runs a supervisor that reads an XML configuration, starts a list of child processes one after
 * another, watches them, restarts or reports those that go down, and stops them in reverse order
 * on shutdown. run() drives everything: it sets up logging, license checks, periodic monitor
 * tasks, an optional log server, a TCP control server and optional multicast group membership. It
 * then loops over a phase field (start, watch, stop) while processMonitor moves each process
 * through its own numeric stage. The control server thread, the console prompt thread and the
 * group event listener call back into the singleton's start, stop, shutdown and reconfig methods,
 * which mostly set flags or stages that the main loop then acts on. _processlist is shared between
 * these threads, and the reload code and the main loop swap or walk it only while holding
 * _processlist_mutex.
 */
package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.Amx;
import com.pelvonia.asteria.iframework.res.ResourceException;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseChecker;
import com.pelvonia.asteria.license.LicenseCheckerManager;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.license.LicenseUtil;
import com.pelvonia.asteria.log.HierarchyItem;
import com.pelvonia.asteria.log.ILogServerEvent;
import com.pelvonia.asteria.log.LogServer;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.monitor.task.MonitorTask;
import com.pelvonia.asteria.monitor.task.MonitorTaskManager;
import com.pelvonia.asteria.monitor.task.informationsender.InformationSendTask;
import com.pelvonia.asteria.monitor.task.licensechecker.LicenseCheckTask;
import com.pelvonia.asteria.monitor.task.licensechecker.LicenseObserver;
import com.pelvonia.asteria.monitor.task.licenseupdater.LicenseUpdateTask;
import com.pelvonia.asteria.monitor.task.licenseupdater.LicenseUpdater;
import com.pelvonia.asteria.monitor.task.notificationmailtokenupdater.NotificationMailTokenUpdateTask;
import com.pelvonia.asteria.monitor.task.versionupdater.VersionUpdateTask;
import com.pelvonia.asteria.monitor.util.ClassPathUtil;
import com.pelvonia.asteria.monitor.util.Console;
import com.pelvonia.asteria.monitor.util.HostGroup;
import com.pelvonia.asteria.monitor.util.InputCommand;
import com.pelvonia.asteria.monitor.util.NotifySleep;
import com.pelvonia.asteria.monitor.util.OutputCommand;
import com.pelvonia.asteria.monitor.util.contract.ContractUtil;
import com.pelvonia.asteria.security.aac.Group;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.util.DefaultValues;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.network.SSLManager;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;

/**
 * Asteria のプロセスのモニタ・管理サーバ。 asmon starts Asteria.
 */
public class Main {

    /**
     * Resource names, not file paths: run() passes the log one to
     * ResourceManager.getDeployFileName and loadConfigure passes the main one to
     * getResourceStream, so the resource layer resolves both.
     */
    private static final String FLOW_CONF_ASMON_XCONF = "FLOW_CONF_ASMON_XCONF";
    private static final String FLOW_CONF_ASMONLOG_XCONF = "FLOW_CONF_ASMONLOG_XCONF";

    /**
     * Base name given to both Logger.initialize and the Logger constructor, so the message numbers
     * used throughout resolve against one message set.
     */
    private static final String ASMON_MESSAGE_FILE_BASE_NAME = "asmon";

    /** グループのタイプが standalone であることを表す */
    private static final int GROUP_TYPE_STANDALONE = 0;

    /** グループのタイプが master であることを表す */
    private static final int GROUP_TYPE_MASTER = 1;

    /** グループのタイプが servant であることを表す */
    private static final int GROUP_TYPE_SERVANT = 2;

    /** asmon の処理状態 : 開始処理中 */
    private static final int STAGE_START = 1;

    /** asmon の処理状態 : 監視処理中 */
    private static final int STAGE_WATCH = 2;

    /** asmon の処理状態 : シャットダウン処理中 */
    private static final int STAGE_STOP = 3;

    /**
     * Eagerly created singleton; main() configures it through private setters before calling
     * run(), and the inner classes reach it as _main.
     */
    private static Main _main = new Main();

    Main getInstance() {
        return _main;
    }

    /**
     * Overall phase of the main loop. It only moves forward: START to WATCH once every enabled
     * process has been started, and to STOP once a shutdown is requested.
     */
    private int _stage = STAGE_START;
    /**
     * Index into _processlist of the process the START or STOP phase is working on. It starts at
     * -1 so the first calcNextStartPos lands on index 0, and it is set to the array length before
     * the first calcNextStopPos so stopping begins with the last entry.
     */
    private int _stage_pos = -1;

    /**
     * Created at the top of run(); loadConfigure logs mail setup errors through it, so
     * configuration must not be loaded before run() has created it.
     */
    private Logger _logger = null;

    /**
     * Set by the -console argument; when true, run() starts the Prompt thread reading commands
     * from standard input.
     */
    private boolean _bconsolemode = false;
    /**
     * Extra JVM options from each -addjavaoptions argument, in argument order; parseProcessElement
     * appends them to every Java command line it builds and hands them to the in-process kinds.
     */
    private List<String> _addjavaoptions = new LinkedList<String>();

    /** 外部プロセスの定義ファイルの名前をを保持する */
    private String _processexternal = null;
    /**
     * Current processes in start order, null until configuration is loaded. It is never resized;
     * setupExternalProcessList replaces the whole array under _processlist_mutex.
     */
    private MonitorProcess[] _processlist = null;
    /** _processlist をロックするためのミューテックス */
    private Object _processlist_mutex = new Object();
    /**
     * Processes dropped by a reconfig. The main loop keeps driving them until they reach stage 22
     * and then removes them; the shutdown hook kills any still present.
     */
    private List<MonitorProcess> _processdellist = new LinkedList<MonitorProcess>();
    /**
     * Column width for dispName, computed in run() from the longest process ID with a minimum of
     * 20.
     */
    private int _maxlength = 0;

    /**
     * The defaults describe a standalone monitor. loadConfigure may switch to master or servant,
     * and falls back to standalone when the group name or port is missing.
     */
    private int _group_type = GROUP_TYPE_STANDALONE;
    private String _group_name = null;
    private int _group_port = 20000;
    /**
     * Stays -1 for a servant without a usable number, which makes run() ask the master for one
     * after joining the group.
     */
    private short _group_no = -1;

    /**
     * Null when no usable mail setting was found; sendNotify then sends nothing.
     */
    private MailInfo _notify_mail_info = null;

    /**
     * Set by shutdown(command) from another thread and read by the main loop on each pass; the
     * loop switches to the STOP phase once on seeing it.
     */
    private boolean _bshutdown_request = false;

    /**
     * The main loop's pause between passes; shutdown() wakes it so a request is acted on without
     * waiting out the full interval.
     */
    private NotifySleep _notifySleep = new NotifySleep();

    /**
     * ポートの割り当てを管理するインスタンスです。
     */
    private PortManager _portManager = null;

    /**
     * Control server TCP port; the processes' admin ports come from the separate PortManager
     * range.
     */
    private int _control_port = 29899;
    /**
     * Host names allowed to connect to the control port, in addition to the loopback address the
     * ControlServer constructor always adds.
     */
    private List<String> _control_allow = new LinkedList<String>();

    /**
     * Log server settings, read only when the logserver element says enable="true"; run() sets the
     * two lists to null once the server has been configured.
     */
    private boolean _logserver_enable = false;
    private int _logserver_port = 29898;
    private List<String> _logserver_allow = new LinkedList<String>();
    private List<HierarchyItem> _logserver_hierarchy = new LinkedList<HierarchyItem>();

    /**
     * Registered as a JVM shutdown hook in run() and removed in run()'s finally block, so it fires
     * only if the JVM shuts down while run() is still inside its main try.
     */
    private Thread _shutdownthread = null;

    /**
     * Non-null only in master or servant mode, after run() has created it; the finally block and
     * the member console command test for null.
     */
    private MemberServer _member_server = null;

    /**
     * 各種更新処理の設定を保持するオブジェクトです。
     */
    private UpdateProperties _updateProperties = null;
    /**
     * ライセンスの状態を監視する監視スレッドです。
     */
    private LicenseObserver _license_observer = null;
    /** asmon のライセンス更新処理。 */
    private LicenseUpdater _licenseUpdater = null;

    /**
     * Private so that _main stays the only instance.
     */
    private Main() {
    };

    /**
     * 外部プロセスのリストをセットアップします。
     * 
     * @param binitial 時初期化する場合は、<code>true</code>を指定します。 それ以外は、<code>false</code>を指定します。
     */
    private void setupExternalProcessList(boolean binitial) {
        // Reads the deployed resource list on each call, so a reconfig compares it with the
        // processes that are running now.
        List<Amx> amxList = ResourceManager.getInstance().getAmxManager().getList();

        // At start-up with nothing deployed, the list becomes empty rather than null, so the main
        // loop can use its length.
        if (binitial && amxList.size() == 0) {
            _processlist = new MonitorProcess[0];
            return;
        }

        if (binitial) {
            if (amxList.size() > 0) {
                List<MonitorProcess> processlist = new LinkedList<MonitorProcess>();
                for (int i = 0; i < amxList.size(); i++) {
                    try {
                        // A resource that fails to parse is skipped without a log entry, so its
                        // processes are missing from the list instead of stopping start-up. One
                        // file may add several processes.
                        processlist.addAll(getMonitorProcesses(amxList.get(i)));
                    } catch (Exception e) {
                        // 無視
                    }
                }
                _processlist = new MonitorProcess[processlist.size()];
                processlist.toArray(_processlist);
            } else {
                _processlist = new MonitorProcess[0];
            }
        } else { // 再読込
            // A reload builds the new array in three steps: keep running processes whose
            // configuration file is still deployed, parse files not seen before, and retire
            // processes whose file is gone.
            List<MonitorProcess> processlist = new LinkedList<MonitorProcess>();
            // Held for the whole reload, so the main loop and shutdown(), which take the same
            // lock, never see half-built lists.
            synchronized (_processlist_mutex) {
                if (amxList.size() > 0) {
                    for (int i = 0; i < amxList.size(); i++) {
                        try {
                            String conffilename = amxList.get(i).getDeployFileName();

                            int j = 0;
                            boolean badd = false;
                            // There is no break: every existing process loaded from the same file
                            // is kept. A file that produced three processes keeps all three, and
                            // none of them is parsed again.
                            for (j = 0; j < _processlist.length; j++) {
                                if (_processlist[j].getConfigFilename().equals(conffilename)) {
                                    badd = true;
                                    processlist.add(_processlist[j]);
                                }
                            }
                            // 同じ ifx が処理リストに無いので新規追加
                            if (!badd) {
                                processlist.addAll(getMonitorProcesses(amxList.get(i)));
                            }
                        } catch (Exception e) {
                            // 無視
                        }
                    }

                    // A second pass over the old array finds processes whose file no longer
                    // appears. j reaching amxList.size() means no match, and a resource whose name
                    // lookup throws counts as not matching.
                    for (int i = 0; i < _processlist.length; i++) {
                        String conffilename = _processlist[i].getConfigFilename();
                        int j = 0;
                        for (j = 0; j < amxList.size(); j++) {
                            try {
                                if (amxList.get(j).getDeployFileName().equals(conffilename)) {
                                    break;
                                }
                            } catch (Exception e) {
                                // 無視
                            }
                        }

                        // 同じ ifx が設定に無いので削除
                        if (j >= amxList.size()) {
                            // Moved to the removal list and asked to stop gracefully with a
                            // 60-second timeout. stop() acts only on a process at stage 10; the
                            // main loop drives it to stage 22 and then drops it.
                            _processdellist.add(_processlist[i]);
                            stop(_processlist[i], false, 60);
                        }
                    }
                } else { // amxList.size() == 0
                    for (int i = 0; i < _processlist.length; i++) {
                        _processdellist.add(_processlist[i]);
                        stop(_processlist[i], false, 60);
                    }
                }

                // The old array is replaced only here, after retirements were queued; kept and new
                // processes appear in the order of the resource list.
                _processlist = new MonitorProcess[processlist.size()];
                processlist.toArray(_processlist);
            }
        }
    }

    /**
     * Parses one deployed resource and turns each process element under its root into a
     * MonitorProcess tagged with the resource's deploy file name, which a reload uses to match
     * processes to files. The Xerces SAX parser runs without validation, and the stream is closed
     * before the elements are processed. A parse error in any one element aborts the whole
     * resource.
     */
    private List<MonitorProcess> getMonitorProcesses(Amx amx) throws NMONException, JDOMException, IOException {
        List<MonitorProcess> processList = new LinkedList<MonitorProcess>();
        Element root = null;
        try (InputStream is = amx.getInputStream()) {
            root = new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser")).build(is)
                    .getRootElement();
        }
        Namespace ns = root.getNamespace();
        List<Element> plist = root.getChildren("process", ns);
        if (plist != null && plist.size() > 0) {
            Iterator<Element> pit = plist.iterator();
            while (pit.hasNext()) {
                // プロセス情報を作成
                Element processElement = pit.next();
                MonitorProcess monitorProcess = parseProcessElement(processElement);
                // A process refused here is never created, so it does not appear in status or list
                // output.
                if (hasLicense(monitorProcess.getID())) {
                    monitorProcess.setConfigFilename(amx.getDeployFileName());
                    processList.add(monitorProcess);
                }
            }
        }
        return processList;
    }

    /**
     * Gate for four named services: they are kept only when ALM.check accepts the plan-standard
     * license name, and any LicenseException drops them. Every other ID, null included, passes.
     */
    private boolean hasLicense(String serviceName) {
        if (Objects.equals(serviceName, "InternalDataStorage")
                || Objects.equals(serviceName, "FlowMetricsDataStorage")
                || Objects.equals(serviceName, "FtpService")
                || Objects.equals(serviceName, "SFTPService")) {
            try {
                ALM.check("plan-standard");
            } catch (LicenseException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * 'process' 要素のデータから MonitorProcess を作る。
     * 
     * @param processElem 'process' 要素のデータ
     * @return 作った MonitorProcess
     * @throws NMONException
     */
    private MonitorProcess parseProcessElement(Element processElem) throws NMONException {

        // Child lookups use the document root's namespace, so process elements under a root with a
        // default namespace still match.
        Namespace ns = processElem.getDocument().getRootElement().getNamespace();
        MonitorProcess mp = null;

        // The ID is what every control command, status line and getProcess lookup uses, so an
        // empty one is rejected.
        String id = processElem.getAttributeValue("id");
        if (id == null || id.length() == 0)
            throw new NMONException("Invalid 'Process' element: need 'id' attribute.");

        String serviceid = processElem.getAttributeValue("serviceid");
        if (serviceid == null)
            serviceid = "";

        String enable = processElem.getAttributeValue("enable");
        boolean benable = true;
        // Only "on" in any case, or exactly "true", enables the process; "TRUE" or "yes" disables
        // it, and a missing attribute leaves it enabled. The external attribute below follows the
        // same rule.
        if (enable != null)
            benable = enable.equalsIgnoreCase("on") || enable.equals("true");

        String classpath = processElem.getAttributeValue("classpath");
        String external = processElem.getAttributeValue("external");

        // Three kinds are built. External processes run any command line and have separate execute
        // and shutdown elements; framework processes have a framework element; internal processes
        // have an execute element without external. Only the last two take admin ports.
        if (external != null && (external.equalsIgnoreCase("on") || external.equals("true"))) {
            mp = new ExternalProcess(id, serviceid, benable);
            mp.setClassPath(classpath);

            String environment = processElem.getAttributeValue("environment");
            if (environment != null)
                ((ExternalProcess) mp).setEnvironment(environment);
            String directory = processElem.getAttributeValue("directory");
            if (directory != null)
                ((ExternalProcess) mp).setDirectory(directory);

            {
                Element executeElem = processElem.getChild("execute", ns);
                if (executeElem == null)
                    throw new NMONException("Invalid 'process' element: need external process 'execute' element.");

                // A non-empty command attribute is used as-is after classpath conversion, and the
                // class, java, options and args attributes are then ignored.
                String command = executeElem.getAttributeValue("command");
                if (command != null && command.length() > 0) {
                    command = ClassPathUtil.convertClassPath(command);
                    ((ExternalProcess) mp).setExecuteCommand(command);
                } else {
                    String classname = executeElem.getAttributeValue("class");
                    if (classname == null || classname.length() <= 0)
                        throw new NMONException("Invalid 'execute' element: need 'command' attribute.");
                    String javacommand = executeElem.getAttributeValue("java");
                    String options = executeElem.getAttributeValue("options");
                    String args = executeElem.getAttributeValue("args");
                    // Builds "java [encoding option] [options] [extra options] class [args]" with
                    // single spaces. For example, options="-Xmx64m", one extra option "-Dk=v",
                    // class "app.Main" and args "x y" give the java command and encoding option
                    // followed by "-Xmx64m -Dk=v app.Main x y". A java attribute replaces the
                    // default from createJavaCommand.
                    StringBuilder buff = new StringBuilder(128);
                    if (javacommand != null && javacommand.length() > 0)
                        buff.append(javacommand).append(' ');
                    else
                        buff.append(ExternalProcess.createJavaCommand()).append(' ');
                    mp.appendStdEncodingOption(buff);
                    if (options != null && options.length() > 0) {
                        options = ClassPathUtil.convertClassPath(options);
                        buff.append(options).append(' ');
                    }
                    if (_addjavaoptions.size() > 0) {
                        Iterator<String> it = _addjavaoptions.iterator();
                        while (it.hasNext()) {
                            buff.append(it.next()).append(' ');
                        }
                    }
                    buff.append(classname);
                    if (args != null && args.length() > 0) {
                        buff.append(' ').append(args);
                    }
                    ((ExternalProcess) mp).setExecuteCommand(buff.toString());
                }
                // The execute element's own environment and directory are stored separately from
                // the process-level ones read above.
                environment = executeElem.getAttributeValue("environment");
                if (environment != null)
                    ((ExternalProcess) mp).setExecuteEnvironment(environment);
                directory = executeElem.getAttributeValue("directory");
                if (directory != null)
                    ((ExternalProcess) mp).setExecuteDirectory(directory);
            }

            {
                // External processes must also name a shutdown command; a missing shutdown element
                // rejects the process even when the execute element is valid.
                Element shutdownElem = processElem.getChild("shutdown", ns);
                if (shutdownElem == null)
                    throw new NMONException("Invalid 'process' element: need external process 'shutdown' element.");

                String command = shutdownElem.getAttributeValue("command");
                if (command != null && command.length() > 0) {
                    command = ClassPathUtil.convertClassPath(command);
                    ((ExternalProcess) mp).setShutdownCommand(command);
                } else {
                    String classname = shutdownElem.getAttributeValue("class");
                    if (classname == null || classname.length() <= 0)
                        throw new NMONException("Invalid 'shutdown' element: need 'command' attribute.");
                    String javacommand = shutdownElem.getAttributeValue("java");
                    String options = shutdownElem.getAttributeValue("options");
                    String args = shutdownElem.getAttributeValue("args");
                    // Same layout as the execute command, except that no standard-encoding option
                    // is inserted after the java command.
                    StringBuilder buff = new StringBuilder(128);
                    if (javacommand != null && javacommand.length() > 0)
                        buff.append(javacommand).append(' ');
                    else
                        buff.append(ExternalProcess.createJavaCommand()).append(' ');
                    if (options != null && options.length() > 0) {
                        options = ClassPathUtil.convertClassPath(options);
                        buff.append(options).append(' ');
                    }
                    if (_addjavaoptions.size() > 0) {
                        Iterator<String> it = _addjavaoptions.iterator();
                        while (it.hasNext()) {
                            buff.append(it.next()).append(' ');
                        }
                    }
                    buff.append(classname);
                    if (args != null && args.length() > 0) {
                        buff.append(' ').append(args);
                    }
                    ((ExternalProcess) mp).setShutdownCommand(buff.toString());
                }
                environment = shutdownElem.getAttributeValue("environment");
                if (environment != null)
                    ((ExternalProcess) mp).setShutdownEnvironment(environment);
                directory = shutdownElem.getAttributeValue("directory");
                if (directory != null)
                    ((ExternalProcess) mp).setShutdownDirectory(directory);

            }

        } else {
            // A framework element wins if both framework and execute are present.
            Element frameworkElem = processElem.getChild("framework", ns);
            Element executeElem = processElem.getChild("execute", ns);
            if (frameworkElem != null) {
                // Each in-process kind draws two ports from _portManager, so loadConfigure must
                // first have created it from the processes element. Every process parsed this way
                // uses two more ports.
                mp = new FrameworkProcess(id, serviceid, benable, _portManager.getPort(), _portManager.getPort());
                mp.setClassPath(classpath);

                String options = frameworkElem.getAttributeValue("options");

                String conffilename = frameworkElem.getAttributeValue("conf");
                if (conffilename == null || conffilename.length() == 0)
                    throw new NMONException("Invalid 'framework' element: need 'conf' attribute.");

                ((FrameworkProcess) mp).setExecuteCommand(options, conffilename);

                // Only forceShutdown="true", in any case, turns it on; stage 20 of processMonitor
                // then kills the process instead of asking it to stop.
                String forceShutdown = frameworkElem.getAttributeValue("forceShutdown");
                if ("true".equalsIgnoreCase(forceShutdown)) {
                    ((FrameworkProcess) mp).setForceShutdown(true);
                }

            } else if (executeElem != null) {
                mp = new InternalProcess(id, serviceid, benable, _portManager.getPort(), _portManager.getPort());
                mp.setClassPath(classpath);

                String options = executeElem.getAttributeValue("options");

                String classname = executeElem.getAttributeValue("class");
                if (classname == null || classname.length() == 0)
                    throw new NMONException("Invalid 'execute' element: need 'conf' attribute.");

                String[] args = null;

                // Each args child's text becomes one argument in document order; with no args
                // children the array stays null rather than empty.
                List<Element> argslist = executeElem.getChildren("args", ns);
                if (argslist != null && argslist.size() > 0) {
                    args = new String[argslist.size()];
                    int index = 0;
                    Iterator<Element> ait = argslist.iterator();
                    while (ait.hasNext()) {
                        args[index] = ait.next().getText();
                        index++;
                    }
                }
                ((InternalProcess) mp).setExecuteCommand(options, classname, args);
            } else {
                throw new NMONException("Invalid 'process' element: need 'framework' element.");
            }
            // Extra command-line options are passed to both the framework and execute kinds;
            // external processes already got them inside their command strings.
            if (_addjavaoptions.size() > 0) {
                ((InternalProcess) mp).setAddOptions(_addjavaoptions);
            }
        }

        return mp;
    }

    /**
     * 設定ファイルを読み込む
     * 
     * @param confName 読み込むファイル名
     * @throws NMONException NMONに関するエラーが発生した場合に通知される
     */
    void loadConfigure(String confName) throws NMONException {

        try {
            Element rootElem = null;

            // The configuration is located through ResourceManager by resource name and parsed
            // with the non-validating Xerces SAX parser; the stream closes before the elements are
            // read.
            try (InputStream is = ResourceManager.getInstance().getResourceStream(confName, null)) {
                rootElem = new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser"))
                        .build(is).getRootElement();
            }
            // Each top-level section is optional and read on its own; a missing section keeps the
            // field defaults.
            Namespace ns = rootElem.getNamespace();

            {
            	// グループ
                Element groupElem = rootElem.getChild("group", ns);
                if (groupElem != null) {
                    String groupType = groupElem.getAttributeValue("type");
                    if (groupType != null) {
                        if (groupType.equalsIgnoreCase("standalone")) {
                            _group_type = GROUP_TYPE_STANDALONE;
                        } else if (groupType.equalsIgnoreCase("master")) {
                            _group_type = GROUP_TYPE_MASTER;
                            _group_no = 0; // master は常に番号 0
                        } else if (groupType.equalsIgnoreCase("servant")) {
                            _group_type = GROUP_TYPE_SERVANT;
                            // A servant without a no attribute, or with one that Short.parseShort
                            // rejects, keeps -1, which later makes run() ask the master for a
                            // number.
                            String groupNo = groupElem.getAttributeValue("no");
                            if (groupNo != null) {
                                try {
                                    _group_no = Short.parseShort(groupNo);
                                } catch (NumberFormatException e) {
                                    _group_no = -1;
                                }
                            }
                        }
                    }

                    // Master and servant need both a name and a port, otherwise the mode falls
                    // back to standalone. Name and port are stored only when the name resolves to
                    // a multicast address and the port parses; lookup and number errors are
                    // ignored.
                    if (_group_type == GROUP_TYPE_MASTER || _group_type == GROUP_TYPE_SERVANT) {
                        String groupName = groupElem.getAttributeValue("name");
                        String groupPort = groupElem.getAttributeValue("port");
                        if (groupName == null || groupName.length() <= 0 || groupPort == null || groupPort.length() <= 0) {
                            _group_type = GROUP_TYPE_STANDALONE;
                        } else {
                            try {
                                InetAddress address = InetAddress.getByName(groupName);
                                if (address.isMulticastAddress()) {
                                    _group_port = Integer.parseInt(groupPort);
                                    _group_name = groupName;
                                }
                            } catch (Exception e) {
                                // 無視
                            }
                        }
                    }
                }
            }

            {
                // 通知設定。
                Element notifyElem = rootElem.getChild("notify", ns);
                if (notifyElem != null) {
                    Element mailElem = notifyElem.getChild("mail", ns);
                    if (mailElem != null) {
                        String mailProperties = mailElem.getAttributeValue("properties");
                        // Direct attributes are tried only when no properties attribute is given.
                        // server, from and to must be non-empty; encoding falls back to the
                        // default mail body encoding, the subject to a generic notification line,
                        // and the port to 25.
                        if (mailProperties == null || mailProperties.length() == 0) {
                            // properties ではなく直接設定値を利用
                            String server = mailElem.getAttributeValue("server");
                            String port = mailElem.getAttributeValue("port");
                            String from = mailElem.getAttributeValue("from");
                            String to = mailElem.getAttributeValue("to");
                            String subject = mailElem.getAttributeValue("subject");
                            String encoding = mailElem.getAttributeValue("encoding");
                            if (encoding == null || encoding.length() == 0) {
                                encoding = DefaultValues.getMailBodyEncoding();
                            }
                            if ((server != null && server.length() > 0) && (from != null && from.length() > 0)
                                    && (to != null && to.length() > 0) && (encoding != null && encoding.length() > 0)) {
                                try {
                                    if (subject == null || subject.length() == 0)
                                        subject = "!!! " + ProductInfo.get("product.name.generic") + " Notification !!!";

                                    // A non-numeric port throws here and leaves _notify_mail_info
                                    // null, so the properties-file path below is tried instead,
                                    // using sysmail.properties.
                                    int nport = 25; // default port number
                                    if (port != null && port.length() > 0)
                                        nport = Integer.parseInt(port);

                                    _notify_mail_info = new MailInfo(server, nport, from, to, subject, encoding);
                                    _notify_mail_info.setPropertyFileName("sysmail.properties");
                                } catch (NumberFormatException e) {
                                }
                            }
                        }

                        // Reached both when no direct attributes were given and when they were
                        // incomplete or invalid; the default properties file name is used when
                        // none was named.
                        if (_notify_mail_info == null) {
                            // properties による設定値の利用
                            if (mailProperties == null || mailProperties.length() == 0) {
                                mailProperties = "sysmail.properties";
                            }
                            // The error logging below relies on run() having created _logger
                            // before calling loadConfigure.
                            try {
                                _notify_mail_info = new MailInfo(mailProperties);
                                _notify_mail_info.checkFile();
                            } catch (IOException e) {
                                _logger.error(e.getMessage(), e);
                                // 無視
                            } catch (IllegalArgumentException e) {
                                _logger.error(e.getMessage(), e);
                                // 無視
                            }
                        }

                        // 各ステータス毎の設定
                        if (_notify_mail_info != null) {
                            // Per-code send settings: code must be an integer and template
                            // non-empty, otherwise the element is skipped. Only enable="false",
                            // exactly, disables an entry.
                            List<Element> sendList = mailElem.getChildren("send", ns);
                            if (sendList != null && sendList.size() > 0) {
                                Iterator<Element> it = sendList.iterator();
                                while (it.hasNext()) {
                                    Element sendElem = it.next();
                                    String code = sendElem.getAttributeValue("code");
                                    String template = sendElem.getAttributeValue("template");
                                    String templateEncoding = sendElem.getAttributeValue("templateEncoding");
                                    String subject = sendElem.getAttributeValue("subject");
                                    String enable = sendElem.getAttributeValue("enable");
                                    if (code != null && code.length() > 0 && template != null && template.length() > 0) {
                                        try {
                                            int ncode = Integer.parseInt(code);
                                            MailSendInfo msinfo = new MailSendInfo(ncode, template, templateEncoding,
                                                    subject);
                                            if (enable != null && enable.equals("false"))
                                                msinfo.setEnable(false);
                                            _notify_mail_info.addSendInfo(msinfo);
                                        } catch (NumberFormatException e) {
                                            // ignore
                                        }
                                    }
                                }
                            }

                            // run() creates the observer before loading configuration, so when a
                            // license expiry date was found, the observer gets the mail settings
                            // here.
                            if (_license_observer != null) {
                                _license_observer.setMailInfo(_notify_mail_info);
                            }
                        }
                    }
                }
            }
            {
                // asmon の制御設定
                Element controlElem = rootElem.getChild("control", ns);
                if (controlElem != null) {
                    String controlPort = controlElem.getAttributeValue("port");
                    if (controlPort != null && controlPort.length() > 0) {
                        // Unlike the other numbers in this method, a bad port is not caught
                        // locally: NumberFormatException reaches the outer catch and aborts
                        // loading as an NMONException.
                        _control_port = Integer.parseInt(controlPort);
                    }
                    // Host names accumulate in _control_allow; run() hands each one to
                    // ControlServer.addAllowHost.
                    List<Element> allowhostlist = controlElem.getChildren("allowhost", ns);
                    if (allowhostlist != null && !allowhostlist.isEmpty()) {
                        Iterator<Element> it = allowhostlist.iterator();
                        while (it.hasNext()) {
                            Element allowhostElem = it.next();
                            String hostname = allowhostElem.getAttributeValue("name");
                            if (hostname != null && hostname.length() > 0) {
                                _control_allow.add(hostname);
                            }
                        }
                    }
                }
            }

            {
                // asmon のログサーバー制御設定の読み込み
                Element logserverElem = rootElem.getChild("logserver", ns);
                if (logserverElem != null) {
                    String enable = logserverElem.getAttributeValue("enable");
                    if (enable != null) {
                        // Any value other than "true", in any case, disables the log server, and
                        // then the port, allow hosts and hierarchy are not read at all.
                        _logserver_enable = (enable.equalsIgnoreCase("true"));
                    }
                    if (_logserver_enable) {
                        String logserverPort = logserverElem.getAttributeValue("port");
                        if (logserverPort != null && logserverPort.length() > 0) {
                            _logserver_port = Integer.parseInt(logserverPort);
                        }
                        List<Element> allowhostlist = logserverElem.getChildren("allowhost", ns);
                        if (allowhostlist != null && !allowhostlist.isEmpty()) {
                            Iterator<Element> it = allowhostlist.iterator();
                            while (it.hasNext()) {
                                Element allowhostElem = it.next();
                                String hostname = allowhostElem.getAttributeValue("name");
                                if (hostname != null && hostname.length() > 0) {
                                    _logserver_allow.add(hostname);
                                }
                            }
                        }
                        // Each hierarchy entry needs a conf attribute. The host, if given, is
                        // resolved now, and an empty id becomes null; an entry whose host cannot
                        // be resolved is skipped without a message.
                        List<Element> hierarchylist = logserverElem.getChildren("hierarchy", ns);
                        if (hierarchylist != null && !hierarchylist.isEmpty()) {
                            Iterator<Element> it = hierarchylist.iterator();
                            while (it.hasNext()) {
                                try {
                                    Element hierarchyElem = it.next();
                                    String host = hierarchyElem.getAttributeValue("host");
                                    String name = hierarchyElem.getAttributeValue("id");
                                    String conffilename = hierarchyElem.getAttributeValue("conf");
                                    if (conffilename != null && conffilename.length() > 0) {
                                        InetAddress address = null;
                                        if (host != null && host.length() > 0) {
                                            address = InetAddress.getByName(host);
                                        }
                                        if (name != null && name.length() == 0) {
                                            name = null;
                                        }
                                        _logserver_hierarchy.add(new HierarchyItem(address, name, conffilename));
                                    }
                                } catch (Exception e) {
                                    // 無視
                                }
                            }
                        }
                    }
                }
            }

            {
                // 処理する Asteria のプロセス
                Element processesElem = rootElem.getChild("processes", ns);
                if (processesElem != null) {
                    // Admin port range for PortManager, written as "start-end", for example
                    // "30000-30099". A leading '-', an empty side or a non-number keeps the
                    // default 29900 to 29999.
                    int startport = 29900;
                    int endport = 29999;
                    String adminport = processesElem.getAttributeValue("adminport");
                    if (adminport != null) {
                        int adminportindex = adminport.indexOf('-');
                        if (adminportindex > 0) {
                            String adminportstart = adminport.substring(0, adminportindex);
                            String adminportend = adminport.substring(adminportindex + 1);
                            if (adminportstart.length() > 0 && adminportend.length() > 0) {
                                try {
                                    startport = Integer.parseInt(adminportstart);
                                    endport = Integer.parseInt(adminportend);
                                } catch (NumberFormatException e) {
                                    // ignore
                                }
                            }
                        }
                    }
                    // Created before any process is parsed, because framework and execute
                    // processes each take two ports from it.
                    _portManager = new PortManager(startport, endport);

                    // With an external attribute, the processes are not parsed here: run() loads
                    // them afterwards from the deployed resource list through
                    // setupExternalProcessList, and only that list can be reloaded later.
                    String processesExternal = processesElem.getAttributeValue("external");
                    if (processesExternal != null && processesExternal.length() != 0) {
                        _processexternal = processesExternal;
                    } else {
                        // Inline processes fill the array in document order, which is also the
                        // start order; unlike the external path, one bad process element fails the
                        // whole load.
                        List<Element> processlist = processesElem.getChildren("process", ns);
                        if (processlist != null && processlist.size() > 0) {
                            _processlist = new MonitorProcess[processlist.size()];
                            int i = 0;
                            Iterator<Element> pit = processlist.iterator();
                            while (pit.hasNext()) {
                                Element processElem = pit.next();
                                // プロセスリストを準備する。
                                _processlist[i] = parseProcessElement(processElem);
                                i++;
                            }
                        }
                    }
                }
            }
        } catch (NMONException e) {
            // NMONException passes through unchanged so its message survives; anything else, such
            // as parse or number errors, is wrapped.
            throw e;
        } catch (Exception e) {
            throw new NMONException(e);
        }
    }

    /**
     * asmon のメイン設定ファイル名を返す
     * 
     * @return asmon のメイン設定ファイル名
     */
    public static String getConfigureName() {
        return FLOW_CONF_ASMON_XCONF;
    }

    /**
     * asmon のログ設定ファイル名を返す
     * 
     * @return asmon のログ設定ファイル名
     */
    public static String getLogConfigureName() {
        return FLOW_CONF_ASMONLOG_XCONF;
    }

    /**
     * The result is given to the version-update and information-send tasks when they are
     * constructed in run().
     */
    private boolean needFailedLog() {
        if (LicenseUtil.hasSubscriptionLicense()) {
            return true;
        }
        return false;
    }

    /**
     * asmon を実行するメインループ
     */
    void run() {
        // システムログ オブジェクト 生成
        try {
            // If logging cannot be set up, the method returns at once, before the shutdown hook is
            // registered and before anything else has been started.
            Logger.initialize(ASMON_MESSAGE_FILE_BASE_NAME);
            Logger.configure(ResourceManager.getInstance().getDeployFileName(getLogConfigureName()));
            _logger = new Logger("com.pelvonia.asteria.monitor", ASMON_MESSAGE_FILE_BASE_NAME);
        } catch (Exception e) {
            Console.err.println("Error: Can not create logger system.");
            e.printStackTrace();
            return;
        }

        _logger.info(3001);
        _logger.info(3045, new Object[] { ProductInfo.get("product.name.generic"), getVersion() });

        // asmon 自身のシステムプロパティを設定
        System.setProperty("asteria.monitor.self", "true");

        // Registered before any process can start, so a JVM shutdown while run() is active still
        // kills the children; the finally block removes it on a normal exit.
        _shutdownthread = new ShutdownThread();
        _shutdownthread.setName("Shutdown");
        Runtime.getRuntime().addShutdownHook(_shutdownthread);

        LogServer logServer = null;
        ControlServer controlServer = null;
        // Created outside the try so that the finally block can always call term() on it.
        MonitorTaskManager monitorTaskManager = new MonitorTaskManager(_logger);

        try {
            // SSL setup and the update settings come first; a failure in either reaches the
            // generic catch and ends run() with a fatal log.
            initializeSSLManager();
            // asmon や 各種データストレージの自動更新の設定を読み込む。
            _updateProperties = new UpdateProperties();

            // ライセンス自動更新の準備
            _licenseUpdater = LicenseUpdater.getLicenseUpdater(_logger, _updateProperties);

            {
                // ライセンスの有効期限を取得し、ライセンス監視の準備をする。
                Date expiryTime = null;
                // A missing or unusable license is ignored here. expiryTime then stays null, no
                // observer is made, and LicenseCheckTask is built with a null observer.
                try {
                    expiryTime = getExpireDate(false);
                } catch (LicenseException e) {
                    // 無視
                }
                if (expiryTime != null) {
                    if (_licenseUpdater != null) {
                        _licenseUpdater.setExpiryTime(expiryTime);
                        // ライセンスが更新された場合は、有効期限を再取得する。
                        if (_licenseUpdater.updateLicenseIfNeeded()) {
                            // After an update the license is reloaded. A LicenseException from
                            // this second call is not caught locally and ends run() through the
                            // license catch below.
                            expiryTime = getExpireDate(true);
                            _licenseUpdater.setExpiryTime(expiryTime);
                        }
                    }
                    // The observer exists only when an expiry date was found.
                    _license_observer = new LicenseObserver(expiryTime);
                    _license_observer.setLogger(_logger);
                    setLicenseWarningInterval(_license_observer);
                }
            }
            // asmon のタイマータスクの準備。
            // タイマータスクを追加：ライセンス確認タスク
            MonitorTask<?> task = null;
            // Tasks are registered now but executed only in the WATCH phase, when the main loop
            // calls executeAll on each pass. Each task has its own interval, and some have a start
            // delay, from UpdateProperties.
            task = new LicenseCheckTask(_license_observer, _licenseUpdater, getLicenseFileModified());
            monitorTaskManager.addTask(task, _updateProperties.getLicenseCheckInterval());
            // タイマータスクを追加：ライセンス更新タスク
            task = new LicenseUpdateTask(_licenseUpdater);
            monitorTaskManager.addTask(task, _updateProperties.getLicenseUpdateInterval());

            // タイマータスクを追加：最新バージョン情報確認タスク
            task = new VersionUpdateTask(_updateProperties, _logger, needFailedLog());
            monitorTaskManager.addTask(task, _updateProperties.getVersionUpdateInterval(),
                    _updateProperties.getVersionUpdateDelay());

            // タイマータスクを追加：情報送信タスク
            task = new InformationSendTask(_updateProperties, _logger, needFailedLog());
            monitorTaskManager.addTask(task, _updateProperties.getInformationSendInterval(),
                    _updateProperties.getInformationSendDelay());

            // タイマータスクを追加：通知メールトークン有効期限確認
            task = new NotificationMailTokenUpdateTask(_logger);
            monitorTaskManager.addTask(task, _updateProperties.getNotificationMailTokenCheckInterval(),
                    _updateProperties.getNotificationMailTokenCheckDelay());

            boolean bok = true;

            // ネットワークに接続しているか否かを確認する
            try {
                // A host whose own address is a loopback address, or whose lookup fails, is
                // treated as not connected to a network, and an error is logged and printed.
                String address = InetAddress.getLocalHost().getHostAddress();
                if (address.equals("127.0.0.1") || address.equals("0::1"))
                    bok = false;
            } catch (Exception e) {
                bok = false;
            }

            // ネットワークに接続していない場合
            if (!bok) {
                _logger.error(1001);
                Console.out.println(_logger.getFormatMessage(1001));

                // standalone モード以外の場合は、異常終了
                if (_group_type != GROUP_TYPE_STANDALONE) {
                    return;
                }
            }

            // asmon の設定を読み込む。 loadConfigure
            dispName(_logger.getMessage(3004));
            try {
                // loadConfigure fills the settings used from here on; for an external process list
                // the array is built afterwards from deployed resources. Any failure prints NG and
                // returns, and the finally block still runs.
                loadConfigure(getConfigureName());

                if (_processexternal != null) {
                    setupExternalProcessList(true);
                }

                _logger.info(3005);
                Console.out.println("OK");
            } catch (NMONException e) {
                Console.out.println("NG");
                _logger.error(1005, e);
                Console.out.println(_logger.getMessage(1005));
                return;
            }

            // Width for the dispName columns: IDs of 5 and 25 characters give 25, and shorter IDs
            // still get 20.
            for (int i = 0; i < _processlist.length; i++) {
                if (_processlist[i].getID().length() > _maxlength)
                    _maxlength = _processlist[i].getID().length();
            }
            if (_maxlength < 20)
                _maxlength = 20;

            // The log server gets its allowed hosts, the configured hierarchy entries, and one
            // entry per framework process whose configuration names a log configuration file, all
            // before start(). Any failure ends run().
            if (_logserver_enable) {
                dispName(_logger.getMessage(3026));
                try {
                    logServer = new LogServer(_logserver_port);
                    logServer.setName("LogServer");
                    logServer.setEvent(new LogServerEvent());
                    if (_logserver_allow != null && !_logserver_allow.isEmpty()) {
                        Iterator<String> it = _logserver_allow.iterator();
                        while (it.hasNext()) {
                            logServer.addAllowHost(it.next());
                        }
                    }
                    if (_logserver_hierarchy != null && !_logserver_hierarchy.isEmpty()) {
                        Iterator<HierarchyItem> it = _logserver_hierarchy.iterator();
                        while (it.hasNext()) {
                            logServer.addHierarchy(it.next());
                        }
                    }
                    for (int k = 0; k < _processlist.length; k++) {
                        if (_processlist[k] instanceof FrameworkProcess) {
                            String logconffilename = getLogConfigureFilename(
                                    ((FrameworkProcess) _processlist[k]).getConfigureFilename());
                            if (logconffilename != null) {
                                logServer.addHierarchy(null, _processlist[k].getID(), logconffilename);
                            }
                        }
                    }
                    logServer.start();
                    _logger.info(3027);
                    Console.out.println("OK");

                    // Internal processes are switched to the log server only after it has started;
                    // this happens before the main loop launches any process.
                    for (int k = 0; k < _processlist.length; k++) {
                        if (_processlist[k] instanceof InternalProcess) {
                            ((InternalProcess) _processlist[k]).setUseLogServer();
                        }
                    }
                } catch (Exception e) {
                    _logger.error(1012, e);
                    Console.out.println("NG");
                    return;
                }
            }
            // Not needed once the log server is configured; nothing later in this class reads
            // them.
            _logserver_allow = null;
            _logserver_hierarchy = null;

            dispName(_logger.getMessage(3006));

            // 制御ポートへのバインド
            try {
                // If the control port cannot be opened, run() prints NG and returns.
                controlServer = new ControlServer(_control_port);
                controlServer.setName("ControlServer");
                if (_control_allow != null && !_control_allow.isEmpty()) {
                    Iterator<String> it = _control_allow.iterator();
                    while (it.hasNext()) {
                        controlServer.addAllowHost(it.next());
                    }
                }
                controlServer.start();
                _logger.info(3007);
                Console.out.println("OK");
            } catch (NMONException e) {
                _logger.error(1010);
                Console.out.println("NG");
                return;
            }

            if (_group_type != GROUP_TYPE_STANDALONE) {
                // グループメンバーへの参加の開始
                dispName(_logger.getMessage(3008));
                // Group membership uses the multicast name and port from the group element; events
                // go to EventListener.
                _member_server = new MemberServer(_group_name, _group_port);
                _member_server.setEventListener(new EventListener());
                try {
                    _member_server.startServer();
                    _logger.info(3009);
                    Console.out.println("OK");
                } catch (Exception e) {
                    _logger.error(1002);
                    Console.out.println("NG");
                    return;
                }

                // ハートビートの開始
                dispName(_logger.getMessage(3010));
                // The master always announces number 0; a servant announces its configured number,
                // or -1 until the master assigns one below.
                _member_server.setGroupNo((_group_type == GROUP_TYPE_MASTER) ? (short) 0 : _group_no);
                _member_server.startHeartbeat();
                _logger.info(3011);
                Console.out.println("OK");

                if (_group_type == GROUP_TYPE_SERVANT) {
                    // マスターの探索
                    _logger.info(3012);
                    dispName(_logger.getMessage(3012), null);
                    // A servant waits for a master with no time limit, checking the member list
                    // once a second and printing a dot per check; run() does not continue until a
                    // master is seen.
                    boolean bok1 = false;
                    while (!bok1) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        MemberInfo[] minfos = _member_server.getList();
                        for (int k = 0; k < minfos.length; k++) {
                            if (minfos[k].isMaster()) {
                                bok1 = true;
                                break;
                            }
                        }
                        Console.out.print('.');
                        Console.out.flush();
                    }
                    _logger.info(3013);
                    Console.out.println(" OK");

                    // 自分の番号を問い合わせる必要がある
                    if (_group_no == -1) {
                        // Asks the master through getGroupNo once a second until a reply arrives;
                        // a reply that Short.parseShort cannot read ends run() through the generic
                        // catch.
                        _logger.info(3014);
                        dispName(_logger.getMessage(3014), null);
                        short groupno = 0;
                        while (true) {
                            String result = _member_server.postMasterCommand("getGroupNo");
                            if (result != null) {
                                groupno = Short.parseShort(result);
                                _member_server.setGroupNo(groupno);
                                _logger.info(3015, groupno);
                                Console.out.print(" ");
                                Console.out.println(groupno);
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                            Console.out.print('.');
                            Console.out.flush();
                        }
                    }
                }
            }

            // A daemon thread, so an idle prompt blocked on standard input does not keep the JVM
            // alive after run() returns.
            if (_bconsolemode) {
                Prompt prompt = new Prompt();
                prompt.setName("Prompt");
                prompt.setDaemon(true);
                prompt.start();
            }

            // ============= メインループ =============================
            Console.out.println();

            // Moves _stage_pos from -1 to the first enabled process, printing a skipped line for
            // each disabled process before it.
            calcNextStartPos();

            while (true) {
                // Checked at the top of every pass, and the second condition makes the switch
                // happen only once. Setting _stage_pos to the array length and then stepping back
                // means stopping goes from the last process to the first, the reverse of start
                // order.
                if (_bshutdown_request && _stage != STAGE_STOP) {
                    _logger.info(3002);
                    Console.out.println();
                    Console.out.println(_logger.getMessage(3002));
                    Console.out.println();
                    _stage = STAGE_STOP;
                    _stage_pos = _processlist.length;
                    calcNextStopPos();
                }

                if (_stage == STAGE_START) {
                    // Processes start strictly one at a time. The current one moves from stage 0
                    // to 1, processMonitor launches it (1 to 2), the loop waits while it is at 2,
                    // and any other stage (10 running, 22 failed) moves on. For example, with A, a
                    // disabled B, and C, start handles A, prints B as skipped, then C, then enters
                    // WATCH.
                    if (_stage_pos >= _processlist.length) {
                        _stage = STAGE_WATCH;
                        _logger.info(3024);
                        Console.out.println();
                        Console.out.println(_logger.getMessage(3024));
                        Console.out.println();
                    } else {
                        switch (_processlist[_stage_pos].getStage()) {
                        case 0:
                            _processlist[_stage_pos].setStage(1);
                            break;
                        case 2:
                            break;
                        default:
                            calcNextStartPos();
                        }
                    }
                } else if (_stage == STAGE_STOP) {
                    // A negative position means every process has been handled; the loop ends and
                    // the finally cleanup runs.
                    if (_stage_pos < 0)
                        break; // 停止終了
                    // A process still starting (1 or 2) is killed, a running one (10) is asked to
                    // stop, and one already stopping (21) is waited for. Any other stage, such as
                    // 0 or 22, moves on to the previous alive process.
                    switch (_processlist[_stage_pos].getStage()) {
                    case 1:
                    case 2:
                        _logger.info(3044, _processlist[_stage_pos].getID());
                        _processlist[_stage_pos].setStopKillMode(true); // 強制終了モード
                        _processlist[_stage_pos].setStage(20);
                        break;
                    case 10:
                        _processlist[_stage_pos].setStage(20);
                        break;
                    case 21:
                        break;
                    default:
                        calcNextStopPos();
                    }
                } else if (_stage == STAGE_WATCH) {
                    // タスクの実行
                    monitorTaskManager.executeAll();
                }
                // _processdellist は設定から削除されたプロセス
                synchronized (_processlist_mutex) {
                    // Every pass drives every current and every retired process. It holds the
                    // mutex so a concurrent reconfig cannot replace the array mid-walk, and a
                    // retired process is dropped once it reaches stage 22.
                    for (int k = 0; k < _processlist.length; k++) {
                        processMonitor(_processlist[k]);
                    }
                    if (_processdellist.size() > 0) {
                        Iterator<MonitorProcess> it = _processdellist.iterator();
                        while (it.hasNext()) {
                            MonitorProcess mp = it.next();
                            processMonitor(mp);
                            if (mp.getStage() == 22) {
                                it.remove();
                            }
                        }
                    }
                }
                try {
                    // The pause is shorter during start and stop so stages advance quickly;
                    // shutdown() can cut either pause short through wakeup.
                    if (_stage == STAGE_START || _stage == STAGE_STOP) {
                        _notifySleep.sleep(500);
                    } else {
                        // 状態変化の検出が遅れないよう、ここでの sleep は短くすること。
                        _notifySleep.sleep(1000);
                    }
                } catch (InterruptedException e) {
                }
            } // ============= メインループ =============================

        } catch (LicenseException e) {
            // A license failure is logged and printed, then the thread waits ten seconds before
            // the finally block tears everything down.
            _logger.error(1009, e.getMessage());
            Console.err.println(_logger.getFormatMessage(1009, e.getMessage()));
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e1) {
            }
        } catch (Exception e) {
            // Any other exception ends the loop with a fatal log and a stack trace; the cleanup
            // below still runs.
            _logger.fatal(2, e);
            Console.err.println(_logger.getMessage(2));
            e.printStackTrace();
        } finally {
            Console.out.println();

            // Cleanup order: processes first, then group membership, control server, log server,
            // tasks and mail. Each server step prints its line while holding Console's lock.
            if (_processlist != null) {
                for (int i = 0; i < _processlist.length; i++) {
                    try {
                        // terminate() is called on each process whatever its stage; failures are
                        // ignored so the remaining processes are still handled.
                        _processlist[i].terminate();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }

            if (_member_server != null) {
                Console.lock();
                dispName(_logger.getMessage(3016));
                _member_server.terminate();
                _logger.info(3017);
                Console.out.println("OK");
                Console.unlock();
            }

            if (controlServer != null) {
                Console.lock();
                dispName(_logger.getMessage(3018));
                controlServer.exit();
                _logger.info(3019);
                Console.out.println("OK");
                Console.unlock();
            }

            if (logServer != null) {
                Console.lock();
                dispName(_logger.getMessage(3028));
                logServer.exit();
                _logger.info(3029);
                Console.out.println("OK");
                Console.unlock();
            }

            // 監視タスク終了
            if (monitorTaskManager != null) {
                Console.lock();
                monitorTaskManager.term();
                Console.unlock();
            }
            if (_notify_mail_info != null) {
                _notify_mail_info.term();
            }
            // Removed so the hook's kills do not run again when the JVM later exits normally.
            if (_shutdownthread != null) {
                Runtime.getRuntime().removeShutdownHook(_shutdownthread);
            }

            _logger.info(3003);
            Console.out.println();
            Console.out.println(_logger.getMessage(3003));

            // Logger.shutdown comes last because the steps above still log.
            Logger.shutdown();
        }
    }

    /**
     * ライセンスの有効期限を取得する。
     * 
     * @param reload ライセンスを再読み込みするに場合は <code>true</code>、しない場合は <code>false</code> を指定する。
     * @return 取得した有効期限。取得できなかった場合は null。
     * @throws LicenseException 使用可能なライセンスが存在しない場合
     */
    public static Date getExpireDate(boolean reload) throws LicenseException {
        // With reload, ALM.reload runs before the keys are read; run() asks for this only after
        // the license updater reported an update.
        if (reload) {
            ALM.reload();
        }

        // With no keys at all the method throws. Otherwise it also writes the license list file at
        // getLicenseListPath as a side effect.
        String[] keys = ALM.getLicense();
        if (keys != null && keys.length != 0) {
            Date expiryTime = null;

            // When a LicenseChecker is available, it also checks the core license and the product
            // type, which can throw LicenseException; otherwise ALM supplies the list and expiry
            // directly without those checks.
            LicenseChecker lc = LicenseCheckerManager.getLicenseChecker();
            if (lc != null) {
                // license 情報一覧出力ファイルを指定
                lc.printLicenseList(getLicenseListPath());
                lc.checkCoreLicense();
                lc.checkProduct(ProductInfo.get("license.product.type"));

                expiryTime = lc.getLatestExpiryTime();
            } else {
                ALM.printLicenseList(getLicenseListPath());
                expiryTime = ALM.getLatestExpiryTime();
            }
            if (expiryTime == null) {
                // 有効期限切れのデバッグ用ダミーライセンス
                String debugExpired = System.getProperty("asteria.license.debugExpired");
                // A null expiry can be replaced by this system property, parsed with the pattern
                // below, which ends with a time-zone part; an unparsable value prints a stack
                // trace and leaves null.
                if (debugExpired != null) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z");
                    try {
                        expiryTime = format.parse(debugExpired);
                        System.out.println("Debug expired = " + debugExpired);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            return expiryTime;
        } else {
            throw new LicenseException("Invalid License Key");
        }
    }

    /**
     * ライセンスファイルのパスを返します。
     * 
     * @return ライセンスファイルのパス
     */
    public static String getLicensePath() {
        return PathManager.getSystemLicensePath() + PathManager.separator + "license.txt";
    }

    /**
     * ライセンス情報一覧ファイルのパスを取得する。
     * 
     * @return ライセンス情報一覧ファイルのパス
     */
    public static String getLicenseListPath() {
        return PathManager.getSystemLicensePath() + PathManager.separator + "licenselist.txt";
    }

    /**
     * ライセンスファイルが最後に更新された日時を返します。
     * 
     * @return ライセンスファイルが最後に更新された日時(ミリ秒)。 ライセンスファイルが存在しない場合は 0 を返します。
     */
    public static long getLicenseFileModified() {
        File licenseFile = new File(getLicensePath());
        return licenseFile.lastModified();
    }

    /**
     * ライセンスの有効期限の残日数が何日以内になった場合に通知を行うかを ライセンス監視スレッドに設定します。 <br>
     * サブスクリプションライセンスがない場合は、 10, 30 も通知時の残日数として設定します。
     * 
     * @param observer ライセンス監視スレッド
     */
    private void setLicenseWarningInterval(LicenseObserver observer) {
        observer.addWarning(1);
        observer.addWarning(2);
        observer.addWarning(3);

        if (!LicenseUtil.hasSubscriptionLicense()) {
            observer.addWarning(10);
            observer.addWarning(30);
        }
    }

    /**
     * SSLManager を 初期化します。
     * 
     * @throws ResourceNotFoundException
     * @throws ResourceException
     * @throws AACException
     * @throws ProcessorException
     */
    private void initializeSSLManager()
            throws ResourceNotFoundException, ResourceException, AACException, ProcessorException {
        AACClient aacClient = ContractUtil.getInternalAACCLient();
        // The AAC client is terminated in finally, so it is released even when the user or root
        // group lookup throws; SSLManager is initialized with the root group "/" and that user.
        try {
            User superUser = ContractUtil.getAsu(aacClient);
            Group rootGroup = aacClient.getGroup(superUser, "/");
            SSLManager.initialize(rootGroup, superUser);
        } finally {
            aacClient.terminate();
        }
    }

    /**
     * プロセスをモニタするメイン処理
     * 
     * @param mp モニタ対象のプロセス
     */
    private void processMonitor(MonitorProcess mp) {
        // Stage machine per process, advanced one step per main-loop pass: 1 starts, 2 waits for
        // RUNNING, 10 watches, 20 begins stopping, 21 waits for the stop, and 22 is final. Stage 0
        // is not handled here, so a process stays idle until start() or the START phase sets 1.
        switch (mp.getStage()) {
        case 1: // 開始要求状態
            dispServiceID(mp);
            try {
                // On success the process moves to 2 and its outcome word is printed by a later
                // pass; a start failure goes straight to 22.
                mp.start();
                _logger.info(3021, mp.getID());
                Console.out.print(_logger.getMessage(7005) + ": ");
                Console.out.flush();
                mp.setStage(2);
            } catch (NMONException e) {
                _logger.error(1003, mp.getID());
                Console.out.println("Error [" + e.toString() + "]");
                mp.setStage(22);
            }
            break;
        case 2: // 開始済み状態
        {
            // Any status other than RUNNING, DOWN or STOPPED leaves the process at 2 to be checked
            // again on the next pass. DOWN and STOPPED clear the process before it is marked
            // finished.
            ProcessStatus status = mp.status();
            if (status == ProcessStatus.RUNNING) {
                _logger.info(3023, mp.getID());
                Console.out.println(_logger.getMessage(7003));
                mp.setStage(10);
            } else if (status == ProcessStatus.DOWN) {
                _logger.error(1013, mp.getID());
                Console.out.println(_logger.getMessage(7006));
                mp.clear();
                mp.setStage(22);
            } else if (status == ProcessStatus.STOPPED) {
                _logger.error(1011, mp.getID());
                Console.out.println(_logger.getMessage(7001));
                mp.clear();
                mp.setStage(22);
            }
        }
            break;
        case 10: // 稼働中状態
            // A process found down is either sent back to stage 1, so the next pass starts it
            // again and a restart notice is mailed, or left at stage 10 with a down notice when
            // auto restart is off.
            if (mp.isProcessDown()) {
                _logger.error(1004, mp.getID());
                Console.out.println(_logger.getFormatString(1004, mp.getID()));
                if (mp.isAutoRestart()) {
                    try {
                        Console.out.println(_logger.getFormatString(3030, mp.getID()));
                        mp.setStage(1);
                        _logger.info(3031, mp.getID());
                        sendNotify(2, new Object[] { mp.getID(), ProductInfo.getName() }); // RESTART
                    } catch (Exception e) {
                        _logger.error(1007, mp.getID());
                        sendNotify(3, new Object[] { mp.getID(), ProductInfo.getName() }); // RESTART_FAILED
                    }
                } else {
                    sendNotify(1, new Object[] { mp.getID(), ProductInfo.getName() }); // DOWN
                }
            }
            break;
        case 20: // 中止開始してない状態
            dispServiceID(mp);

            // Kill mode skips the graceful stop entirely. It is set by a kill command, a kill
            // shutdown, or by the STOP phase for a process caught mid-start.
            if (mp.getStopKillMode()) {
                mp.kill();
                _logger.info(3039, mp.getID());
                Console.out.println(_logger.getMessage(7007));
                mp.setStage(22);
            } else {
                if (mp.getForceShutdown()) {
                    _logger.info(3034, mp.getID());
                    Console.out.print(_logger.getMessage(7002) + ": ");
                    Console.out.flush();
                    mp.kill();
                    mp.setStage(22);
                    _logger.info(3036, mp.getID());
                    Console.out.println(_logger.getMessage(7001));
                } else {
                    // stop() only begins the shutdown; the start time recorded here feeds the
                    // timeout check at stage 21.
                    try {
                        mp.stop();
                        _logger.info(3034, mp.getID());
                        Console.out.print(_logger.getMessage(7002) + ": ");
                        Console.out.flush();

                        mp.setStopStartTime(System.currentTimeMillis());
                        mp.setStage(21);
                    } catch (NMONException e) {
                        _logger.info(3035, mp.getID());
                        Console.out.println("Error [" + e.toString() + "]");
                        // In the WATCH phase a failed stop leaves the process at 20, so the next
                        // pass tries again; during shutdown it is killed instead so the shutdown
                        // can finish.
                        if (_stage == STAGE_STOP) {
                            mp.kill();
                            _logger.info(3039, mp.getID());
                            Console.out.println(_logger.getMessage(7007));
                            mp.setStage(22);
                        }
                    }
                }
            }
            break;
        case 21: // 中止開始済み状態
        {
            ProcessStatus status = mp.status();

            // Other statuses keep the process at 21 until the checks below decide.
            if (status == ProcessStatus.STOPPED) {
                _logger.info(3036, mp.getID());
                Console.out.println(_logger.getMessage(7001));
                mp.setStage(22);
            } else if (status == ProcessStatus.DOWN) {
                _logger.error(1004, mp.getID());
                Console.out.println(_logger.getMessage(7006));
                mp.setStage(22);
            }

            // Kill mode is checked again on every pass, so shutdown("kill") can escalate a stop
            // already under way. A timeout of 0 means wait without limit; otherwise it is in
            // seconds, so 60 kills the process once more than 60000 ms have passed since stop()
            // was called.
            if (mp.getStopKillMode()) {
                mp.kill();
                _logger.info(3039, mp.getID());
                Console.out.println(_logger.getMessage(7007));
                mp.setStage(22);
            } else if (mp.getStage() == 21 && mp.getStopTimeout() != 0
                    && System.currentTimeMillis() - mp.getStopStartTime() > mp.getStopTimeout() * 1000) {
                mp.kill();
                _logger.info(3039, mp.getID());
                Console.out.println(_logger.getMessage(7007));
                mp.setStage(22);
            }
        }
            break;
        }
    }

    /**
     * Advances _stage_pos to the next enabled process, printing a skipped line for each disabled
     * one it passes. It ends at the array length when none remain, which the START phase treats as
     * done.
     */
    private void calcNextStartPos() {
        _stage_pos++;
        while (_stage_pos < _processlist.length) {
            if (!_processlist[_stage_pos].isEnable()) {
                dispServiceID(_processlist[_stage_pos]);
                _logger.info(3022, _processlist[_stage_pos].getID());
                Console.out.println(_logger.getMessage(7004));
            } else {
                break;
            }
            _stage_pos++;
        }
    }

    /**
     * Mirror of calcNextStartPos going backwards: processes that are not alive are reported as
     * already stopped and passed over, and the index ends at -1 when none remain.
     */
    private void calcNextStopPos() {
        _stage_pos--;
        while (_stage_pos >= 0) {
            if (!_processlist[_stage_pos].isProcessAlive()) {
                dispServiceID(_processlist[_stage_pos]);
                _logger.info(3032, _processlist[_stage_pos].getID());
                Console.out.println(_logger.getMessage(7000));
            } else {
                break;
            }
            _stage_pos--;
        }
    }

    private void dispServiceID(MonitorProcess p) {
        dispName(p.getID());
    }

    private void dispName(String s) {
        dispName(s, " ");
    }

    /**
     * Prints s padded with spaces to _maxlength, then " ..." and the suffix, without a line end,
     * so the result word printed later lands on the same line. For example, "LogServer" (9
     * characters) with width 20 gets 11 spaces. A null suffix lets progress dots follow directly.
     */
    private void dispName(String s, String last) {
        Console.out.print(s);
        for (int j = s.length(); j < _maxlength; j++) {
            Console.out.print(" ");
        }
        Console.out.print(" ...");
        if (last != null)
            Console.out.print(last);
        Console.out.flush();
    }

    private void setConsoleMode(boolean bconsolemode) {
        _bconsolemode = bconsolemode;
    }

    /**
     * Called once per -addjavaoptions argument before run(), so every process parsed later sees
     * the full list.
     */
    private void setAddJavaOptions(String s) {
        _addjavaoptions.add(s);
    }

    /**
     * 識別子のパース。 「PROCESSID.FRAMEWORKID」の ID を PROCESS ID と FRAMEWORK ID に分割する。「.」が無い場合は分割しない。
     * 
     * @param id 分割する識別子 ( PROCESSID.FRAMEWORKID )
     * @return 分割した識別子の配列
     */
    static String[] parseID(String id) {
        // Splits at the first dot only: "svc.fw" gives ["svc","fw"], "a.b.c" gives ["a","b.c"],
        // and ".x" gives ["","x"]. Callers treat a two-element result as a framework inside a
        // process.
        int index = id.indexOf('.');
        if (index < 0)
            return new String[] { id };
        String pid = id.substring(0, index);
        String fid = id.substring(index + 1);
        return new String[] { pid, fid };
    }

    boolean start(String id) {
        String[] ids = parseID(id);
        // A plain ID is only queued: the phase must be WATCH, the process must be STOPPED or DOWN
        // and at stage 0 or 22, and setting 1 lets the main loop start it on its next pass.
        if (ids.length == 1) {
            if (_stage != STAGE_WATCH)
                return false;
            MonitorProcess p = getProcess(id);
            if (p == null)
                return false;
            ProcessStatus stat = p.status();
            if (stat != ProcessStatus.STOPPED && stat != ProcessStatus.DOWN)
                return false;
            int stage = p.getStage();
            if (stage != 0 && stage != 22)
                return false;
            p.setStage(1);
            return true;
        } else { // ids.length == 2
            // A "process.framework" ID goes straight to the framework process without phase or
            // stage checks; an unknown ID or a non-framework process gives false.
            MonitorProcess p = getProcess(ids[0]);
            if (p != null && p instanceof FrameworkProcess) {
                try {
                    ((FrameworkProcess) p).start(ids[1]);
                    return true;
                } catch (NMONException e) {
                    return false;
                }
            } else
                return false;
        }
    }

    boolean stop(String id, String command) {
        String[] ids = parseID(id);
        if (ids.length == 1) {
            if (_stage != STAGE_WATCH)
                return false;
            MonitorProcess p = getProcess(id);
            if (p == null)
                return false;
            // Command "kill…" forces a kill, and a number is a timeout in seconds, with negatives
            // becoming 0. Null or any other text means a graceful stop with no timeout. For
            // example, "30" kills the process after 30 seconds if it has not stopped.
            boolean bkill = false;
            int timeout = 0;
            if (command != null) {
                if (command.startsWith("kill"))
                    bkill = true;
                else {
                    try {
                        timeout = Integer.parseInt(command);
                        if (timeout < 0)
                            timeout = 0;
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                }
            }
            return stop(p, bkill, timeout);
        } else { // ids.length == 2
            MonitorProcess p = getProcess(ids[0]);
            if (p != null && p instanceof FrameworkProcess) {
                try {
                    ((FrameworkProcess) p).stop(ids[1]);
                    return true;
                } catch (NMONException e) {
                    return false;
                }
            } else
                return false;
        }
    }

    /**
     * Only a process at stage 10 that is not STOPPED or DOWN can be stopped. The method records
     * mode and timeout and sets stage 20, and the main loop does the actual stopping.
     */
    boolean stop(MonitorProcess mp, boolean bkill, int timeout) {
        ProcessStatus stat = mp.status();
        if (stat == ProcessStatus.STOPPED || stat == ProcessStatus.DOWN)
            return false;
        if (mp.getStage() != 10)
            return false;
        mp.setStopKillMode(bkill);
        mp.setStopTimeout(timeout);
        mp.setStage(20);
        return true;
    }

    /**
     * プロセスを停止し、停止完了を待ってから再び開始する。
     * 
     * @param id プロセスのID
     * @return 成功した場合は <code>true</code>
     */
    boolean restart(String id) {
        if (_stage != STAGE_WATCH)
            return false;
        MonitorProcess p = getProcess(id);
        if (p == null)
            return false;
        // Stops gracefully without a timeout, then blocks the calling thread until the main loop
        // marks the process 22, polling once a second with no limit. The start() afterwards
        // repeats its own checks.
        if (!stop(p, false, 0))
            return false;
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            if (p.getStage() == 22)
                break;
        }
        return start(id);
    }

    /**
     * プロセスを強制終了する。
     * 
     * @param id プロセスのID
     * @return プロセスが見つかった場合は <code>true</code>
     */
    boolean kill(String id) {
        MonitorProcess p = getProcess(id);
        if (p == null)
            return false;
        // Kills at once from the calling thread, with no stage or phase checks.
        p.kill();
        return true;
    }

    ProcessStatus status(String id) {
        MonitorProcess p = getProcess(id);
        if (p == null)
            return ProcessStatus.UNKNOWN;
        return p.status();
    }

    /**
     * Returns status text as marshalled by ProcessStatus. A framework-qualified ID asks that
     * framework process, and anything unknown yields UNKNOWN's text.
     */
    String getStatusString(String id) {
        String[] ids = parseID(id);
        if (ids.length == 1) {
            MonitorProcess p = getProcess(id);
            if (p == null)
                return ProcessStatus.UNKNOWN.marshall();
            return p.status().marshall();
        } else { // ids.length == 2
            MonitorProcess p = getProcess(ids[0]);
            if (p == null || !(p instanceof FrameworkProcess))
                return ProcessStatus.UNKNOWN.marshall();
            return ((FrameworkProcess) p).getStatusString(ids[1]);
        }
    }

    boolean shutdown() {
        return shutdown(null);
    }

    /**
     * asmon のシャットダウンを要求する。
     * 
     * @param command "kill" で始まる場合は強制終了、数値の場合は停止のタイムアウト(秒)
     * @return 要求を受け付けた場合は <code>true</code>
     */
    boolean shutdown(String command) {
        // During STOP only a kill command is accepted. It switches every process to kill mode so
        // stages 20 and 21 kill on the next pass; any other command then returns false.
        if (_stage == STAGE_STOP && command != null && command.startsWith("kill")) {
            synchronized (_processlist_mutex) {
                for (int i = 0; i < _processlist.length; i++) {
                    _processlist[i].setStopKillMode(true);
                }
            }
            return true;
        }
        // Requests during the START phase are refused as well, so this method cannot interrupt the
        // start sequence.
        if (_stage != STAGE_WATCH)
            return false;
        // Null means a graceful stop without timeout, "kill…" kills all, and a number sets a stop
        // timeout in seconds; negatives and non-numbers give 0.
        boolean bshutdown_killall = false;
        int shutdown_timeout = 0;
        if (command == null) {
            bshutdown_killall = false;
            shutdown_timeout = 0;
        } else if (command.startsWith("kill")) {
            bshutdown_killall = true;
            shutdown_timeout = 0;
        } else {
            bshutdown_killall = false;
            shutdown_timeout = 0;
            try {
                shutdown_timeout = Integer.parseInt(command);
            } catch (NumberFormatException e) {
                // ignore
            }
            if (shutdown_timeout < 0)
                shutdown_timeout = 0;
        }
        synchronized (_processlist_mutex) {
            for (int i = 0; i < _processlist.length; i++) {
                _processlist[i].setStopKillMode(bshutdown_killall);
                _processlist[i].setStopTimeout(shutdown_timeout);
            }
        }
        // Mode and timeout are stored on every process first, then the flag is raised and the main
        // loop's pause is cut short.
        _bshutdown_request = true;
        _notifySleep.wakeup();
        return true;
    }

    /**
     * The per-process helpers from here on share one pattern: look up by exact ID, return false or
     * null when the process is missing or of the wrong kind, and turn any exception from the
     * process into that same failure value.
     */
    boolean gc(String id) {
        MonitorProcess p = getProcess(id);
        if (p == null)
            return false;
        try {
            p.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    String list(String id) {
        MonitorProcess p = getProcess(id);
        if (p == null || !(p instanceof FrameworkProcess))
            return null;
        try {
            return ((FrameworkProcess) p).list();
        } catch (Exception e) {
            return null;
        }
    }

    boolean loglevel(String id, int l, String category) {
        MonitorProcess p = getProcess(id);
        if (p == null)
            return false;
        try {
            p.loglevel(l, category);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    boolean reloadLogSetting(String id) {
        MonitorProcess p = getProcess(id);
        if (p == null)
            return false;
        try {
            p.reloadLogSetting();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    boolean send(String id, String command, String[] args) {
        MonitorProcess p = getProcess(id);
        if (p == null || !(p instanceof InternalProcess))
            return false;
        try {
            ((InternalProcess) p).send(command, args);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    boolean reconfig() {
        if (_stage != STAGE_WATCH)
            return false;
        // Only resource-based process lists can be reloaded, and only while watching; inline
        // processes from the main configuration are never read again.
        if (_processexternal == null)
            return false;
        // 外部プロセス設定のみ再設定する。
        setupExternalProcessList(false);
        return true;
    }

    boolean monitor(String id, String host, int port) {
        MonitorProcess p = getProcess(id);
        if (p == null || !(p instanceof FrameworkProcess))
            return false;
        try {
            ((FrameworkProcess) p).monitor(host, port);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    String monitorState(String id) {
        MonitorProcess p = getProcess(id);
        if (p == null || !(p instanceof FrameworkProcess))
            return null;
        try {
            return (((FrameworkProcess) p).monitorState());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * プロセスを取得する。
     * 
     * @param id プロセスのID
     * @return プロセス
     */
    MonitorProcess getProcess(String id) {
        // Exact, case-sensitive match over the current array only, so processes retired by a
        // reconfig are not found; if IDs repeat, the first match wins.
        for (int i = 0; i < _processlist.length; i++) {
            if (_processlist[i].getID().equals(id))
                return _processlist[i];
        }
        return null;
    }

    public void sendNotify(int code) {
        sendNotify(code, null);
    }

    /**
     * Without mail settings, notifications are dropped silently; a failed send is logged and does
     * not propagate to the main loop or the listener.
     */
    public void sendNotify(int code, Object o) {
        if (_notify_mail_info != null) {
            try {
                _notify_mail_info.send(code, o);
            } catch (NMONException e) {
                _logger.error(1008, e);
            }
        }
    }

    /**
     * asmon のバージョンを取得する。
     * 
     * @return asmon のバージョン
     */
    public static String getVersion() {
        // Keeps the text before the first dot, so "3.2.1" gives "3". A version without dots is
        // returned whole, and an empty one is replaced by a fixed fallback.
        String version = ProductInfo.getVersion();
        if (!StringUtil.isEmpty(version)) {
            // 例: "1610.8.0.1" => "1610"
            int separatorIndex = version.indexOf(".");
            if (separatorIndex != -1) {
                version = version.substring(0, separatorIndex);
            }
            return version;
        }
        return "1610";
    }

    public static void main(String[] args) {
        // The banner comes first, using product info with fixed fallbacks when a key is missing.
        Console.out.println(ProductInfo.get("product.name.generic", "ASTERIA") + " Server " + getVersion());
        Console.out.println(ProductInfo.get("product.copyright", "Copyright (C) 2002-2016 Example Software Inc."));
        Console.out.println("All rights reserved.");
        Console.out.println();

        // Arguments other than -console (in any case) and -addjavaoptions:<option> are ignored.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-console"))
                _main.setConsoleMode(true);
            else if (args[i].startsWith("-addjavaoptions:")) {
                // The offsets 16 and 20 used here and below are the lengths of the prefixes being
                // stripped.
                String option = args[i].substring(16);
                if (option.startsWith("-Djava.library.path=")) {
                    String path = option.substring(20);
                    // A quoted path loses its first and last characters. The lax.nl.env.path
                    // property, when set, is appended with separators, and the whole is quoted
                    // again. For example, on Unix "/opt/lib" with "/usr/lib" gives
                    // -Djava.library.path="/opt/lib:/usr/lib:".
                    if (path.startsWith("\"")) {
                        path = path.substring(1, path.length() - 1);
                    }
                    String laxpath = System.getProperty("lax.nl.env.path");
                    if (laxpath != null && laxpath.length() > 0) {
                        path = path + File.pathSeparator + laxpath + File.pathSeparator;
                    }
                    option = "-Djava.library.path=\"" + path + "\"";
                } else if (option.startsWith("-Dasteria.data.home=")) {
                    String asteriaDataHomePath = option.substring(20);
                    if (asteriaDataHomePath.startsWith("\"")) {
                        asteriaDataHomePath = asteriaDataHomePath.substring(1, asteriaDataHomePath.length() - 1);
                    }
                    // The data home is applied to PathManager here, before run() resolves any
                    // resource, and is also kept as an extra option for the processes' Java
                    // command lines.
                    PathManager.initialize(null, asteriaDataHomePath);
                }
                _main.setAddJavaOptions(option);
            }
        }

        _main.run();
    }

    /**
     * Handles group events from MemberServer. Joins and leaves are logged and printed, a member
     * going down also triggers a mail notification, and a master change is ignored.
     */
    public class EventListener implements IEventListener {
        public void run(IEvent event) {
            if (event instanceof MemberEventJoinGroup) {
                MemberInfo minfo = ((MemberEventJoinGroup) event).getMemberInfo();
                String name = minfo.getAddress().toString();
                _logger.info(3040, name);
                Console.out.println(_logger.getFormatString(3040, name));
            } else if (event instanceof MemberEventLeaveGroup) {
                MemberInfo minfo = ((MemberEventLeaveGroup) event).getMemberInfo();
                String name = minfo.getAddress().toString();
                _logger.info(3041, name);
                Console.out.println(_logger.getFormatString(3041, name));
            } else if (event instanceof MemberEventDownGroup) {
                MemberInfo minfo = ((MemberEventDownGroup) event).getMemberInfo();
                String name = minfo.getAddress().toString();
                _logger.error(1006, name);
                Console.out.println(_logger.getFormatString(1006, name));
                sendNotify(4, new Object[] { name, ProductInfo.getName() }); // MEMBER_DOWN
            } else if (event instanceof MemberEventMasterChanged) {
                // MasterChanged は無視する。
            }
        }
    }

    /**
     * Console command reader, started by run() in console mode as a daemon thread.
     */
    public class Prompt extends Thread {
        /**
         * Set by exit() from another thread and checked before each prompt, so a thread blocked in
         * readLine keeps waiting.
         */
        private volatile boolean _bexit = false;

        /**
         * Stack of input sources: only the last one is read, and it is popped at end of input.
         */
        private List<BufferedReader> _inputreader = new LinkedList<BufferedReader>();

        public Prompt() {
            super();
        }

        public void exit() {
            _bexit = true;
        }

        public void run() {
            try {
                _inputreader.add(new BufferedReader(new InputStreamReader(System.in)));
                while (!_bexit) {
                    Console.out.print("% ");
                    Console.out.flush();
                    String commandline = null;
                    // Loops until a line is read, falling back to the previous source when the
                    // current one ends.
                    while (commandline == null) {
                        BufferedReader reader = _inputreader.get(_inputreader.size() - 1);
                        commandline = reader.readLine();
                        if (commandline == null) {
                            _inputreader.remove(_inputreader.size() - 1);
                        }
                    }
                    if (_inputreader.size() != 1) {
                        // 入力元が標準入力だけでない場合は、読み込んだ行を出力する。
                        Console.out.println(commandline);
                    }
                    runCommand(commandline);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * コンソールから入力されたコマンドを実行する。
         * 
         * @param commandline 入力されたコマンド行
         */
        private void runCommand(String commandline) {
            // The first token is the command, matched without regard to case. Only the first
            // following token is used as the ID, extra tokens are ignored, and each result is
            // printed as OK or NG.
            StringTokenizer tokenizer = new StringTokenizer(commandline);
            if (tokenizer.hasMoreTokens()) {
                String command = tokenizer.nextToken();
                if (command.equalsIgnoreCase("status")) {
                    for (int i = 0; i < _processlist.length; i++) {
                        dispServiceID(_processlist[i]);
                        Console.out.println(_processlist[i].status().marshall());
                    }
                    Console.out.println();
                } else if (command.equalsIgnoreCase("start")) {
                    if (tokenizer.countTokens() >= 1) {
                        try {
                            String id = tokenizer.nextToken();
                            boolean result = _main.start(id);
                            Console.out.println((result) ? "OK" : "NG");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Console.out.println("Error: usage: start id");
                    }
                } else if (command.equalsIgnoreCase("stop")) {
                    if (tokenizer.countTokens() >= 1) {
                        try {
                            String id = tokenizer.nextToken();
                            // A console stop passes no command, so the stop is graceful with no
                            // timeout.
                            boolean result = _main.stop(id, null);
                            Console.out.println((result) ? "OK" : "NG");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Console.out.println("Error: usage: stop id");
                    }
                } else if (command.equalsIgnoreCase("kill")) {
                    if (tokenizer.countTokens() >= 1) {
                        String id = tokenizer.nextToken();
                        boolean result = _main.kill(id);
                        Console.out.println((result) ? "OK" : "NG");
                    } else {
                        Console.out.println("Error: usage: kill id");
                    }
                } else if (command.equalsIgnoreCase("member")) {
                    if (_member_server != null) {
                        MemberInfo[] minfos = _member_server.getList();
                        for (int i = 0; i < minfos.length; i++) {
                            Console.out.println(minfos[i].toString());
                        }
                        Console.out.println(Integer.toString(minfos.length) + " member(s)");
                    } else {
                        Console.out.println("Error: Member server not starting.");
                    }
                } else if (command.equalsIgnoreCase("quit") || command.equalsIgnoreCase("exit")
                        || command.equalsIgnoreCase("shutdown")) {
                    // All three words request a graceful shutdown without timeout; the prompt loop
                    // itself is not stopped here.
                    _main.shutdown();
                } else if (command.equalsIgnoreCase("help")) {
                    Console.out.println("status");
                    Console.out.println("start id");
                    Console.out.println("stop id");
                    Console.out.println("kill id");
                    Console.out.println("shutdown");
                } else {
                    Console.out.println("Unknown command: " + command);
                }
            }
        }
    }

    /**
     * Serves one TCP connection at a time. Each request is a set of named fields read by
     * InputCommand, dispatched to the Main methods above, and answered with a single X-ACF-Result
     * field before the socket is closed. Connections from hosts outside the allow list are closed
     * without a reply.
     */
    class ControlServer extends Thread {
        private volatile boolean _exit = false;

        private ServerSocket _serverSocket;
        /**
         * Guards closing the server socket against request handling, so exit() waits until a
         * request in progress has been answered.
         */
        private Object _serverSocketMutex = new Object();

        private HostGroup _allowHost = new HostGroup();

        /**
         * 指定したポートで ServerSocket を生成する。
         * 
         * @throws NMONException NMONに関するエラーが発生した場合に通知される
         */
        public ControlServer(int port) throws NMONException {
            super();
            try {
                // Listens on all local interfaces. The loopback address from
                // InetAddress.getByName(null), or "localhost" as a fallback, is always allowed.
                _serverSocket = new ServerSocket(port);
                InetAddress addr = null;
                try {
                    addr = InetAddress.getByName(null);
                } catch (UnknownHostException e) {
                    addr = InetAddress.getByName("localhost");
                }
                addAllowHost(addr);
            } catch (Exception e) {
                throw new NMONException("Can not open control server", e);
            }
        }

        /**
         * Closing the socket makes a blocked accept() throw; the loop catches it and then rechecks
         * _exit.
         */
        public void exit() {
            _exit = true;
            synchronized (_serverSocketMutex) {
                if (_serverSocket != null) {
                    try {
                        _serverSocket.close();
                    } catch (Exception e) {
                    }
                    _serverSocket = null;
                }
            }
        }

        public void run() {
            while (!_exit) {
                Socket acceptSocket = null;
                try {
                    acceptSocket = _serverSocket.accept();
                    // The finally block still closes rejected sockets.
                    if (!checkAllowHost(acceptSocket)) {
                        continue;
                    }
                    synchronized (_serverSocketMutex) {
                        InputCommand icom = new InputCommand(acceptSocket);
                        icom.read();
                        // Command and options come from named fields: Option is usually the
                        // process ID, and Option1 and later fields carry extra arguments.
                        String command = icom.get("X-ACF-Command");
                        String option = icom.get("X-ACF-Option");
                        if (command != null) {
                            String result = null;
                            if (command.equals("start")) {
                                if (option == null) {
                                    result = "Error";
                                } else {
                                    result = (_main.start(option)) ? "OK" : "Error";
                                }
                            } else if (command.equals("stop")) {
                                if (option == null) {
                                    result = "Error";
                                } else {
                                    // Option1 carries the stop mode: "kill…" or a timeout in
                                    // seconds.
                                    String option1 = icom.get("X-ACF-Option1");
                                    result = (_main.stop(option, option1)) ? "OK" : "Error";
                                }
                            } else if (command.equals("restart")) {
                                if (option == null) {
                                    result = "Error";
                                } else {
                                    // restart blocks this thread until the process has stopped, so
                                    // no other control request is served in the meantime.
                                    result = (_main.restart(option)) ? "OK" : "Error";
                                }
                            } else if (command.equals("kill")) {
                                if (option == null) {
                                    result = "Error";
                                } else {
                                    result = (_main.kill(option)) ? "OK" : "Error";
                                }
                            } else if (command.equals("status")) {
                                if (option == null) {
                                    result = ProcessStatus.UNKNOWN.marshall();
                                } else {
                                    result = _main.getStatusString(option);
                                }
                            } else if (command.equals("shutdown")) {
                                result = (_main.shutdown(option)) ? "OK" : "Error";
                            } else if (command.equals("list")) {
                                if (option == null) {
                                    StringBuilder buff = new StringBuilder(128);
                                    // Without an option, the reply is every current process ID
                                    // joined by commas, for example "A,B,C"; with an option, it is
                                    // the framework listing, or an empty string.
                                    for (int i = 0; i < _processlist.length; i++) {
                                        if (i != 0)
                                            buff.append(',');
                                        buff.append(_processlist[i].getID());
                                    }
                                    result = buff.toString();
                                } else {
                                    result = _main.list(option);
                                    if (result == null)
                                        result = "";
                                }
                            } else if (command.equals("gc")) {
                                if (option == null) {
                                    result = "Error";
                                } else {
                                    result = (_main.gc(option)) ? "OK" : "Error";
                                }
                            } else if (command.equals("loglevel")) {
                                // Option1 is a priority name converted by Logger.convertPriority;
                                // Option2 is an optional category.
                                String option1 = icom.get("X-ACF-Option1");
                                String option2 = icom.get("X-ACF-Option2");
                                if (option == null || option1 == null) {
                                    result = "Error";
                                } else {
                                    result = (_main.loglevel(option, Logger.convertPriority(option1), option2)) ? "OK"
                                            : "Error";
                                }
                            } else if (command.equals("reloadlogsetting")) {
                                try {
                                    // Without an option, this monitor's own Logger is
                                    // reconfigured; with one, the named process reloads its log
                                    // settings.
                                    if (option == null)
                                        Logger.configure();
                                    else
                                        _main.reloadLogSetting(option);
                                    result = "OK";
                                } catch (Exception e) {
                                    result = "Error";
                                }
                            } else if (command.equals("send")) {
                                String option1 = icom.get("X-ACF-Option1");
                                if (option == null || option1 == null) {
                                    result = "Error";
                                } else {
                                    // 引数の数を数える
                                    int argnum = 0;
                                    // Counts consecutive fields from Option2 up to the first
                                    // missing or empty one. For example, Option2="a", Option3="b"
                                    // and no Option4 give args {"a","b"}; with none, args stays
                                    // null.
                                    while (true) {
                                        String arg = icom.get("X-ACF-Option" + Integer.toString(argnum + 2));
                                        if (arg == null || arg.length() == 0)
                                            break;
                                        argnum++;
                                    }
                                    String[] args = null;
                                    if (argnum > 0) {
                                        args = new String[argnum];
                                        for (int i = 0; i < argnum; i++) {
                                            args[i] = icom.get("X-ACF-Option" + Integer.toString(i + 2));
                                        }
                                    }
                                    result = (_main.send(option, option1, args)) ? "OK" : "Error";
                                }
                            } else if (command.equals("reconfig")) {
                                result = (_main.reconfig()) ? "OK" : "Error";
                            } else if (command.equals("monitor")) {
                                if (option == null) {
                                    result = "Error";
                                } else {
                                    String option1 = icom.get("X-ACF-Option1"); // host
                                    String option2 = icom.get("X-ACF-Option2"); // port
                                    try {
                                        // A missing or non-numeric port in Option2 makes parseInt
                                        // throw, and the reply is Error.
                                        result = (_main.monitor(option, option1, Integer.parseInt(option2))) ? "OK"
                                                : "Error";
                                    } catch (Exception e) {
                                        result = "Error";
                                    }
                                }
                            } else if (command.equals("monitorstate")) {
                                // monitorstate with no option or an unknown process gives null,
                                // and then no reply field is written; an unrecognised command also
                                // gets no reply.
                                result = _main.monitorState(option);
                            }
                            if (result != null) {
                                OutputCommand ocom = new OutputCommand(acceptSocket);
                                ocom.put("X-ACF-Result", result);
                                ocom.write();
                            }
                        }
                    }
                } catch (Exception e) {
                    // ここでは無視
                } finally {
                    if (acceptSocket != null) {
                        try {
                            acceptSocket.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            synchronized (_serverSocketMutex) {
                if (_serverSocket != null) {
                    try {
                        _serverSocket.close();
                    } catch (Exception e) {
                    }
                    _serverSocket = null;
                }
            }
        }

        public void addAllowHost(InetAddress iadd) {
            _allowHost.add(iadd);
        }

        public void addAllowHost(String hostname) {
            _allowHost.add(hostname);
        }

        /**
         * HostGroup decides membership from the peer address; names added with
         * addAllowHost(String) are matched there.
         */
        private boolean checkAllowHost(Socket socket) {
            return _allowHost.contains(socket.getInetAddress());
        }
    }

    class LogServerEvent implements ILogServerEvent {
        /**
         * Only event codes 1 and 2 are logged, each with the object's text; other codes are
         * ignored.
         */
        public void run(int event, Object o) {
            switch (event) {
            case 1:
                _logger.info(3042, o.toString());
                break;
            case 2:
                _logger.info(3043, o.toString());
                break;
            default:
                break;
            }
        }
    }

    /**
     * Reads a framework process's configuration file and returns the log configuration file name
     * it names, or null. Two layouts are recognised: an iFramework root in its own namespace with
     * Configuration/LogConf, and otherwise a logconf child in the framework namespace. An empty
     * name, a missing element, or any read or parse error gives null, so the log server gets no
     * entry for that process.
     */
    private static String getLogConfigureFilename(String ifxfilename) {
        try {
            Element rootElem;
            try (InputStream is = ResourceManager.getInstance().getResourceStreamByFileName(ifxfilename, null)) {
                rootElem = new SAXBuilder(new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser"))
                        .build(is).getRootElement();
            }

            if (rootElem.getName().equals("iFramework")
                    && rootElem.getNamespaceURI().equals("http://www.pelvonia.com/asteria/iframework")) {
                Namespace ns = Namespace.getNamespace("http://www.pelvonia.com/asteria/iframework");
                Element configElem = rootElem.getChild("Configuration", ns);
                if (configElem != null) {
                    Element logconfElem = configElem.getChild("LogConf", ns);
                    if (logconfElem != null) {
                        String logfilename = logconfElem.getText();
                        if (logfilename != null && logfilename.length() > 0) {
                            return logfilename;
                        }
                        return null;
                    }
                }
                return null;
            } else {
                Namespace ns = Namespace.getNamespace("http://www.pelvonia.com/asteria/framework");
                Element logconfElem = rootElem.getChild("logconf", ns);
                if (logconfElem == null)
                    return null;
                String logfilename = logconfElem.getText();
                if (logfilename == null || logfilename.length() <= 0)
                    return null;
                return logfilename;
            }
        } catch (Exception e) {
            // ここでは全ての例外を無視し、null を返す。
            return null;
        }
    }

    /**
     * Runs as a JVM shutdown hook while run() is active. It logs a fatal message, mails the
     * shutdown notification, then kills every current and retired process without waiting for
     * graceful stops, taking no lock on the lists.
     */
    private class ShutdownThread extends Thread {
        public void run() {
            _logger.fatal(3);
            sendNotify(5, ProductInfo.getName()); // SHUTDOWN
            if (_processlist != null) {
                for (int i = 0; i < _processlist.length; i++) {
                    _processlist[i].kill();
                }
            }
            if (_processdellist.size() > 0) {
                Iterator<MonitorProcess> it = _processdellist.iterator();
                while (it.hasNext()) {
                    MonitorProcess mp = it.next();
                    mp.kill();
                }
            }
        }
    }
}
