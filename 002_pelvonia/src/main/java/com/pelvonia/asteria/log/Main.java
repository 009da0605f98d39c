/*
 * Runs a log server process. A single static instance takes command-line overrides for its two
 * configuration file names, configures logging, and reads the port, allowed hosts and hierarchy
 * entries from the XML configuration. It then starts a LogServer thread and waits for that thread
 * to end. When a ProcessServant can be created, the process reports its status through it, and a
 * "stop" command from the servant ends the server via shutdown. Once logging is configured, a
 * finally block terminates the servant, exits the server and shuts logging down, whatever the
 * outcome.
 */
package com.pelvonia.asteria.log;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.monitor.ICommandProvider;
import com.pelvonia.asteria.monitor.NMONException;
import com.pelvonia.asteria.monitor.ProcessServant;
import com.pelvonia.asteria.monitor.ProcessStatus;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;

public class Main {
    /**
     * Resource keys handed to ResourceManager to find the log configuration and the server
     * configuration.
     */
    private static final String FLOW_CONF_ASMONLOG_XCONF =
        "FLOW_CONF_ASMONLOG_XCONF";
    private static final String FLOW_CONF_ASMON_XCONF =
        "FLOW_CONF_ASMON_XCONF";
    /**
     * Created during class initialization, so the constructor's IllegalStateException is raised
     * before main runs if either resource key cannot be resolved.
     */
    private static Main _main = new Main();
    private String _configfilename = null;
    private String _logconffilename = null;
    private boolean _bsilent = false;
    private ProcessServant _servant = null;
    private LogServer _logserver = null;
    /**
     * Default port, used when the configuration has no non-empty port attribute.
     */
    private int _logserver_port = 29898;
    /**
     * Filled by loadConfigure and copied into the server before it starts.
     */
    private List<String> _logserver_allow = new LinkedList<String>();
    private List<HierarchyItem> _logserver_hierarchy =
        new LinkedList<HierarchyItem>();

    private Main() {
        try {
            _configfilename = ResourceManager.getInstance()
                .getDeployFileName(FLOW_CONF_ASMON_XCONF);
            _logconffilename = ResourceManager.getInstance()
                .getDeployFileName(FLOW_CONF_ASMONLOG_XCONF);
        } catch (ResourceNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void run() {
        try {
            // When a servant exists the console banner is suppressed. If creation throws
            // NMONException, _servant stays null, every status call below is skipped and the
            // banner is printed.
            _servant = new ProcessServant(new CommandProvider());
            _bsilent = true;

        } catch (NMONException e) {
        }
        try {
            // If logging cannot be configured the method returns at once, before entering the try
            // whose finally block cleans up.
            Logger.configure(_logconffilename);

        } catch (Exception e) {
            return;
        }
        if (_servant != null) {
            _servant.setSelfStatus(ProcessStatus.START_PENDING);
        }
        if (!_bsilent) {
            System.out.println("Asteria Log Server 1.00");
            System.out.println("Copyright (C) 2002 Example Holdings Inc.");
            System.out.println("All rights reserved.");
            System.out.println();
        }
        try {
            // The configuration must be loaded before the server is built, because the port and
            // both lists come from it.
            loadConfigure(_configfilename);
            _logserver = new LogServer(_logserver_port);
            _logserver.setName("LogServer");
            _logserver.setEvent(new LogServerEvent());
            if (_logserver_allow != null && !_logserver_allow.isEmpty()) {
                Iterator<String> i = _logserver_allow.iterator();
                while (i.hasNext()) {
                    _logserver.addAllowHost(i.next());
                }
            }
            if (_logserver_hierarchy != null &&
                !_logserver_hierarchy.isEmpty()) {
                Iterator<HierarchyItem> i = _logserver_hierarchy.iterator();
                while (i.hasNext()) {
                    _logserver.addHierarchy(i.next());
                }
            }
            // Hosts and hierarchies are added before start, so the server thread has them from the
            // beginning.
            _logserver.start();
            if (_servant != null) {
                _servant.setSelfStatus(ProcessStatus.RUNNING);
            }
            // An interrupt only restarts the wait; the loop ends only when the server thread has
            // finished.
            while (_logserver.isAlive()) {
                try {
                    _logserver.join();
                } catch (InterruptedException e) {
                }
            }
            if (_servant != null) {
                _servant.setSelfStatus(ProcessStatus.STOP_PENDING);
            }
            if (_servant != null) {
                _servant.setSelfStatus(ProcessStatus.STOPPED);
            }

        } catch (Exception e) {
            // Any failure in loading or starting ends run quietly, and the finally block still
            // runs.
            return;

        } finally {
            if (_servant != null) {
                _servant.terminate();
            }
            if (_logserver != null) {
                _logserver.exit();
            }
            Logger.shutdown();
        }
    }

    private void setLogConfFilename(String filename) {
        _logconffilename = filename;
    }

    private void setConfigFilename(String filename) {
        _configfilename = filename;
    }

    /**
     * Called by the command provider on "stop"; ending the server thread lets run leave its join
     * loop.
     */
    public void shutdown() {
        _logserver.exit();
    }

    private void loadConfigure(String filename) throws Exception {
        Document doc = null;
        Element rootElem = null;
        Element logserverElem = null;
        String logserverPort = null;
        Namespace ns = Namespace.getNamespace(
            "http://www.pelvonia.com/asteria/monitor");
        // The file name is resolved by ResourceManager with no locale.
        try (InputStream inputStream =
            ResourceManager.getInstance().getResourceStreamByFileName(
                filename,
                null
            )) {
            SAXBuilder builder =
                new SAXBuilder(new XMLReaderSAX2Factory(
                    false,
                    "org.apache.xerces.parsers.SAXParser")
                );
            // External entities and DTDs are never loaded.
            builder.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            doc = builder.build(inputStream);
            rootElem = doc.getRootElement();
            // Only elements in the monitor namespace are matched. A root without a logserver child
            // keeps the default port and empty lists.
            logserverElem = rootElem.getChild("logserver", ns);
            if (logserverElem != null) {
                logserverPort = logserverElem.getAttributeValue("port");
                if (logserverPort != null && logserverPort.length() > 0) {
                    // A non-numeric port throws NumberFormatException, which propagates out of
                    // this method and ends run.
                    _logserver_port = Integer.parseInt(logserverPort);
                }
                List<Element> allowhostlist = logserverElem.getChildren(
                    "allowhost",
                    ns
                );
                if (allowhostlist != null && !allowhostlist.isEmpty()) {
                    Iterator<Element> i = allowhostlist.iterator();
                    while (i.hasNext()) {
                        Element allowhostElem = i.next();
                        String hostname = allowhostElem
                            .getAttributeValue("name");
                        if (hostname != null && hostname.length() > 0) {
                            _logserver_allow.add(hostname);
                        }
                    }
                }
                List<Element> hierarchylist = logserverElem.getChildren(
                    "hierarchy",
                    ns
                );
                if (hierarchylist != null && !hierarchylist.isEmpty()) {
                    Iterator<Element> i = hierarchylist.iterator();
                    while (i.hasNext()) {
                        // The try covers a single entry, so a host that cannot be resolved drops
                        // only that hierarchy entry and the loop moves on.
                        try {
                            Element hierarchyElem = i.next();
                            String host = hierarchyElem
                                .getAttributeValue("host");
                            String name = hierarchyElem.getAttributeValue("id");
                            String conffilename = hierarchyElem
                                .getAttributeValue("conf");
                            // Entries without a conf attribute are skipped; a missing host leaves
                            // the address null.
                            if (conffilename != null &&
                                conffilename.length() > 0) {
                                InetAddress address = null;
                                if (host != null && host.length() > 0) {
                                    address = InetAddress.getByName(host);
                                }
                                // An empty id is stored as null, the same as a missing one.
                                if (name != null && name.length() == 0) {
                                    name = null;
                                }
                                _logserver_hierarchy.add(
                                    new HierarchyItem(
                                        address,
                                        name,
                                        conffilename
                                    )
                                );
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    class LogServerEvent implements ILogServerEvent {
        // No event needs handling.
        public void run(int event, Object o) {
            // Every event is ignored.
            switch (event) {
            default:
                return;
            }
        }
    }

    class CommandProvider implements ICommandProvider {
        public synchronized String run(
            String command,
            String option,
            Map<String, String> map
        ) {
            // Only "stop" is acted on, and the method returns null for every command.
            if (command != null && command.equals("stop")) {
                Main.this.shutdown();
            }
            return null;
        }
    }

    /**
     * ログサーバの起動を行う。引数の処理も行う。
     * @param args String[]
     */
    public static void main(String[] args) {
        // Arguments are matched by prefix, and the rest is taken as the file name:
        // "-config:asmon.xml" sets the configuration file to "asmon.xml". Unknown arguments are
        // ignored, and a later repeat overrides an earlier one.
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-logconf:")) {
                _main.setLogConfFilename(args[i].substring(9));
            } else if (args[i].startsWith("-config:")) {
                _main.setConfigFilename(args[i].substring(8));
            }
        }
        _main.run();
    }
}
