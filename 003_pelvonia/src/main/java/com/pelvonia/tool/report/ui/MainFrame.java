/*
 * Builds and runs the main window of a database report tool: a docked server tree, and a workspace
 * where each opened connection is a document tab listing its tables. A search row sits above the
 * documents and an output-path and execute row sits below them. Executing takes the active
 * document's checked tables, hands the request to a worker thread through shared fields, and
 * writes the bytes the node returns to the chosen file. The request is also stored as a history
 * entry in the config, and the rebuilt History menu can replay it. Servers and login data load
 * from the user profile at startup and are saved with the docking layout on exit.
 */
package com.pelvonia.tool.report.ui;

import com.pelvonia.asteria.definition.Struct;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.gui.dialog.MessageDialog;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.login.LoginDialog;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.profile.UserProfileParser;
import com.pelvonia.asteria.gui.profile.UserProfileSerializer;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.tool.report.conf.DBReportConfig;
import com.pelvonia.tool.report.resource.UiResources;
import com.pelvonia.tool.report.ui.control.PanelDependingOnDoc;
import com.pelvonia.tool.report.ui.menu.CloseAction;
import com.pelvonia.tool.report.ui.menu.ServerMenu;
import com.pelvonia.tool.report.ui.menu.SettingAction;
import com.pelvonia.tool.report.ui.panel.ConnectionPane;
import com.pelvonia.tool.report.ui.tree.RDBConnectionManagedNode;
import com.pelvonia.tool.report.ui.tree.ServerNode;
import com.pelvonia.tool.report.ui.tree.ServerTreeModel;
import com.pelvonia.tool.report.ui.tree.ServerTreePane;
import com.pelvonia.tool.report.ui.util.ReportUtil;
import com.pelvonia.tool.report.ui.util.SpringUtilities;
import com.jidesoft.action.CommandMenuBar;
import com.jidesoft.action.DefaultDockableBarDockableHolder;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.document.DocumentComponent;
import com.jidesoft.document.DocumentPane;
import com.jidesoft.document.TdiGroup;
import com.jidesoft.plaf.basic.BasicJideTabbedPaneUI;
import com.jidesoft.status.LabelStatusBarItem;
import com.jidesoft.status.StatusBar;
import com.jidesoft.swing.JideMenu;
import com.jidesoft.swing.JideTabbedPane;
import com.jidesoft.swing.LayoutPersistence;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

/**
 * Docking holder that is also the MainFrameInterface handed to the server tree, the menus and the
 * nodes, so they call back into it to open, close and activate connection documents and to set
 * status text.
 */
public class MainFrame extends DefaultDockableBarDockableHolder implements MainFrameInterface {
    /**
     * Tool settings, loaded once in the constructor; holds SAVE_FILE_PATH and the history arrays,
     * and is written back through DBReportConfig.saveConfig after each change.
     */
    private Struct _config;
	private DocumentPane _docPane;
	private JTextField _pathTextField;
	private JTextField _searchTextField;
	/**
	 * Holds the document pane above the output row; _sp in turn holds the search row above this
	 * split.
	 */
	private JSplitPane _splitPane;
	private JSplitPane _sp;
	private DockableFrame _serverTreeFrame;
	private LabelStatusBarItem _label;

	private ServerTreePane _serverTreePane;
	/**
	 * Stays null until setupProfile runs, and both createMenuBar and checkServerTree dereference
	 * it, so loadUserProfile must run before addMenuBar.
	 */
	private ServerMenu _serverMenu = null;
	
	/**
	 * Starts the report window (look and feel as the designer sets it up); its servers are kept
	 * in the user profile's DBReport.xconf, its settings and history in DBReportConfig.xconf.
	 */
	public static void main(String[] args) {
		Application.setupUI(null);
		new MainFrame(UiResources.get("APPLICATION_NAME"));
	}

	public MainFrame(String title) {
		super(title);
		_config = DBReportConfig.getConfig();
		// init builds and shows the whole window, so construction alone starts the application.
		init();
	}

	public void init() {
		// The window does not close itself; closing goes through exit(), which saves the profile
		// and layout before terminating.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setIconImage(Toolkit.getDefaultToolkit().createImage(IconConstants.getImageURL("dbspecification32.png")));
		addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
            	exit();
            }
        });
		
		setResizable(true);
		MessageDialog.setOwnerComponent(this);
		
		DockingManager dm = getDockingManager();

		// document part
		_docPane = new DocumentPane();

		// Replaces the tab close action, so a close button closes whichever document is currently
		// selected in the button's group and then reports the closing in the status bar.
		_docPane.setTabbedPaneCustomizer(new DocumentPane.TabbedPaneCustomizer() {
			public void customize(JideTabbedPane tabbedPane) {
				tabbedPane.setUseDefaultShowCloseButtonOnTab(false);
				tabbedPane.setShowCloseButtonOnTab(true);
				tabbedPane.setShowTabButtons(false);
				tabbedPane.setShowCloseButton(true);
				tabbedPane.setCloseAction(new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						BasicJideTabbedPaneUI.TabCloseButton button = (BasicJideTabbedPaneUI.TabCloseButton) e.getSource();
						// Relies on the JIDE nesting of close button, three parents up, to
						// TdiGroup, and of that group's parent to DocumentPane; a different
						// nesting throws ClassCastException here.
						TdiGroup group = (TdiGroup)button.getParent().getParent().getParent();
						DocumentPane dp = (DocumentPane)group.getParent();
						
						dp.closeDocument(dp.getNameOf(group.getSelectedDocument()));
						
						setStatusText(UiResources.get("STATUS_TABLES_CLOSED"));						
					}
				});
			}
		});
		// With groups disallowed all documents share one group, which is what the index restore in
		// addConnectionPane moves within.
		_docPane.setGroupsAllowed(false);

		// Two-row, one-column grid: the path field with its chooser button on top and the execute
		// button below; it also listens to the document pane further down.
		PanelDependingOnDoc outputInfoPanel = new PanelDependingOnDoc(new SpringLayout());
		int rows = 2; //Rows
		int cols = 1; //Columns

		JPanel filePathPanel = new JPanel(new SpringLayout()); 
		JPanel saveButtonPanel = new JPanel(new SpringLayout());
		
		outputInfoPanel.add(filePathPanel); //Make file path and change button panel
		outputInfoPanel.add(saveButtonPanel); //Make save button panel

		// Arguments after the size are initial x and y, then horizontal and vertical padding, all
		// in pixels.
		SpringUtilities.makeCompactGrid(outputInfoPanel, rows, cols, 2, 2, 6, 6);

		// A saved path wins; otherwise the default is the home directory plus report.xlsx, for
		// example /home/ann/report.xlsx on Unix.
		String configPath = _config.getValue("SAVE_FILE_PATH");
		if(configPath != null) {
			_pathTextField = new JTextField(configPath); 
		} else {
	        String defaultSaveFilePath = new StringBuilder(System.getProperty("user.home")).append(File.separator).append("report.xlsx").toString();
	        _pathTextField = new JTextField(defaultSaveFilePath); 
		}
		JButton pathChangeButton = new JButton(UiResources.get("BUTTON_SAVE_FILE_PATH"));
		pathChangeButton.setActionCommand("path");
		// A path picked in the chooser is saved to the config at once so it survives a restart; a
		// cancelled dialog changes nothing, and text typed straight into the field is used for
		// execution without being saved here.
		pathChangeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    if (e.getActionCommand().equals("path")) {                
			    	JFileChooser chooser = new JFileChooser();
                    int returnVal = chooser.showSaveDialog(_splitPane);
			        
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                    	String newPath = chooser.getSelectedFile().getAbsolutePath();
                    	_pathTextField.setText(newPath);
        				_config.setValue("SAVE_FILE_PATH", newPath);
        				DBReportConfig.saveConfig(_config);
                    }
			    }
			}
		});
		filePathPanel.add(_pathTextField);
		filePathPanel.add(pathChangeButton);
		SpringUtilities.makeCompactGrid(filePathPanel, 1, filePathPanel.getComponentCount(), 6, 6, 6, 0);

		JButton executeButton = new JButton(UiResources.get("EXECUTE"));
		executeButton.setActionCommand("execute");
		// Execution needs an active connection document and at least one checked table; otherwise
		// an error is shown and nothing is written.
		executeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    if (e.getActionCommand().equals("execute")) {
			    	ConnectionPane connectionPane = getSelectedConnectionPane();
			    	
			    	if (connectionPane == null) {
		    			MessageDialog.showError(UiResources.get("MSG_DO_CONNECT"));
		    			return;
			    	}

			    	String[] tableNames = connectionPane.getSelectedTableNames();

			    	if (tableNames.length == 0) {
		    			MessageDialog.showError(UiResources.get("MSG_SELECT_TABLE"));
		    			return;
			    	}

		        	RDBConnectionManagedNode node = connectionPane.getNode();

	            	try {
	    	    		// writeReport returns as soon as its worker thread starts, so the history
	    	    		// entry is saved before the file exists, and write errors surface from
	    	    		// that thread rather than from this catch.
	    	    		writeReport(node, connectionPane.getConnectionName(), tableNames, false, _pathTextField.getText());
	    	    		
	    	    		saveHistory(connectionPane, tableNames);
	            	} catch (Exception e1) {
	                    e1.printStackTrace();
	                    MessageDialog.showError(e1);
	                    setStatusText("");
	                }
	            }
			}
		});
		
		saveButtonPanel.add(executeButton); //Make save button panel
		SpringUtilities.makeCompactGrid(saveButtonPanel, 1, saveButtonPanel.getComponentCount(), 6, 0, 6, 0);
		
		outputInfoPanel.setOpaque(true);
		
		// Weight 1.0 gives all extra height to the documents, so the output row keeps its
		// preferred height.
		_splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		_splitPane.setResizeWeight(1.0);
		_splitPane.setDividerSize(0);
		
		_splitPane.setTopComponent(_docPane);
		_splitPane.setBottomComponent(outputInfoPanel);

		PanelDependingOnDoc searchPane = new PanelDependingOnDoc(new SpringLayout());
		_searchTextField = new JTextField("");
		JButton searchButton = new JButton(UiResources.get("SEARCH"));
		searchButton.setActionCommand("search");
		searchButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    if (e.getActionCommand().equals("search")) {
			    	executeSearch();	            	
	            }
			}
		});
		// Enter in the search field runs the same search as the button.
		_searchTextField.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int key = e.getKeyCode();
				if(key == KeyEvent.VK_ENTER) {
					executeSearch();
				}
			}
		});
		searchPane.add(_searchTextField);
		searchPane.add(searchButton);
		SpringUtilities.makeCompactGrid(searchPane, 1, searchPane.getComponentCount(), 6, 6, 6, 6);
		_docPane.addContainerListener(searchPane); //Enable search Panel and search button disabled if this document is non available  
		_docPane.addContainerListener(outputInfoPanel); //Enable outputInfoPanel and execute button disabled if this document is non available  
		
		// Weight 0.0 gives extra height to the lower part, so the search row keeps its preferred
		// height at the top.
		_sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		_sp.setResizeWeight(0.0);
		_sp.setDividerSize(0);
		_sp.setTopComponent(searchPane);
		_sp.setBottomComponent(_splitPane);
		// The divider is reset whenever a document is added or removed, so the search row is
		// re-fitted after the panels above react to the change.
		_docPane.addContainerListener(new ContainerListener() {
			public void componentAdded(ContainerEvent e) {
				_sp.resetToPreferredSizes();
			}

			public void componentRemoved(ContainerEvent e) {
				_sp.resetToPreferredSizes();
			}
			
		});

		dm.getWorkspace().add(_sp);

		// let UserProfile object has a chance to setup its data, such as server tree, etc.
		loadUserProfile();

		// dockable frame part
		_serverTreeFrame = new DockableFrame("ServerTree");
		_serverTreeFrame.setShowTitleBar(false);
		_serverTreeFrame.setInitMode(1);
		_serverTreeFrame.setInitMode(4);
		_serverTreeFrame.setInitSide(8);
		_serverTreeFrame.setMaximizable(false);
		// _serverTreePane is created by loadUserProfile, which therefore has to run before this
		// point.
		_serverTreeFrame.setContentPane(_serverTreePane);
		_serverTreeFrame.setPreferredSize(new Dimension(300, 200));
		_serverTreeFrame.setVisible(true);

		dm.addFrame(_serverTreeFrame);

		StatusBar statusBar = createStatusBar();
		getContentPane().add(statusBar, BorderLayout.SOUTH);

		// menu bar
		addMenuBar();

		// Layout comes from the per-user file, else from the shared file in the conf directory,
		// else from the docking manager's default data.
		String layoutFile = getLayoutFileName(true);
		if (layoutFile != null) {
		    getLayoutPersistence().loadLayoutDataFromFile(layoutFile);
		}
		else {
		    LayoutPersistence lp = getLayoutPersistence();
		    lp.loadLayoutData();
		}

		setVisible(true);
		
		// Runs after the frame is visible, so an add-server prompt appears over a shown window.
		checkServerTree();
	}
	
	private void addMenuBar(){
		// History entry names come from the config metadata array named Array; when it is null,
		// createMenuBar omits the History menu.
		String[] reports = _config.getMetaData().getArray("Array");
		
		DockableBarManager dbm = getDockableBarManager();
		// Removing the existing bars first lets this run again after each report, rebuilding the
		// menu with the new history instead of adding a second bar.
		dbm.removeAllDockableBars();
		
		CommandMenuBar menuBar = createMenuBar(reports);
		dbm.addDockableBar(menuBar);
	}
	
	// ask for a server if none is registered, connect if there is only one
	public void checkServerTree() {
		// With no servers the add-server action runs with a null event; with exactly one the first
		// server is connected; with two or more the user chooses.
		int count = _serverTreePane.getServerCount();
		if(count == 0) {
			_serverMenu.getAddServerAction().actionPerformed(null);
		} else if(count == 1) {
			_serverTreePane.connectFirstServer();
		}
	}
	
	/**
	 * Rebuilds the active connection document so it lists only tables whose names contain the
	 * search text, using the node's cached table list; an active connection document is expected
	 * here.
	 */
	public void executeSearch() {
    	ConnectionPane connectionPane = getSelectedConnectionPane();
    	String connectionName = connectionPane.getConnectionName();
    	ServerNode node = (ServerNode)connectionPane.getNode();
    	
		try {
			addConnectionPane(node, connectionName, _searchTextField.getText(), true);
		} catch (IOException e1) {
			MessageDialog.showError(e1);
		}
	}

	/**
	 * With bExist false it returns the per-user path for writing; with true it returns that path
	 * if the file exists, else the shared conf file if that exists, else null. Either way the user
	 * profile directory is created if missing.
	 */
	private static String getLayoutFileName(boolean bExist) {
	    File base = ClientPathManager.getUserProfileDir();
	    if (!base.exists()) {
	    	base.mkdirs();
	    }
	    File ret = new File(base, "DBReport.layout");
	    if (!bExist) {
	    	return ret.toString();
	    }
	    else if (ret.exists()) {
	    	return ret.toString();
	    }
	    else {
	        // check shared setting
	        ret = new File(ClientPathManager.getConfDir(), "DBReport.layout");
	        if (ret.exists()) {
	        	return ret.toString();
	        }
	    }
	    return null;
	}

	/**
	 * History items are added from the last array element to the first, so the last recorded entry
	 * appears at the top of the menu.
	 */
	private CommandMenuBar createMenuBar(String[] historyReports) {
		CommandMenuBar menuBar = new CommandMenuBar(UiResources.get("MENUBAR_TITLE"));
		menuBar.setMenuBar(true);
		menuBar.setStretch(true);
		menuBar.setHidable(false);
		menuBar.setFloatable(false);
		menuBar.setRearrangable(false);

		JideMenu mnuFile = new JideMenu(UiResources.get("MENU_FILE"));
		mnuFile.setMnemonic('F');
		
		mnuFile.add(_serverMenu.getAddServerAction());
		mnuFile.addSeparator();
		mnuFile.add(new CloseAction(this));
		menuBar.add(mnuFile);

        // add history menu
        if(historyReports != null) {
			JideMenu mnuHistory = new JideMenu(UiResources.get("MENU_HISTORY"));
			mnuHistory.setMnemonic('H');
            for(int i = historyReports.length - 1; i >= 0; i--) {
            	String history = historyReports[i];
                // Each history name is also the config key of its own array holding server,
                // connection, output file and tables.
                HistoryAction historyAction = new HistoryAction(history, _config.getArray(history));
                mnuHistory.add(historyAction);
            }
			menuBar.add(mnuHistory);
        }

		JideMenu mnuTool = new JideMenu(UiResources.get("MENU_TOOL"));
		mnuTool.setMnemonic('T');
		mnuTool.add(new SettingAction(this));
		menuBar.add(mnuTool);
		
        return menuBar;
	}
	
	public void saveHistory(ConnectionPane connectionPane, String[] tableNames) {
	    // serverName, connectionName, saveFileName, tableName, ...
	    String[] saveData = new String[tableNames.length + 3];
	    // For tables {A, B} the array is [server, connection, path, A, B], length 2 + 3 = 5; the
	    // first element needs the node to be a ServerNode.
	    saveData[0] = ((ServerNode)connectionPane.getNode()).getName();
	    saveData[1] = connectionPane.getConnectionName();
	    saveData[2] = _pathTextField.getText();
	    
	    int i = 3;
	    for(String tableName : tableNames) {
	    	saveData[i++] = tableName;
	    }
		_config.setArray(DBReportConfig.getSaveDataName(), saveData);
		DBReportConfig.saveConfig(_config);
	}
	
	/**
	 * Menu item that replays one saved request: it reconnects the server, opens the connection and
	 * restores the saved table selection and output path.
	 */
	private class HistoryAction extends AbstractAction {
	    private String _serverName;
	    private String _connectionName;
	    private String _fileName;
	    private String[] _tableNames;
	    
	    public HistoryAction(String name, String[] report) {
	    	_serverName = report[0];
	    	_connectionName = report[1];
	    	_fileName = report[2];
	    	// Label is server/connection followed by the date DBReportConfig.getDateFromName
	    	// extracts from the entry name.
	    	putValue(Action.NAME, new StringBuilder(_serverName).append("/").append(_connectionName).append(" ").append(DBReportConfig.getDateFromName(name)).toString());
	    	// Tables are every element after index 2, so a five-element entry yields two tables.
	    	_tableNames = new String[report.length - 3]; 
	    	for(int i = 3;i < report.length;i++) {
	    		_tableNames[i-3] = report[i];
	    	}
	    }
	    
	    /**
	     * Looks for a root child whose name matches the saved server; if none matches nothing
	     * happens, and only the first match is used.
	     */
	    public void actionPerformed(ActionEvent e) {
            ServerTreeModel model = _serverTreePane.getServerTreeModel();
            int serverCount = model.getChildCount(model.getRoot());
            for (int i = 0; i < serverCount; i++) {
                ServerNode node = (ServerNode)model.getChild(model.getRoot(), i);
                if(_serverName.equals(node.getName())) {
                	if(node.connect(getMainFrameInterface())) {
                		openConnection(node, _connectionName);
                		writeAndUIUpdate(node);
                	} else {
                		MessageDialog.showError(UiResources.get("MSG_HISTORY_CONNECT_FAILED"));
                	}
                	break;
                }
            }
	    }

	    /**
	     * Retry counter kept on the action, so it carries over between runs of the same menu item.
	     */
	    public int sleepCount = 0;
	    
	    /**
	     * openConnection adds the document through a posted task, so this polls on the event
	     * thread: while no connection document is active it sleeps 500 ms and starts another
	     * attempt. Once the count passes 10, that is after 11 sleeps or about 5.5 s, it shows a
	     * timeout error instead.
	     */
	    public void writeAndUIUpdate(final ServerNode node) {
	    	Thread thread = new Thread(){
	    		public void run(){
	    			SwingUtilities.invokeLater(new Runnable() {
	    				public void run() {
	    					if(sleepCount > 10) {
	    						sleepCount = 0;
	    						MessageDialog.showError(UiResources.get("MSG_CREATE_FILE_TIMEOUT"));
	    						return;
	    					}
	    					
	    					if(getSelectedConnectionPane() != null) {
	    						// Clearing first leaves only the saved tables checked on the node.
	    						node.clearSelectedTable(_connectionName);
	    						for(String tableName : _tableNames) {
	    							node.tableSelectChanged(_connectionName, tableName, true);
	    						}
	    						// The rebuild makes the pane read the node's new selection, since
	    						// addConnectionPane takes checked state from the node.
	    						executeSearch();
	    						// Posted again so the saved path and status are set after the
	    						// rebuild has been queued.
	    						SwingUtilities.invokeLater(new Runnable() {            	    		    @Override
	    							public void run() {
	    								_pathTextField.setText(_fileName);
	    								setStatusText(UiResources.get("STATUS_HISTORY_OPENED"));
	    							}        				    			
	    						});
	    					} else {
	                			try {
									Thread.sleep(500);
		        					sleepCount++;
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
		                        writeAndUIUpdate(node);
	    					}
	    				}
	    			});	    			
	    		}
	    	};
	    	thread.start();
	    }
	}
	
	/**
	 * Request fields shared with the writer thread; _isWriting is true while a writer thread runs.
	 */
	boolean _isWriting = false;
    RDBConnectionManagedNode _node;
    String _connectionName;
    String[] _tableNames;
    boolean _isXML;
    String _fileName;
    byte[] _data;
    String _title;
    String _author;
    String _design;
	
	// write report
	public void writeReport(RDBConnectionManagedNode node, String connectionName, String[] tableNames, boolean isXML, String fileName) throws Exception {
	    setStatusText(UiResources.get("STATUS_DATA_DOWNLOADING"));
        getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // _isWriting is set only inside the started thread and cleared in its finally block.
        while(_isWriting) {
	    	Thread.sleep(1000);
	    }
	    
	    _node = node;
	    _connectionName = connectionName;
	    _tableNames = tableNames;
	    _isXML = isXML;
	    _fileName = fileName;
	    // Title, author and color are reread from the design config on each call, so changed
	    // settings apply to the next report.
	    _title = DBReportConfig.getDesignConfig().getValue("TITLE");
	    _author = DBReportConfig.getDesignConfig().getValue("AUTHOR");
	    _design = DBReportConfig.getDesignConfig().getValue("COLOR");
	    
	    Thread thread = new Thread() {
            public void run() {
            	try{
                	_isWriting = true;
                	// The date stamp is formatted at write time with ReportUtil's format; the
                	// isXML flag is passed straight to the node.
                	_data = _node.getSchemaSpecifications(_connectionName, _tableNames, _title, _author, ReportUtil.getDateFormat().format(new Date(System.currentTimeMillis())), _design, _isXML);
            		FileUtil.writeFile(new File(_fileName), _data);

            		// On success the menu is rebuilt on the event thread so the new history entry
            		// appears.
            		SwingUtilities.invokeLater(new Runnable(){		    			
        		    	@Override
            			public void run(){
        		    		setStatusText(UiResources.get("STATUS_OUTPUT_REPORT_FILE"));
        		    		addMenuBar();
        		    	}
        		    });
            	}catch (final Exception e) {
        		    SwingUtilities.invokeLater(new Runnable(){		    			
        		    	@Override
            			public void run(){
                            MessageDialog.showError(e);
                            setStatusText("");
        		    	}
        		    });
				} finally{
            		// Runs after success or failure, clearing the flag and restoring the cursor on
            		// the event thread.
            		_isWriting = false;
        		    SwingUtilities.invokeLater(new Runnable(){		    			
        		    	@Override
            			public void run(){
        		    		getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));	    		    	
        		    	}
        		    });
            	}
            }
    	};
	    thread.start();
	}
	
    public MainFrameInterface getMainFrameInterface() {
    	return (MainFrameInterface)this;
    }

    private StatusBar createStatusBar() {
        StatusBar statusBar = new StatusBar();
        _label = new LabelStatusBarItem("Label");
        _label.setText(UiResources.get("STATUS_READY"));
        statusBar.add(_label);
        return statusBar;
    }

    /**
     * A missing file or an IOException leaves profile null, and an empty UserProfile is used, so
     * startup continues with no servers.
     */
    private void loadUserProfile() {
    	UserProfile profile = null;

    	File f = getUserProfileFile();
        if (f.exists()) {
            try {
                // The namespace string must match the one saveUserProfile writes with.
                profile = new UserProfileParser("http://www.pelvonia.com/asteria/flowengine/definition").loadFromFile(f);                
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (profile == null) {
        	profile = new UserProfile();
        }

        setupProfile(profile);
    }

    private static File getUserProfileFile() {
        File base = ClientPathManager.getUserProfileDir();
        if (!base.exists()) base.mkdirs();
        return new File(base, "DBReport.xconf");
    }

    /**
     * Builds the server tree and server menu from the profile and caches a LoginDialog set up from
     * the same profile as the shared instance.
     */
    private void setupProfile(UserProfile profile) {
        ServerInfo[] servers = profile.getServers();	    
        _serverTreePane = new ServerTreePane(this, servers);

        // add server menu
        _serverMenu = new ServerMenu(this);

        LoginDialog dlg = new LoginDialog(this);
        dlg.setupProfile(profile);
        LoginDialog.setCachedInstance(dlg);
    }

    /**
     * The profile is rebuilt from the server tree model rather than from the one loaded; IO errors
     * are ignored so exit still proceeds.
     */
    private void saveUserProfile() {
        final UserProfile profile = new UserProfile();
        collectProfile(profile);

        // save profile
        try {
        	final UserProfileSerializer ser = new UserProfileSerializer("http://www.pelvonia.com/asteria/flowengine/definition", "DBReport");
        	ser.serialize(profile);

        	ser.saveToFile(getUserProfileFile());
        }
        catch (java.io.IOException ignore) {}
    }

    private void collectProfile(UserProfile profile) {
    	ServerTreeModel.collectProfile(profile);
    }

	/**
	 * Closes every document whose server node's full name equals homeName; documents with no node
	 * stay open.
	 */
	public void closeHome(String homeName){
		String[] names = _docPane.getDocumentNames();
		for(int i = 0;i < names.length;i++){
			ConnectionPane connectionPane = (ConnectionPane)_docPane.getDocument(names[i]);
			ServerNode serverNode = (ServerNode)connectionPane.getNode();
			if (serverNode != null && homeName.equals(serverNode.getFullName())) {
				_docPane.closeDocument(names[i]);
			}
		}
	}
	
	public ServerTreePane getServerTreePane(){
		return _serverTreePane;
	}
	
	/**
	 * Linear search over open documents by pane name; returns null when none matches.
	 */
	public ConnectionPane getConnectionPaneByName(String name) {
		String[] names = _docPane.getDocumentNames();
		for(int i = 0;i < names.length;i++){
			ConnectionPane connectionPane = (ConnectionPane)_docPane.getDocument(names[i]);
			if(connectionPane.getName().equals(name)) {
				return connectionPane;
			}
		}
		return null;
	}

	/**
	 * Returns the active document as a ConnectionPane, or null when no document is open.
	 */
	public ConnectionPane getSelectedConnectionPane(){
		DocumentComponent document = _docPane.getActiveDocument();
		if(document != null) {
			return (ConnectionPane)document;
		}
		return null;
	}
	
	public void setStatusText(String s){
		_label.setText(s);
	}
	
	// open connection
	public void openConnection(final RDBConnectionManagedNode node, final String connectionName) {
		setStatusText(UiResources.get("STATUS_START_GET_TABLES"));
        getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        Thread thread = new Thread(){
            public void run(){
    			SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
			        	try {
							// useCache false forces a fresh table list, and a null search string
							// means no filtering.
							addConnectionPane(node, connectionName, null, false);
							node.openConnectionNode(connectionName);
			            } catch (IOException e) {
			            	MessageDialog.showError(e);
			            	return;
			            } finally {
			        		getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			    		}
			        	setStatusText(UiResources.get("STATUS_FINISH_GET_TABLES"));
    			    }
    			});	    			
            }
    	};
    	thread.start();
	}
    
    private String getConnectionPaneName(ServerNode node, String connectionName){
    	// Server full name and connection name are joined without a separator, for example srv1
    	// and db give srv1db; this string is the document name used for lookup and closing.
    	return new StringBuilder(node.getFullName()).append(connectionName).toString();
    }

    // add connection pane
	private void addConnectionPane(RDBConnectionManagedNode node, String connectionName, String searchString, boolean useCache) throws IOException {
        String[] tableNames = node.getRDBTableList(connectionName, useCache);
        if(searchString != null) {
            ArrayList<String> search = new ArrayList<String>();
            for(String name : tableNames) {
                // Case-insensitive substring match; an empty search string keeps every name.
                if(name.toLowerCase().indexOf(searchString.toLowerCase()) != -1) {
                	search.add(name);
                }
            }
            tableNames = search.toArray(new String[search.size()]);
        }
        
        // if already open
        String paneName = getConnectionPaneName((ServerNode)node, connectionName);
        int oldIndex = -1;
        int oldGroupIndex = -1;
        // When the document is already open its index and group are remembered, so the rebuilt one
        // is moved back to the same tab position instead of the end.
        if (getConnectionPaneByName(paneName) != null) {
        	oldIndex = _docPane.indexOfDocument(paneName);
        	oldGroupIndex = _docPane.groupIndexOfDocument(paneName);
            _docPane.closeDocument(paneName);
        }
        
        // Checked tables come from the node, not the old pane, so the selection survives rebuilds
        // and filtering.
        ConnectionPane connectionPane = new ConnectionPane(tableNames, ((ServerNode)node).getSelectedTableNameList(connectionName), paneName, connectionName);
		
		connectionPane.setNode(node);
		// The node is registered for the document's events.
		connectionPane.addDocumentComponentListener((ServerNode)node);
        
		_docPane.openDocument(connectionPane);
		if(oldIndex != -1){
			_docPane.moveDocument(connectionPane.getName(), oldGroupIndex, oldIndex);
		}
		_docPane.setActiveDocument(connectionPane.getName());
		
        // Shown also when a search filter matches nothing.
        if(tableNames.length == 0) {
			MessageDialog.showMessage(UiResources.get("MSG_NO_TABLE"));
        }

        // set focus to search text field
        if(searchString != null) {
    	    // Focus is requested in a later task, after activating the document; any exception
    	    // there is ignored.
    	    SwingUtilities.invokeLater(new Runnable(){	    			
    		    @Override
    			public void run(){
    	        	try {
    	                _searchTextField.requestFocus();
    	                _searchTextField.requestFocusInWindow();
    	        	}catch(Exception e){
    	        	}
    		    }
    	    });
        }
	}
	
	public void setActiveConnectionPane(ConnectionPane pane){		
		_docPane.setActiveDocument(pane.getName());
	}

	/**
	 * Profile first, then layout to the per-user path, then the JVM terminates.
	 */
	public void exit(){
		saveUserProfile();
		getLayoutPersistence().saveLayoutDataToFile(getLayoutFileName(false));
		System.exit(0);
	}
	
	public void closeConnection(RDBConnectionManagedNode node, String connectionName) {
	    String paneName = getConnectionPaneName((ServerNode)node, connectionName);
	    // Does nothing when no document with that name is open.
	    if (getConnectionPaneByName(paneName) != null) {
            _docPane.closeDocument(paneName);
            setStatusText(UiResources.get("STATUS_TABLES_CLOSED"));
	    }
	}
}
