/*
 * Discovers target processes, opens one local listening socket per process, and asks the monitor
 * to connect back to it. It then polls each connection at a fixed interval for a serialized
 * MonitorItem snapshot and feeds the values to Swing line graphs, a fixed-width console table, an
 * append-mode log file, or a combination of these. main parses flags into the singleton _main, and
 * run builds a ProcessItem for every process that has at least one framework process, creates the
 * frame unless in console mode, and starts MonitoringThread. Each cycle goes MonitoringThread,
 * then ProcessItem.getMonitorItem, then MonitorServer.get, which writes a request on the accepted
 * socket and reads the reply. The Swing event thread and the monitoring thread share the process
 * list, the _logcontents flags and the static _formatter and _date.
 */
package com.pelvonia.asteria.framework.monitor;

import com.pelvonia.asteria.framework.Control;
import com.pelvonia.asteria.framework.MonitorItem;
import com.pelvonia.asteria.framework.MonitorProcessInfo;
import com.pelvonia.asteria.monitor.util.InputCommand;
import com.pelvonia.asteria.monitor.util.OutputCommand;
import com.pelvonia.asteria.version.ProductInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

public class Main {
	
	/**
	 * Initial window width and height in pixels; SwingFrame centres a window of this size on the
	 * screen.
	 */
	private static final int INITIAL_XSIZE = 600;
	private static final int INITIAL_YSIZE = 400;
	
	/**
	 * Number of graphs each GraphPanel holds; it sizes _gcompo, and the GraphPanel constructor
	 * fills indexes 0 to 3.
	 */
	private static final int GRAPHNUM = 4;
	
	/**
	 * Created at class load so that main can configure it through the private setters before
	 * calling run.
	 */
	private static Main _main = new Main();

	/**
	 * Both collections hold the same ProcessItem objects and are filled only in run: the map
	 * resolves menu commands by process name, and the list gives the monitoring loop a stable
	 * order.
	 */
	private Map<String, ProcessItem>   _processmap  = new HashMap<>();
	private List<ProcessItem>   _processlist = new ArrayList<>();

	private MonitoringThread  _mthread      = null;
	private SwingFrame        _frame        = null;

	/**
	 * Command-line options. _interval is in milliseconds, _count of 0 means no cycle limit, and a
	 * null _processset means every process is monitored.
	 */
	private boolean           _bdirect      = false;
	private String            _logfilename  = null;
	private boolean           _bconsole     = false;
	private Map<String, Set<String>> _processset  = null;
	private long              _interval     = 2000;
	private String            _hostname     = "localhost";
	private int               _port         = 29899;
	private long              _count        = 0;
	private Control           _control      = null;

	/**
	 * Default graph titles, replaced from the resource bundle in run; they must be final before
	 * SwingFrame is built because the panels read them in their constructors.
	 */
	private String            _memorysize_string = "Memory Size";
	private String            _queuesize_string = "Queue Size";
	private String            _processingnum_string = "Number of Processings";
	private String            _worker_processingtime_string = "Worker Processing Time(ms)";
	private String            _worker_threadnum_string = "Worker Number of Threads";

	/**
	 * Flags indexed 0 memory, 1 queue, 2 run counts, 3 processing time and 4 worker threads; the
	 * constructor sets all of them to true, and menu checkboxes toggle them.
	 */
	private boolean[]         _logcontents  = new boolean[5];

	/**
	 * Static and mutable, so every formatting call sets _date first and then formats it; in the
	 * code shown, writeHeader and logging both run on the monitoring thread.
	 */
	private static SimpleDateFormat _formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS zzz");
	private static Date             _date      = new Date();

	public static void main(String[] args) {
		// Set before any Swing component is created, so the Metal look and feel uses this control
		// font.
		System.setProperty("swing.plaf.metal.controlFont", "dialog-12");
		System.out.println(ProductInfo.get("product.name.generic", "ASTERIA") + " Framework Monitor " + com.pelvonia.asteria.framework.Main.getVersion());
		System.out.println(ProductInfo.get("product.copyright", "Copyright (C) 2002-2004 Example Vendor"));
		System.out.println("All rights reserved.");
		System.out.println();
    	
		// Each argument is matched by exact flag or by prefix, and unknown arguments are ignored;
		// a repeated flag overwrites the earlier value, except -process, which adds entries.
		for(int i = 0; i < args.length; ++i) {
			if(args[i].equals("-direct")) {
				_main.setDirectMode();
			} else if(args[i].startsWith("-log:")) {
				// substring(5) strips "-log:"; an empty remainder leaves logging off.
				String filename = args[i].substring(5);
				if(filename != null && filename.length() > 0) {
					_main.setLogFilename(filename);
				}
			} else if(args[i].equals("-console")) {
				_main.setConsoleMode();
			} else if(args[i].startsWith("-process:")) {
				// substring(9) strips "-process:". Entries are separated by ':', and within an
				// entry '.' or '/' separate the process name from its framework process names.
				String processesname = args[i].substring(9);
				if(processesname != null && processesname.length() > 0) {
					StringTokenizer tokenizer = new StringTokenizer(processesname, ":");
					while(tokenizer.hasMoreTokens()) {
						StringTokenizer tokenizer2 = new StringTokenizer(tokenizer.nextToken(), "./");
						// The first token is the process name. For "p1.f1/f2" this gives p1 with
						// the set {f1, f2}, while a bare "p2" gets a null set, meaning all of its
						// framework processes.
						String          processname = tokenizer2.nextToken();
						Set<String> set = null;
						if(tokenizer2.countTokens() > 0) {
							set = new HashSet<>();
							while(tokenizer2.hasMoreTokens()) {
								set.add(tokenizer2.nextToken());
							}
						}
						_main.addProcessSet(processname, set);
					}
				}
			} else if(args[i].startsWith("-interval:")) {
				try {
					// The value is given in seconds and stored in milliseconds, so "-interval:5"
					// becomes 5000; non-numeric text keeps the 2000 ms default.
					long interval = Long.parseLong(args[i].substring(10)) * 1000;
					_main.setInterval(interval);
				} catch(NumberFormatException ignored) {
					/* ignored */
				}
			} else if(args[i].startsWith("-count:")) {
				try {
					// Number of polling cycles before exit; only passed to the thread in console
					// mode.
					long count = Long.parseLong(args[i].substring(7));
					_main.setCount(count);
				} catch(NumberFormatException ignored) {
					/* ignored */
				}
			} else if(args[i].startsWith("-host:")) {
				String host = args[i].substring(6);
				if(host != null && host.length() > 0) {
					// The host is stored both in the static monitor Control, which serves list and
					// monitor calls, and locally for the direct-mode Control; -port does the same
					// for the port.
					com.pelvonia.asteria.monitor.Control.setMonitorHost(host);
					_main.setHostname(host);
				}
			} else if(args[i].startsWith("-port:")) {
				try {
					int port = Integer.parseInt(args[i].substring(6));
					com.pelvonia.asteria.monitor.Control.setMonitorPort(port);
					_main.setPort(port);
				} catch(NumberFormatException ignored) {
					/* ignored */
				}
			}
		}

		_main.run(args);
	}

	/**
	 * Private, so the static _main is the only instance; all five log contents start enabled.
	 */
	private Main() {
		for(int i = 0; i < _logcontents.length; ++i) {
			_logcontents[i] = true;
		}
	}

	/**
	 * Prints a timestamp line and the column header for writeContents. The process line puts TOTL
	 * at column 23, since '[' plus 20 name characters plus "] " is 23 characters. Framework lines
	 * reach column 33 ('<' plus 20 plus '>' plus 11 spaces), which equals 23 + 4 + 1 + 4 + 1, so
	 * QUEU lines up after FREE.
	 */
	public static void writeHeader(PrintStream out, long date) {
		_date.setTime(date);
		out.println("##" + _formatter.format(_date) + "##");
		out.println("         NAME          TOTL FREE QUEU RACC RWIN RWOT PMAX PMIN WPOL WRUN WDED");
	}

	private void setDirectMode() {
		_bdirect = true;
	}
	
	private void setHostname(String hostname) {
		_hostname  = hostname;
	}

	private void setPort(int port) {
		_port = port;
	}

	private void setLogFilename(String filename) {
		_logfilename = filename;
	}

	private void setConsoleMode() {
		_bconsole = true;
	}
	
	private void setInterval(long interval) {
		_interval = interval;
	}
	
	private void setCount(long count) {
		_count = count;
	}

	/**
	 * The map is created lazily, so a null _processset keeps meaning "no filter" when no -process
	 * flag is given.
	 */
	private void addProcessSet(String processname, Set<String> set) {
		if(_processset == null) {
			_processset = new HashMap<>();
		}
		_processset.put(processname, set);
	}

	private void run(String[] args) {
		try {
			// If any key is missing, the catch skips the remaining assignments; titles already
			// read keep their bundle values and the rest keep their defaults.
			ResourceBundle resource = ResourceBundle.getBundle("com.pelvonia.asteria.framework.monitor.resource.GraphString");
			_memorysize_string            = resource.getString("memorysize");
			_queuesize_string             = resource.getString("queuesize");
			_processingnum_string         = resource.getString("processingnum");
			_worker_processingtime_string = resource.getString("workerprocessingtime");
			_worker_threadnum_string      = resource.getString("workerthreadnum");
		} catch(MissingResourceException ignored) {
			/* ignored */
		}

		// Direct mode talks to a single Control at the configured host and port instead of going
		// through the static monitor Control.
		if(_bdirect) {
			_control = new Control(_hostname, _port);
		}

		String[] plist = null;
		if(_bdirect) {
			plist = new String[1];
			// In direct mode the only process is the ID reported by that Control, and a null ID
			// ends the program with status 1.
			plist[0] = _control.getID();
			if(plist[0] == null) {
				dispErrorMessage("Can not get ProcessID");
				System.exit(1);
			}
		} else {
			plist = com.pelvonia.asteria.monitor.Control.list();
		}
		// A null list means the monitor could not be reached; the program exits with status 1.
		if(plist == null) {
			dispErrorMessage("Can not find " + ProductInfo.get("product.name.generic", "ASTERIA") + " Monitor");
			System.exit(1);
		}
		for(int i = 0; i < plist.length; ++i) {
			// Without a -process filter every listed process is taken; otherwise only named ones,
			// with that name's framework set, or null for all of them.
			if(_processset == null || _processset.containsKey(plist[i])) {
				ProcessItem pitem = new ProcessItem(plist[i], _processset == null ? null : _processset.get(plist[i]));
				String[]    fprocess = pitem.getFrameworkProcess();
				// Processes without any framework process are not kept, although their ProcessItem
				// constructor has already started a MonitorServer and sent the connect-back
				// request.
				if(fprocess != null && fprocess.length > 0) {
					_processmap.put(plist[i], pitem);
					_processlist.add(pitem);
				}
			}
		}
		
		// The frame is built before the thread starts, so _frame is already set when the loop
		// first checks it.
		if(!_bconsole) {
			_frame = new SwingFrame();
		}
		
		_mthread = new MonitoringThread(_interval);
		// The cycle limit applies only in console mode; in GUI mode the loop runs until the window
		// is closed.
		if(_bconsole) {
			_mthread.setCount(_count);
		}
		_mthread.setName("MonitoringThread");
		_mthread.start();
		
		// startLog is synchronized on the thread, so it waits until the first cycle reaches its
		// wait before opening the file.
		if(_logfilename != null) {
			_mthread.startLog(_logfilename);
		}
	}
	
	public void dispErrorMessage(String s) {
		System.err.println(s);
	}
	
	/**
	 * Main window: File and Tools menus plus one tab per ProcessItem, with every menu item routed
	 * to actionPerformed by its action command.
	 */
	class SwingFrame extends JFrame implements ActionListener {
		private static final long serialVersionUID = -4513273046012958473L;

		private JFileChooser _logchooser = null;

		private JMenu        _menuToolsLogProcesses = null;

		public SwingFrame() {
			_logchooser = new JFileChooser(new File(" "));
			_logchooser.setDialogType(JFileChooser.SAVE_DIALOG);
			_logchooser.setDialogTitle("Log record");
			Toolkit tk = getToolkit();
			Dimension dim = tk.getScreenSize();
			// Centres the window. On a 1920x1080 screen, x = 960 - 300 = 660 and y = 540 - 200 =
			// 340.
			setBounds(dim.width / 2 - INITIAL_XSIZE / 2, dim.height / 2 - INITIAL_YSIZE / 2, INITIAL_XSIZE, INITIAL_YSIZE);

			// menubar
			JMenuBar menubar = new JMenuBar();
			// menuFile
			JMenu menuFile = new JMenu("File");
			menuFile.setMnemonic(KeyEvent.VK_F);
			JMenuItem menuFileExit = new JMenuItem("Exit", KeyEvent.VK_X);
			menuFileExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.ALT_MASK));
			menuFileExit.addActionListener(this);
			menuFileExit.setActionCommand("exit");
			menuFile.add(menuFileExit);
			// menuTools
			JMenu menuTools = new JMenu("Tools");
			menuTools.setMnemonic(KeyEvent.VK_T);
			JMenuItem menuToolsInterval = new JMenuItem("Interval Setting...", KeyEvent.VK_I);
			menuToolsInterval.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.ALT_MASK));
			menuToolsInterval.addActionListener(this);
			menuToolsInterval.setActionCommand("interval");
			menuTools.add(menuToolsInterval);
			menuTools.addSeparator();
			// Starts checked when a -log: file was given on the command line, matching the writer
			// that run opens.
			JCheckBoxMenuItem menuToolsLog = new JCheckBoxMenuItem("Log record...", _logfilename != null ? true : false);
			menuToolsLog.setMnemonic(KeyEvent.VK_L);
			menuToolsLog.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.ALT_MASK));
			menuToolsLog.addActionListener(this);
			menuToolsLog.setActionCommand("log");
			menuTools.add(menuToolsLog);
			// Filled in the loop below with one checked item per process, each item controlling
			// that ProcessItem's logging flag.
			JMenu menuToolsLogProcesses = new JMenu("Log Process");
			_menuToolsLogProcesses = menuToolsLogProcesses;
			menuTools.add(menuToolsLogProcesses);
			JMenu menuToolsLogContents = new JMenu("Log Contents");
			// Each checkbox's initial state mirrors the matching _logcontents index; the action
			// command suffix picks the index in actionPerformed.
			JCheckBoxMenuItem menuToolsLogContentsMemory = new JCheckBoxMenuItem("Memory", _logcontents[0]);
			menuToolsLogContentsMemory.addActionListener(this);
			menuToolsLogContentsMemory.setActionCommand("log.contents.memory");
			menuToolsLogContents.add(menuToolsLogContentsMemory);
			JCheckBoxMenuItem menuToolsLogContentsQueue = new JCheckBoxMenuItem("Queue", _logcontents[1]);
			menuToolsLogContentsQueue.addActionListener(this);
			menuToolsLogContentsQueue.setActionCommand("log.contents.queue");
			menuToolsLogContents.add(menuToolsLogContentsQueue);
			JCheckBoxMenuItem menuToolsLogContentsRunCount = new JCheckBoxMenuItem("Number of Processings", _logcontents[2]);
			menuToolsLogContentsRunCount.addActionListener(this);
			menuToolsLogContentsRunCount.setActionCommand("log.contents.runcount");
			menuToolsLogContents.add(menuToolsLogContentsRunCount);
			JCheckBoxMenuItem menuToolsLogContentsProcessingTime = new JCheckBoxMenuItem("Worker Processing Time", _logcontents[3]);
			menuToolsLogContentsProcessingTime.addActionListener(this);
			menuToolsLogContentsProcessingTime.setActionCommand("log.contents.ptime");
			menuToolsLogContents.add(menuToolsLogContentsProcessingTime);
			JCheckBoxMenuItem menuToolsLogContentsThreadNum  = new JCheckBoxMenuItem("Worker Number of Threads", _logcontents[4]);
			menuToolsLogContentsThreadNum.addActionListener(this);
			menuToolsLogContentsThreadNum.setActionCommand("log.contents.threadnum");
			menuToolsLogContents.add(menuToolsLogContentsThreadNum);
			menuTools.add(menuToolsLogContents);
			menubar.add(menuFile);
			menubar.add(menuTools);
			setJMenuBar(menubar);

			// contents
			setTitle(ProductInfo.get("product.name.generic", "ASTERIA") + " Framework Monitor - [" + com.pelvonia.asteria.monitor.Control.getMonitorHost() + "]");
			JTabbedPane tpane = new JTabbedPane(JTabbedPane.TOP);
			Iterator<ProcessItem> it = _processlist.iterator();
			while(it.hasNext()) {
				ProcessItem pitem = it.next();
				// The action command carries the process name, which actionPerformed looks up
				// again in _processmap.
				JCheckBoxMenuItem menuToolsLogProcess = new JCheckBoxMenuItem(pitem.getName(), true);
				menuToolsLogProcess.addActionListener(this);
				menuToolsLogProcess.setActionCommand("log.process." + pitem.getName());
				_menuToolsLogProcesses.add(menuToolsLogProcess);
				// Building the panels registers every rolling buffer in the ProcessItem.
				// modifyRollingBuffer expects those entries to exist, because it calls methods on
				// the lookups without null checks.
				tpane.addTab(pitem.getName(), new ProcessPanel(pitem.getName(), pitem));
			}
			getContentPane().add(tpane, "Center");

			addWindowListener(new WindowListener());
			setVisible(true);
		}

		public void actionPerformed(ActionEvent event) {
			String command = event.getActionCommand();
			if(command.equals("exit")) {
				System.exit(0);
			} else if(command.equals("interval")) {
				// Shows the current interval in seconds and stores the answer multiplied by 1000.
				// setInterval wakes the monitoring thread, which then starts a new cycle at once.
				String o = (String)JOptionPane.showInputDialog(this, "Input interval value", "Interval Setting", JOptionPane.PLAIN_MESSAGE, null, null, Long.valueOf(_mthread.getInterval() / 1000).toString());
				if(o != null) {
					_mthread.setInterval(Long.parseLong(o) * 1000);
				}
			} else if(command.equals("log")) {
				// By the time the action fires, the checkbox already shows its new state; checking
				// it asks for a file, and unchecking it asks for confirmation.
				JCheckBoxMenuItem item = (JCheckBoxMenuItem)event.getSource();
				if(item.isSelected()) {
					boolean bok = false;
					int result = _logchooser.showSaveDialog(this);
					if(result == JFileChooser.APPROVE_OPTION) {
						try {
							String filename = _logchooser.getSelectedFile().getCanonicalPath();
							_mthread.startLog(filename);
							bok = true;
						} catch(Exception ignored) { }
					}
					// bok stays false when the dialog is cancelled or getCanonicalPath throws, and
					// the checkbox is then unchecked again.
					if(!bok) {
						item.setSelected(false);
					}
				} else {
					// Cancelling the confirmation re-checks the item and leaves the writer open.
					int result = JOptionPane.showConfirmDialog(this, "Does log record end?", "Log record", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					if(result == JOptionPane.OK_OPTION) {
						_mthread.stopLog();
					} else {
						item.setSelected(true);
					}
				}
			} else if(command.startsWith("log.contents.")) {
				// substring(13) strips "log.contents."; for example "log.contents.ptime" gives
				// "ptime" and sets index 3.
				String subcommand = command.substring(13);
				JCheckBoxMenuItem item = (JCheckBoxMenuItem)event.getSource();
				if(subcommand.equals("memory")) {
					_logcontents[0] = item.isSelected();
				} else if(subcommand.equals("queue")) {
					_logcontents[1] = item.isSelected();
				} else if(subcommand.equals("runcount")) {
					_logcontents[2] = item.isSelected();
				} else if(subcommand.equals("ptime")) {
					_logcontents[3] = item.isSelected();
				} else if(subcommand.equals("threadnum")) {
					_logcontents[4] = item.isSelected();
				}
			} else if(command.startsWith("log.process.")) {
				// substring(12) strips "log.process." and leaves the process name used as the map
				// key.
				String subcommand = command.substring(12);
				JCheckBoxMenuItem item = (JCheckBoxMenuItem)event.getSource();
				ProcessItem pitem = _processmap.get(subcommand);
				if(pitem != null) {
					pitem.setLogging(item.isSelected());
				}
			}
		}

		/**
		 * Called from the monitoring thread after each cycle so the graphs redraw with the new
		 * samples.
		 */
		public void invokeRepaint() {
			repaint();
		}
	}

	class WindowListener extends WindowAdapter {
		/**
		 * Closing the window ends the whole JVM, including the monitoring and server threads.
		 */
		public void windowClosing(WindowEvent ev) {
			System.exit(0);
		}
	}

	/**
	 * One tab's contents: a memory status panel on top and, below, one tab per framework process
	 * with its graphs.
	 */
	class ProcessPanel extends JPanel {
		private static final long serialVersionUID = -19175464008644875L;
		
		private String _processname;
		private ProcessStatusPanel _pspanel;

		public ProcessPanel(String processname, ProcessItem pitem) {
			_processname = processname;

			setLayout(new GridLayout(0, 1));

			JSplitPane spane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
			_pspanel = new ProcessStatusPanel(_processname, pitem);
			spane.setTopComponent(_pspanel);
			
			String[]    fprocess = pitem.getFrameworkProcess();
			JTabbedPane tpane    = new JTabbedPane();
			for(int i = 0; i < fprocess.length; ++i) {
				tpane.addTab(fprocess[i], new GraphPanel(fprocess[i], pitem));
			}
			spane.setBottomComponent(tpane);
			
			// Places the divider 57 pixels from the top, giving the memory graph a thin strip.
			spane.setDividerLocation(57);
			add(spane);
		}

		public ProcessStatusPanel getProcessStatusPanel() {
			return _pspanel;
		}
	}

	/**
	 * Holds a single memory graph whose two buffers are registered under the top-level ids
	 * "ptotal" and "pfree" that modifyRollingBuffer fills.
	 */
	class ProcessStatusPanel extends JPanel {
		private static final long serialVersionUID = -4060889714184808343L;
		
        private ProcessItem _pitem;
		private JLineGraph[] _gcompo = new JLineGraph[1];

		public ProcessStatusPanel(String processname, ProcessItem pitem) {
			_pitem = pitem;
			
			setLayout(new GridLayout(0, 1, 0, 5));
			_gcompo[0] = new JLineGraph(_memorysize_string);
			_gcompo[0].setBase(1024);
			_gcompo[0].add("total", "Total", _pitem.setRollingBuffer("ptotal", _gcompo[0]), JLineGraph.LINECOLOR);
			_gcompo[0].add("free",  "Free",  _pitem.setRollingBuffer("pfree", _gcompo[0]),  JLineGraph.LINECOLOR2);
			add(_gcompo[0]);
		}
	}
	
	/**
	 * Four graphs for one framework process. Their buffers are registered under the framework name
	 * plus the nine ids that modifyRollingBuffer reads.
	 */
	class GraphPanel extends JPanel {
		private static final long serialVersionUID = 5545343552577776160L;

		private String _processname;
        private ProcessItem _pitem;
		private JLineGraph[] _gcompo = new JLineGraph[GRAPHNUM];

		public GraphPanel(String processname, ProcessItem pitem) {
			_processname = processname;
			_pitem = pitem;

			setLayout(new GridLayout(0, 1, 0, 5));
			_gcompo[0] = new JLineGraph(_queuesize_string);
			_gcompo[0].add("qsize", "Queue Size", _pitem.setRollingBuffer(_processname, "qsize", _gcompo[0]), JLineGraph.LINECOLOR, 10, 0);
			add(_gcompo[0]);
			_gcompo[1] = new JLineGraph(_processingnum_string);
			_gcompo[1].add("accepter", "Accepter",  _pitem.setRollingBuffer(_processname, "wacc",  _gcompo[1]), JLineGraph.LINECOLOR);
			_gcompo[1].add("workerin", "WorkerIn",  _pitem.setRollingBuffer(_processname, "wwin",  _gcompo[1]), JLineGraph.LINECOLOR2);
			_gcompo[1].add("workerout","WorkerOut", _pitem.setRollingBuffer(_processname, "wwout", _gcompo[1]), JLineGraph.LINECOLOR3);
			add(_gcompo[1]);
			_gcompo[2] = new JLineGraph(_worker_processingtime_string);
			_gcompo[2].add("max", "Max", _pitem.setRollingBuffer(_processname, "pmax", _gcompo[2]), JLineGraph.LINECOLOR);
			_gcompo[2].add("min", "Min", _pitem.setRollingBuffer(_processname, "pmin", _gcompo[2]), JLineGraph.LINECOLOR2);
			add(_gcompo[2]);
			_gcompo[3] = new JLineGraph(_worker_threadnum_string);
			_gcompo[3].add("pool", "Pool", _pitem.setRollingBuffer(_processname, "tpool", _gcompo[3]), JLineGraph.LINECOLOR , 10, 0);
			_gcompo[3].add("run" , "Run" , _pitem.setRollingBuffer(_processname, "trun" , _gcompo[3]), JLineGraph.LINECOLOR2, 10, 0);
			_gcompo[3].add("dead", "Dead", _pitem.setRollingBuffer(_processname, "tdead", _gcompo[3]), Color.red, 10, 0);
			add(_gcompo[3]);
		}

		public int getGraphNum() {
			return _gcompo.length;
		}

		public JLineGraph getGraph(int index) {
			return _gcompo[index];
		}
	}

	/**
	 * State for one monitored process: its framework process names, its MonitorServer connection,
	 * its graph buffers and its logging flag.
	 */
	class ProcessItem {
		private String _processname;
		/**
		 * Top-level ids map directly to a RollingBufferInfo, while a framework process name maps
		 * to a nested map of ids; each getter casts according to which form it expects.
		 */
		private Map<String, Object> _rollingmap = new HashMap<>(1); // RollingBufferInfo or Map<String => RollingBufferInfo>
		private String[] _fprocess = null;
		private MonitorServer _mserver = null;
		/**
		 * On by default; the Log Process menu item for this process changes it.
		 */
		private boolean _blogging = true;

		public ProcessItem(String processname, Set<String> set) {
			_processname = processname;
			// In direct mode the framework list comes from the single Control and does not depend
			// on processname.
			if(_bdirect) {
				_fprocess = _control.list();
			} else {
				_fprocess = com.pelvonia.asteria.monitor.Control.list(processname);
			}
			if(_fprocess != null && _fprocess.length > 0) {
				// Two passes keep the original order: count the matches, then copy them. For
				// example, [a, b, c] with the set {c, a, x} gives [a, c]; names in the set but not
				// in the list are ignored.
				if(set != null) {
					String[] fprocess = _fprocess;
					int count = 0;
					for(int i = 0; i < fprocess.length; ++i) {
						if(set.contains(fprocess[i])) {
							++ count;
						}
					}
					_fprocess = new String[count];
					count = 0;
					for(int i = 0; i < fprocess.length; ++i) {
						if(set.contains(fprocess[i])) {
							_fprocess[count++] = fprocess[i];
						}
					}
				}
			}
			
			// Opens an ephemeral port, starts the accept thread, then asks the monitor to connect
			// back to the loopback address on that port. A failure is only printed.
			try {
				_mserver = new MonitorServer(processname);
				_mserver.start();
				if(_bdirect) {
					_control.monitor(InetAddress.getByName(null).getHostAddress(), _mserver.getPort());
				} else {
					com.pelvonia.asteria.monitor.Control.monitor(_processname, InetAddress.getByName(null).getHostAddress(), _mserver.getPort());
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		public String getName() {
			return _processname;
		}

		public void setLogging(boolean blogging) {
			_blogging = blogging;
		}

		public RollingBuffer setRollingBuffer(String id, JLineGraph graph) {
			// Each call creates a new buffer and replaces any earlier entry under the same id.
			synchronized(_rollingmap) {
				RollingBuffer rbuff = new RollingBuffer(1);
				_rollingmap.put(id, new RollingBufferInfo(rbuff, graph));
				return rbuff;
			}
		}

		public RollingBuffer setRollingBuffer(String fid, String id, JLineGraph graph) {
			// Creates the nested map the first time a framework name is used, so both
			// framework-level getters find it afterwards.
			synchronized(_rollingmap) {
				@SuppressWarnings("unchecked")
				Map<String, RollingBufferInfo> map = (Map<String, RollingBufferInfo>)_rollingmap.get(fid);
				if(map == null) {
					map = new HashMap<>(1);
					_rollingmap.put(fid, map);
				}
				RollingBuffer rbuff = new RollingBuffer(1);
				map.put(id, new RollingBufferInfo(rbuff, graph));
				return rbuff;
			}
		}

		/**
		 * Expects a top-level id; passing a framework name, whose value is a map, makes the cast
		 * throw ClassCastException.
		 */
		public RollingBufferInfo getRollingBufferInfo(String id) {
			synchronized(_rollingmap) {
				return (RollingBufferInfo)_rollingmap.get(id);
			}
		}

		@SuppressWarnings("unchecked")
		public RollingBufferInfo getRollingBufferInfo(String fid, String id) {
			synchronized(_rollingmap) {
				Map<String, RollingBufferInfo> map = (Map<String, RollingBufferInfo>)_rollingmap.get(fid);
				if(map == null) {
					return null;
				}
				return map.get(id);
			}
		}

		public RollingBuffer getRollingBuffer(String id) {
			RollingBufferInfo rinfo = getRollingBufferInfo(id);
			return (rinfo == null ? null : rinfo.getRollingBuffer());
		}

		public RollingBuffer getRollingBuffer(String fid, String id) {
			RollingBufferInfo rinfo = getRollingBufferInfo(fid, id);
			return (rinfo == null ? null : rinfo.getRollingBuffer());
		}

		public MonitorItem getMonitorItem() {
			return _mserver.get();
		}

		/**
		 * Adds one sample to every registered buffer per cycle, under the same lock as
		 * registration and lookup; the nested synchronized calls re-enter the lock.
		 */
		public void modifyRollingBuffer(MonitorItem mitem) {
			synchronized(_rollingmap) {
				for(int i = 0; i < _fprocess.length; ++i) {
					MonitorProcessInfo pinfo = mitem.getProcessInfo(_fprocess[i]);
					RollingBufferInfo rbinfo;
					if(pinfo != null) {
						// For the queue and thread graphs, the graph's maximum is updated from the
						// snapshot before the new value is added.
						rbinfo = getRollingBufferInfo(_fprocess[i], "qsize");
						rbinfo.getGraph().setMaxAll(pinfo.getQueueMeterMax());
						rbinfo.getRollingBuffer().add(pinfo.getQueueValue());
						rbinfo = getRollingBufferInfo(_fprocess[i], "wacc");
						rbinfo.getRollingBuffer().add(pinfo.getRuncountAccepter());
						rbinfo = getRollingBufferInfo(_fprocess[i], "wwin");
						rbinfo.getRollingBuffer().add(pinfo.getRuncountWorkerIn());
						rbinfo = getRollingBufferInfo(_fprocess[i], "wwout");
						rbinfo.getRollingBuffer().add(pinfo.getRuncountWorkerOut());
						rbinfo = getRollingBufferInfo(_fprocess[i], "tpool");
						rbinfo.getGraph().setMaxAll(pinfo.getWorkerThreadMeterMax());
						rbinfo.getRollingBuffer().add(pinfo.getWorkerThreadPool());
						rbinfo = getRollingBufferInfo(_fprocess[i], "trun");
						rbinfo.getRollingBuffer().add(pinfo.getWorkerThreadRun());
						rbinfo = getRollingBufferInfo(_fprocess[i], "tdead");
						rbinfo.getRollingBuffer().add(pinfo.getWorkerThreadDead());
						rbinfo = getRollingBufferInfo(_fprocess[i], "pmax");
						rbinfo.getRollingBuffer().add(pinfo.getProcessingTimeMax());
						rbinfo = getRollingBufferInfo(_fprocess[i], "pmin");
						rbinfo.getRollingBuffer().add(pinfo.getProcessingTimeMin());
					} else {
						// A framework process missing from the snapshot is reported with the time
						// and its name, and the other framework processes are still updated.
						System.out.println(new Date());
						System.out.println(_fprocess[i]);
						System.out.println("Warning: pinfo null");
					}
				}
				// Memory samples are added after the loop, whatever the framework processes
				// returned.
				RollingBufferInfo rbinfo = getRollingBufferInfo("ptotal");
				rbinfo.getRollingBuffer().add(mitem.getTotalMemory());
				rbinfo = getRollingBufferInfo("pfree");
				rbinfo.getRollingBuffer().add(mitem.getFreeMemory());
			}
		}

		/**
		 * Writes one process line with total and free memory, then one line per framework process
		 * found in the snapshot, in the column order of writeHeader.
		 */
		public void writeContents(PrintStream out, MonitorItem mitem) {
			out.print('[');
			out.print(getWriteName(_processname, true));
			out.print("] ");
			out.print(getWriteNumber(mitem.getTotalMemory()));
			out.print(' ');
			out.println(getWriteNumber(mitem.getFreeMemory()));
			for(int i = 0; i < _fprocess.length; ++i) {
				MonitorProcessInfo pinfo = mitem.getProcessInfo(_fprocess[i]);
				if(pinfo == null) {
					continue;
				}
				out.print('<');
				out.print(getWriteName(_fprocess[i], false));
				out.print(">           ");
				out.print(getWriteNumber(pinfo.getQueueValue()));
				out.print(' ');
				out.print(getWriteNumber(pinfo.getRuncountAccepter()));
				out.print(' ');
				out.print(getWriteNumber(pinfo.getRuncountWorkerIn()));
				out.print(' ');
				out.print(getWriteNumber(pinfo.getRuncountWorkerOut()));
				out.print(' ');
				out.print(getWriteNumber(pinfo.getProcessingTimeMax()));
				out.print(' ');
				out.print(getWriteNumber(pinfo.getProcessingTimeMin()));
				out.print(' ');
				out.print(getWriteNumber(pinfo.getWorkerThreadPool()));
				out.print(' ');
				out.print(getWriteNumber(pinfo.getWorkerThreadRun()));
				out.print(' ');
				out.println(getWriteNumber(pinfo.getWorkerThreadDead()));
			}
		}

		/**
		 * Fits a name to exactly 20 characters. A 25-character name keeps its first 18 characters
		 * plus "..". Shorter names are padded after when bafter is true (left-aligned), otherwise
		 * before, so "abc" becomes 17 spaces followed by "abc".
		 */
		private String getWriteName(String s, boolean bafter) {
			int length = s.length();
			if(length == 20) {
				return s;
			} else if(length > 20) {
				return s.substring(0, 18) + "..";
			} else {
				StringBuilder buff = new StringBuilder(20);
				if(bafter) {
					buff.append(s);
					for(int i = 0; i < 20 - length; ++i) {
						buff.append(' ');
					}
				} else {
					for(int i = 0; i < 20 - length; ++i) {
						buff.append(' ');
					}
					buff.append(s);
				}
				return buff.toString();
			}
		}

		/**
		 * Divides by 1000 while the value is at least 1000, moving the suffix through K, M, G and
		 * T and truncating. 12345 becomes 12 with K, giving " 12K", and 1999 gives "  1K". From T
		 * upward the suffix stays T.
		 */
		private String getWriteNumber(long n) {
			char km = 0;
			for(; n >= 1000; n /= 1000) {
				if(km == 0) {
					km = 'K';
				} else if(km == 'K') {
					km = 'M';
				} else if(km == 'M') {
					km = 'G';
				} else if(km == 'G') {
					km = 'T';
				}
			}
			// keta counts the printed characters, digits plus one for a suffix, so the left
			// padding makes a 4-character field for non-negative values up to 999 with or without
			// suffix.
			int keta = 1;
			if(n >= 100) {
				keta = 3;
			} else if(n >= 10) {
				keta = 2;
			}
			if(km != 0) {
				++ keta;
			}
			StringBuilder buff = new StringBuilder(4);
			for(int i = 0; i < 4 - keta; ++i) {
				buff.append(' ');
			}
			buff.append(n);
			if(km != 0) {
				buff.append(km);
			}
			return buff.toString();
		}

		/**
		 * Writes one line per value, "[time] [process.key] value" or "[time]
		 * [process.framework.key] value", such as "[...] [p1.f1.queue] 3"; nothing is written
		 * while this process's logging is unchecked.
		 */
		public void logging(PrintWriter writer, MonitorItem mitem, long date) {
			if(!_blogging) {
				return;
			}
			synchronized(_rollingmap) {
				_date.setTime(date);
				// The common prefix "[time] [process." is built once and reused for every line in
				// this call.
				String first = new StringBuilder(80).append('[').append(_formatter.format(_date)).append("] [").append(_processname).append('.').toString();
				if(_logcontents[0]) {
					writer.print(first);
					writer.print("memory.total] ");
					writer.println(mitem.getTotalMemory());
					writer.print(first);
					writer.print("memory.free] ");
					writer.println(mitem.getFreeMemory());
				}
				for(int i = 0; i < _fprocess.length; ++i) {
					MonitorProcessInfo pinfo = mitem.getProcessInfo(_fprocess[i]);
					if(pinfo == null) {
						continue;
					}
					// Extends the prefix with the framework name, so per-framework keys read as
					// process.framework.key.
					String first2 = new StringBuilder(80).append(first).append(_fprocess[i]).append('.').toString();
					if(_logcontents[1]) {
						writer.print(first2);
						writer.print("queue] ");
						writer.println(pinfo.getQueueValue());
					}
					if(_logcontents[2]) {
						writer.print(first2);
						writer.print("runcount.accepter] ");
						writer.println(pinfo.getRuncountAccepter());
						writer.print(first2);
						writer.print("runcount.worker.in] ");
						writer.println(pinfo.getRuncountWorkerIn());
						writer.print(first2);
						writer.print("runcount.worker.out] ");
						writer.println(pinfo.getRuncountWorkerOut());
					}
					if(_logcontents[3]) {
						writer.print(first2);
						writer.print("ptime.max] ");
						writer.println(pinfo.getProcessingTimeMax());
						writer.print(first2);
						writer.print("ptime.min] ");
						writer.println(pinfo.getProcessingTimeMin());
					}
					if(_logcontents[4]) {
						writer.print(first2);
						writer.print("worker.pool] ");
						writer.println(pinfo.getWorkerThreadPool());
						writer.print(first2);
						writer.print("worker.run] ");
						writer.println(pinfo.getWorkerThreadRun());
						writer.print(first2);
						writer.print("worker.dead] ");
						writer.println(pinfo.getWorkerThreadDead());
					}
				}
			}
		}

		/**
		 * May be null when listing failed; run only keeps items whose array is non-empty.
		 */
		public String[] getFrameworkProcess() {
			return _fprocess;
		}

		/**
		 * Pairs a buffer with the graph it feeds, so modifyRollingBuffer can set that graph's
		 * maximum next to the sample.
		 */
		class RollingBufferInfo {
			private RollingBuffer _rbuff;
			private JLineGraph _graph;

			RollingBufferInfo(RollingBuffer rbuff, JLineGraph graph) {
				_rbuff = rbuff;
				_graph = graph;
			}

			RollingBuffer getRollingBuffer() {
				return _rbuff;
			}

			JLineGraph getGraph() {
				return _graph;
			}
		}
	}

	/**
	 * Listens for one connect-back connection at a time. run accepts it and then waits, while get
	 * performs each request and reply from the caller's thread under the same lock.
	 */
	class MonitorServer extends Thread {
		private String       _processname;
		private ServerSocket _serversocket = null;
		private Socket       _acceptsocket = null;
		private OutputCommand _ocom         = null;

		public MonitorServer(String processname) throws Exception {
			_processname = processname;
			
			// Port 0 lets the system pick a free port, which getPort reports in the connect-back
			// request.
			_serversocket = new ServerSocket(0);
		}

		public int getPort() {
			return _serversocket.getLocalPort();
		}

		/**
		 * Returns the next snapshot, or null when there is no connection yet, the reply has no
		 * body, or the exchange fails.
		 */
		public synchronized MonitorItem get() {
			if(_ocom == null) {
				// After a failed exchange, run is waiting with _ocom now null; this notify lets it
				// leave its wait loop and accept the connection requested just below, once get
				// releases the lock.
				notify();
				try {
					if(_bdirect) {
						_control.monitor(InetAddress.getByName(null).getHostAddress(), getPort());
					} else {
						com.pelvonia.asteria.monitor.Control.monitor(_processname, InetAddress.getByName(null).getHostAddress(), getPort());
					}
				} catch(Exception ignored) {
					/* ignored */
				}
			} else {
				try {
					// One request is written per call, and the reply is read on the same socket
					// before the next request.
					_ocom.write();
					InputCommand icom = new InputCommand(_acceptsocket);
					icom.read();
					byte[] body = icom.getBody();
					// An empty reply returns null but keeps the connection for the next cycle.
					if(body == null) {
						return null;
					}
					ByteArrayInputStream bis = new ByteArrayInputStream(body);
					// Class resolution is limited to names accepted by isMonitorClass, and proxy
					// classes are always refused; the InvalidClassException reaches the catch
					// below, which drops the connection.
					ObjectInputStream ois = new ObjectInputStream(bis) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							if(!isMonitorClass(desc.getName())) {
								throw new InvalidClassException(desc.getName(), "Unexpected class in monitor data");
							}
							return super.resolveClass(desc);
						}

						@Override
						protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
							throw new InvalidClassException("Unexpected proxy class in monitor data");
						}
					};
					// A permitted object that is not a MonitorItem makes the cast throw, which is
					// handled like any other failure.
					Object o = ois.readObject();
					return (MonitorItem)o;
				} catch(Exception ignored) {
					if(_acceptsocket != null) {
						try {
							_acceptsocket.close();
						} catch(Exception ignored2) {
							/* ignored */
						}
						_acceptsocket = null;
					}
					// Clearing _ocom makes the next get re-send the connect-back request and wake
					// run to accept again.
					_ocom = null;
				}
			}
			return null;
		}

		/**
		 * Checks a serialized class name. Array descriptors are unwrapped first: "[I" or "[[B"
		 * (brackets plus one primitive code) pass, and "[[Ljava.util.Date;" is reduced to
		 * "java.util.Date". Anything under com.pelvonia.asteria.framework. passes at any depth.
		 * java.lang and java.util pass only for classes directly in those packages, so
		 * "java.util.concurrent.X" is rejected.
		 */
		private boolean isMonitorClass(String name) {
			int start = 0;
			while(start < name.length() && name.charAt(start) == '[') {
				++start;
			}
			if(start > 0) {
				if(name.length() == start + 1) {
					return true;
				}
				if(name.charAt(start) != 'L' || !name.endsWith(";")) {
					return false;
				}
				name = name.substring(start + 1, name.length() - 1);
			}
			int dot = name.lastIndexOf('.');
			// A class with no package gives an empty pkg, which matches neither java.lang nor
			// java.util.
			String pkg = dot < 0 ? "" : name.substring(0, dot);
			return name.startsWith("com.pelvonia.asteria.framework.") || pkg.equals("java.lang") || pkg.equals("java.util");
		}

		/**
		 * Accepts a connection, publishes it under the lock, and waits until get clears _ocom
		 * after a failure before accepting again. Any exception from accept ends the loop, and
		 * both sockets are closed.
		 */
		public void run() {
			try {
				for(;;) {
					Socket socket = _serversocket.accept();
					synchronized(this) {
						_acceptsocket = socket;
						_ocom = new OutputCommand(socket);
					}
					// The loop re-checks _ocom, so a wake-up while the connection is still live
					// just waits again.
					synchronized(this) {
						while(_ocom != null) {
							try {
								wait();
							} catch(InterruptedException ignored) {
								/* ignored */
							}
						}
					}
				}
			} catch(Exception ignored) {
				/* ignored */
			} finally {
				if(_acceptsocket != null) {
					try {
						_acceptsocket.close();
					} catch(Exception ignored) {
						/* ignored */
					}
				}
				if(_serversocket != null) {
					try {
						_serversocket.close();
					} catch(Exception ignored) {
						/* ignored */
					}
				}
			}
		}
	}
	
	/**
	 * Polls every process once per interval while holding its own monitor except during wait.
	 * setInterval, startLog, stopLog and setCount from other threads therefore run only between
	 * cycles.
	 */
	class MonitoringThread extends Thread {
		private long _interval;
		private long _count = 0;

		private PrintWriter _writer = null;

		/**
		 * Calls getMonitorItem once per item; with no connection yet, each call only repeats the
		 * connect-back request.
		 */
		public MonitoringThread(long interval) {
			_interval = interval;
			Iterator<Map.Entry<String, ProcessItem>> it = _processmap.entrySet().iterator();
			while(it.hasNext()) {
				ProcessItem pitem = it.next().getValue();
				pitem.getMonitorItem();
			}
		}

		public synchronized void setInterval(long interval) {
			_interval = interval;
			notifyAll();
		}

		public synchronized long getInterval() {
			return _interval;
		}

		public synchronized void setCount(long count) {
			_count = count;
		}

		/**
		 * Closes any current writer, then appends to the file through a 2048-character buffer; if
		 * opening fails, _writer stays null and no log is written.
		 */
		public synchronized void startLog(String filename) {
			try {
				stopLog();
				_writer = new PrintWriter(new BufferedWriter(new FileWriter(filename, true), 2048));
			} catch(Exception ignored) {
				/* ignored */
			}
		}

		/**
		 * Closing flushes buffered lines; the null check makes a second call do nothing.
		 */
		public synchronized void stopLog() {
			try {
				if(_writer != null) {
					_writer.close();
					_writer = null;
				}
			} catch(Exception ignored) {
				/* ignored */
			}
		}

		public void run() {
			for(;;) {
				synchronized(this) {
					// One timestamp per cycle is shared by the console header and every log line,
					// and it is the base for the sleep time.
					long lastget = System.currentTimeMillis();
					if(_bconsole) {
						Main.writeHeader(System.out, lastget);
					}
					Iterator<ProcessItem> it = _processlist.iterator();
					while(it.hasNext()) {
						ProcessItem pitem  = it.next();
						MonitorItem mitem = pitem.getMonitorItem();
						// A null snapshot skips this process for the cycle, which is the case
						// while MonitorServer is still waiting for a connection.
						if(mitem != null) {
							if(_bconsole) {
								pitem.writeContents(System.out, mitem);
							} else {
								// Graphs are fed only in GUI mode; console mode prints the table
								// instead, and logging happens in both modes.
								pitem.modifyRollingBuffer(mitem);
							}
							if(_writer != null) {
								pitem.logging(_writer, mitem, lastget);
							}
						}
					}
					if(_frame != null) {
						_frame.invokeRepaint();
					}
					if(_bconsole) {
						System.out.println();
						System.out.flush();
					}
					if(_writer != null) {
						_writer.flush();
					}
					// Counts down only when a limit was set. With -count:3, three tables are
					// printed, then the log is closed and the program exits with status 0.
					if(_bconsole && _count > 0) {
						--_count;
						if(_count == 0) {
							stopLog();
							System.exit(0);
						}
					}
					// Sleeps for the rest of the interval. With 2000 ms and a 300 ms cycle it
					// waits 1700 ms; a cycle longer than the interval starts the next one at once.
					// wait releases the lock, and setInterval's notifyAll ends it early.
					long nextget = _interval - (System.currentTimeMillis() - lastget);
					if(nextget > 0) {
						try {
							wait(nextget);
						} catch(InterruptedException ignored) {
							/* ignored */
						}
					}
				}
			}
		}
	}
}
