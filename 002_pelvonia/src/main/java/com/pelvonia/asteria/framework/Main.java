/*
 * Starts and runs a framework process from the command line. main parses the arguments and calls
 * run. run initializes paths, the monitor servant link and the logger, then reads an XML
 * configuration into a ProcessesManager and, in standalone mode, opens a control socket after a
 * license check. It then starts the processes and polls them every watch interval until shutdown
 * is requested. loadConfigure reads the current XML format and hands an older root element to
 * loadOldConfigure; both fill the shared fields (log file, watch interval, control port, allow
 * list) that run reads afterwards, so loadConfigure must finish before run reconfigures the
 * logger. Commands from the servant, the control socket and the console prompt all reach start,
 * stop, shutdown and getCurrentMonitor, and shutdown wakes the main loop through the shared
 * NotifySleep.
 */
package com.pelvonia.asteria.framework;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseChecker;
import com.pelvonia.asteria.license.LicenseCheckerManager;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.monitor.ICommandProvider;
import com.pelvonia.asteria.monitor.NMONException;
import com.pelvonia.asteria.monitor.ProcessServant;
import com.pelvonia.asteria.monitor.ProcessServantCommandProvider;
import com.pelvonia.asteria.monitor.ProcessStatus;
import com.pelvonia.asteria.monitor.util.Base64;
import com.pelvonia.asteria.monitor.util.Console;
import com.pelvonia.asteria.monitor.util.HostGroup;
import com.pelvonia.asteria.monitor.util.InputCommand;
import com.pelvonia.asteria.monitor.util.NotifySleep;
import com.pelvonia.asteria.monitor.util.OutputCommand;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;

/**
 * FlowService: メインモジュールクラス。<BR>
 *
 */
public class Main {

	///////////////////////////////////////////////////////////////////////
	// 変数定義集
	///////////////////////////////////////////////////////////////////////

	/** Logger設定パラメータ。 */
	private static final String LOGSETTING_XCONF = "LOGSETTING_XCONF";
	/**
	 * Deploy-file key that run looks up instead of LOGSETTING_XCONF when a servant is connected
	 * and reports that it uses the log server.
	 */
	private static final String FLOW_CONF_ASFLOG_XCONF = "FLOW_CONF_ASFLOG_XCONF";
	/** メッセージファイルのベース名。 */
	private static final String ASFRAMEWORK_MESSAGE_FILE_BASE_NAME = "asframework";

	/** ロガー。 */
	private Logger _logger = null;

	/** コンソールモード。 */
	private boolean _bconsolemode = false;
	
	/** プロセスサーバント。 */
	private ProcessServant _servant = null;

	/** プロセス群の管理オブジェクト。 */
	private ProcessesManager _processes_manager = null;
	
	/** プロセスID。 */
	private String _process_id = "unknown";

	/** スリップ中オブジェクト。 */
	private NotifySleep _notify_sleep = new NotifySleep();

	/** シャットダウンリクエストフラグ。 */
	private boolean _bshutdown_request = false;

	/** Loggerへの設定ファイル指定。 */
	private String _logfilename = null;

	/** コンフィギュレーションファイル内の設定情報を無条件に読み込む?。 */
	private boolean _logforce = false;

	/** Loggerシステムのクラス指定。 */
	private String _logclassname = null;

	/** 最初に読み込むLog設定ファイル。 */
	private String _firstlogconf = null;

	/** 最初に実行するprocess_id。 */
	private String _firstprocess_id = null;

	/** プロセス監視用スリップ時間。 */
	private long _processwatch_interval = 2000L;

	/** サイレントモード。 */
	private boolean _bsilent = false;

	/** 最大プロセス名長さ。 */
	private int _maxlength = 20;

	/** 最大スレッド数制限。 */
	private int _license_workerthreadmax = -1;

	/** 最大キューサイズ制限。 */
	private int _license_queuesizemax = -1;

	/** Standaloneモード定義。 */
	private boolean _standalone_enable = false;

	/** コントロールポート番号。 */
	private int _control_port = 29899;

	/** 許可ホストリスト。 */
	private List<String> _control_allow = new LinkedList<>();

	
	/** 自身のインスタンス。 */
	protected static Main _this = null;

	///////////////////////////////////////////////////////////////////////
	// メソッド定義集
	///////////////////////////////////////////////////////////////////////

	/**
	 * デフォルトコンストラクタ。<BR>
	 */
	protected Main() {
	}

	/**
	 * インスタンス取得メソッド。<BR>
	 *
	 * @return	インスタンス
	 */
	public static Main getInstance() {
		// Returns the instance created by main; it is null until main has run, since nothing else
		// in this class assigns it.
		return _this;
	}

	/**
	 * プロセス群管理オブジェクトを取得する。<BR>
	 *
	 * @return プロセス群管理オブジェクト
	 */
	public ProcessesManager getProcessesManager() {
		// Null until run has created the manager, which happens after the logger has been set up.
		return _processes_manager;
	}
	
	/**
	 * バージョン情報の文字列を取得する。<BR>
	 *
	 * @return Versionの文字列
	 */
	public static String getVersion() {
		// Keeps only the text before the first dot, so a product version of "4.9.1" yields "4" and
		// a version with no dot is returned whole.
		String version = ProductInfo.getVersion();
		if ( ! StringUtil.isEmpty(version) ) {
			int separatorIndex = version.indexOf(".");
			if ( separatorIndex != -1 ) {
				version = version.substring(0, separatorIndex);
			}
			return version;
		}
		else {
			// A null or empty product version falls back to this fixed string.
			return "1610";
		}
	}

	/**
	 * ライセンスチェックを実行します。ライセンスチェックの結果使用可のライセンスが存在しない場合はエラーメッセージを表示しシステムを終了します。
	 *
	 * @return	true：ライセンスOK<br>false：ライセンスNG
	 */
	protected boolean licenseCheck() {
		// A registered LicenseChecker checks the core license and then the product type read from
		// ProductInfo; with no checker, the static ALM check is used instead. Only
		// LicenseException is caught: it is logged as message 1004 and the same formatted text
		// goes to stderr before returning false. Any other runtime exception propagates to run.
		// _logger must already exist, which holds because run calls this only after the logger is
		// built.
		try {
			LicenseChecker lc = LicenseCheckerManager.getLicenseChecker();
			if ( lc != null ) {
				lc.checkCoreLicense();
				lc.checkProduct(ProductInfo.get("license.product.type"));
			}
			else {
				ALM.checkFlowServiceLicense();
			}
		}
		catch ( LicenseException e ) {
			_logger.error(1004, "FlowService");
			System.err.println(_logger.getFormatString(1004, "FlowService"));
			return false;
		}
		return true;
	}

	/**
	 * コアモジュールの実行。<BR>
	 *
	 * @param configfilename 設定ファイル名
	 * @param installPath インストールパス
	 * @param dataPath データパス
	 */
	protected void run(String configfilename,
	                   String installPath, String dataPath) {
		try {
			// A failure here ends run before any logger exists, so the error goes only to stdout
			// with a stack trace, and main then exits.
			PathManager.initialize(installPath, dataPath);
		} catch (Exception e) {
			System.out.println("Error: Can not initialize PathManager");
			e.printStackTrace();
			return;
		}

		// NMONサーバント初期化
		try {
			// If the constructor throws NMONException, _servant stays null and the process runs
			// unmanaged. If only getProcessName throws, _servant is already set but silent mode
			// stays off.
			_servant = new ProcessServant(new CommandProvider());
			_process_id = _servant.getProcessName();
			if ( _process_id == null ) {
				// 取得失敗 デフォルト値を設定
			    _process_id = "unknown";
			}
			// Silent mode turns on only after the servant connects and its name has been read.
			// Banners and console messages are therefore printed only when no servant manages the
			// process.
			_bsilent = true;
		}
		catch ( NMONException e ) {
			// 特に何もせず 以降の処理を続ける
		}

		// Loggerシステムの管理オブジェクトを生成
		try {
			// Snapshot of the id before configuration, so that run can later tell whether a
			// standalone name in the config file has changed it.
			_firstprocess_id = _process_id;
			Logger.initialize(_process_id);
			// The settings file is chosen by servant state. LOGSETTING_XCONF is used when
			// unmanaged or when the servant has no log server; otherwise FLOW_CONF_ASFLOG_XCONF is
			// used.
			if ( ( _servant == null ) || ! _servant.isUseLogServer() ) {
				_firstlogconf
				= ResourceManager.getInstance().getDeployFileName(LOGSETTING_XCONF);
			} else {
				_firstlogconf
				= ResourceManager.getInstance().getDeployFileName(FLOW_CONF_ASFLOG_XCONF);
			}
			// When no deploy file is found for the key, the Logger falls back to its built-in
			// defaults, and _firstlogconf stays null for the later comparison.
			if ( _firstlogconf != null ) {
				Logger.configure(_firstlogconf);
			}
			else {
				Logger.initializeDefaultSetting();
			}

			// メインロガーの取得
			_logger = new Logger("com.pelvonia.asteria.framework",
						ASFRAMEWORK_MESSAGE_FILE_BASE_NAME);
		}
		catch ( Exception e ) {
			// Any exception while building the logging system aborts run; the servant, if
			// connected, is not yet told any status.
			System.err.println("Error: Can not create logger system.");
			e.printStackTrace();
			return;
		}

		// 起動ステータスの設定
		if ( _servant != null ) {
			// The servant sees START_PENDING from here until the processes have started.
			_servant.setSelfStatus(ProcessStatus.START_PENDING);
		}

		if ( ! _bsilent ) {
		    // 起動バナーの表示
            System.out.println(
                ProductInfo.get("product.name.generic", "ASTERIA") + " Framework " + getVersion());
            System.out.println(
                ProductInfo.get("product.copyright", "Copyright (C) 2002-2004 Example Vendor"));
            System.out.println("All rights reserved.");
            System.out.println();
		}

		// ProcessesManagerを生成
		_processes_manager = new ProcessesManager(this, _process_id);

		// コンフィグファイルの読み込み
		try {
			// ProcessesManager must exist before this call because parsing writes into it (process
			// count, id, managers). A failure returns before the try/finally further down, so
			// neither the servant nor the Logger is shut down on this path, and main then exits
			// with status 0.
			loadConfigure(configfilename);
		} catch ( AFRMException e ) {
			System.out.println("Error: Can not load configure: " + configfilename);
			e.printStackTrace();
			return;
		}

		// Loggerシステムを設定
		try {
			// Loggerへの設定ファイル名を取得
			String logconfFilename = _logfilename;

			// ProcessIDが変更されていれば 再設定する
			if ( ! _firstprocess_id.equals(_process_id) ) {
				// Only a standalone name in the configuration changes _process_id after the
				// snapshot, so the Logger is re-initialized only in that case.
				Logger.initialize(_process_id);
			}

			// 再設定が必要なら やる
			if ( ( _logforce )
					|| ( _logclassname != null )
					|| ( _servant == null ) || ! _servant.isUseLogServer() ) {
				// Reconfiguration has two steps. It is considered only when forced, when a logger
				// class is named, or when no log server is in use. It then happens only if a class
				// is named, if no first file was found, or if the configured file differs from the
				// one already loaded. Example: first file "a.xconf", configured "a.xconf", no
				// class: nothing is done. If the configured file is "b.xconf", configure runs.
				if ( ( _logclassname != null )
						|| ( _firstlogconf == null ) || ( ! _firstlogconf.equals(logconfFilename) ) ) {
					// _logfilename may still be null here when the config had no log file, and
					// then null is what gets passed.
					Logger.configure(logconfFilename, _logclassname);
				}
			}
		}
		catch ( Exception e ) {
			System.err.println("Error: Can not create logger system.");
			e.printStackTrace();
			return;
		}

		// 起動メッセージの表示
		_logger.info(3001, _processes_manager.getID());

		// 最大プロセス名長さの算出
		for ( int i = 0; i < _processes_manager.getProcessNum(); i++ ) {
			// Widens the padding width, which starts at 20, to the longest process id, so that
			// dispName aligns its labels. Example: ids "in" and "order_import_process_x" (22
			// chars) give a width of 22.
			if ( _processes_manager.getProcessManager(i).getID().length() > _maxlength ) {
				_maxlength = _processes_manager.getProcessManager(i).getID().length();
			}
		}

		// ControlServerを開始
		ControlServer controlServer = null;
		// Set only when the configuration has a standalone element; managed runs never open a
		// control port.
		if ( _standalone_enable ) {
			// スタンドアロンモードで起動していたら コントロールサーバを開始する
			if ( ! licenseCheck() ) {
				// A failed license check returns before the main try/finally, so the servant
				// connection and the Logger are left open until main calls System.exit.
				return;
			}
			// dispName prints the padded label without a newline, so the "OK" or "NG" below
			// finishes the same console line.
			dispName(_logger.getMessage(4001));
			try {
				controlServer = new ControlServer(_control_port);
				controlServer.setName("ControlServer");
				// Hosts come from standalone/control/allowhost in the configuration; the
				// ControlServer constructor has already added the loopback address.
				if ( ( _control_allow != null ) && ( ! _control_allow.isEmpty() ) ) {
					for ( Iterator<String> it = _control_allow.iterator(); it.hasNext(); ) {
						controlServer.addAllowHost(it.next());
					}
				}
				controlServer.start();
				System.out.println("OK");
			} catch ( Exception e ) {
				// Any failure, including a port that is already bound, prints NG and ends run
				// without starting the processes.
				System.out.println("NG");
				return;
			}
		}

		// 処理を開始
		try {
			if ( ! _bsilent ) {
                System.out.println();
            }

			// If starting fails, the return still passes through the finally block, which stops
			// the control server, terminates the servant and shuts down the Logger.
			if (!_processes_manager.start()) {
				return;
			}

			// 起動ステータスの設定
			if ( _servant != null ) {
				// RUNNING is reported only after every process has been started successfully.
				_servant.setSelfStatus(ProcessStatus.RUNNING);
			}

			// 起動完了メッセージの表示
			if ( ! _bsilent ) {
                System.out.println();
                System.out.println(_logger.getMessage(4000));
            }

			// プロンプトスレッドの起動
			if ( _bconsolemode ) {
				// Console mode is set only by the "-console" argument in main. The prompt is a
				// daemon thread, so it does not hold the JVM open when the main thread exits.
				Prompt prompt = new Prompt();
				prompt.setName("Prompt");
				prompt.setDaemon(true);
				prompt.start();
			}

			// 処理ループ
			while (true) {
				// 一定時間スリップ（シャットダウン要求で中断される）
				try {
					// Sleeps up to _processwatch_interval ms (2000 by default); shutdown calls
					// wakeup so that a stop request need not wait out the full interval.
					_notify_sleep.sleep(_processwatch_interval);
				}
				catch ( InterruptedException e ) {
					// 割り込み要求または時間経過のいずれか
				}

				// シャットダウン要求があった場合は終了へ
				if ( _bshutdown_request ) {
					// The flag is checked after every wake-up, before process() runs, so no extra
					// poll happens once shutdown has been requested from the prompt, the control
					// server or a servant command.
					break;
				}

				// プロセス管理状況をチェック
				_processes_manager.process();
			}

			// シャットダウンメッセージを表示
			if ( ! _bsilent ) {
                System.out.println();
                System.out.println(_logger.getMessage(4003));
                System.out.println();
            }

			// 停止ステータスの設定
			if ( _servant != null ) {
				// The servant is told STOP_PENDING, then every ProcessManager is stopped, and only
				// then is STOPPED reported.
				_servant.setSelfStatus(ProcessStatus.STOP_PENDING);
			}

			// 全ProcessManagerのシャットダウン
			_processes_manager.stop();
			
			// 停止ステータスの設定
			if ( _servant != null ) {
				_servant.setSelfStatus(ProcessStatus.STOPPED);
			}

			if ( ! _bsilent ) {
                System.out.println();
            }
		} catch ( Throwable t ) {
			// System.exit does not return, so the finally block below does not run on this path
			// and the Logger is not shut down.
			_logger.fatal(2, t);
			System.exit(1);
		} finally {
			// ControlServerを停止
			if ( controlServer != null ) {
				// This block runs both after a normal shutdown and after the early return when the
				// processes fail to start.
				if ( ! _bsilent ) {
                    dispName(_logger.getMessage(4005));
                }
				// exit closes the server socket, which unblocks accept in the ControlServer thread
				// so that it can see its exit flag.
				controlServer.exit();
				if ( ! _bsilent ) {
                    System.out.println("OK");
                }
			}

			// NMONから切断
			if ( _servant != null ) {
				_servant.terminate();
			}

			// 終了メッセージの表示
			_logger.info(3002, _processes_manager.getID());
			// The stop message is logged before Logger.shutdown so that it still reaches the log.
			if ( ! _bsilent ) {
				System.out.println();
				System.out.println(_logger.getMessage(4004));
			}

			// Loggerシステム終了
			Logger.shutdown();
		}
	}

	/**
	 * メッセージ表示。<br>
	 *
	 * @param	str	表示文字列
	 */
	void dispName( String str ){
		// Pads the label with spaces up to _maxlength and then prints " ... " without a newline.
		// Example: width 20 and a 14-character label give 6 spaces. Labels longer than the width
		// get no padding.
		System.out.print( str );
		for( int i = str.length(); i < _maxlength; i++ ){
            System.out.print(' ');
        }
		System.out.print(" ... ");
		System.out.flush();
	}

	/**
	 * ロガーを取得します。<BR>
	 *
	 * @return ロガー
	 */
	Logger getLogger() {
		return _logger;
	}

	/**
	 * サイレントモード判定。<br>
	 *
	 * @return	true：サイレントモード<br>false：通常モード
	 */
	boolean isSilent() {
		return _bsilent;
	}

	/**
	 * 最大文字列長さの取得。<br>
	 *
	 * @return	文字列長さ
	 */
	int getMaxLength() {
		return _maxlength;
	}

	/**
	 * 指定した処理を開始します。<br>
	 *
	 * @param	id	処理ID
	 * @return	開始の可否<br>true： 開始できた；false： 開始できなかった
	 */
	public boolean start( String id ){
		// Returns false for an unknown id or when manager.start() refuses. Otherwise it polls
		// every 200 ms until the status reaches 20 or above. There is no timeout, and interrupts
		// are ignored, so the caller blocks until that status is reached.
		ProcessManager manager;
		boolean rt = false;
		manager = _processes_manager.getProcessManager( id );
		if( manager == null ){
			// NOP
		}else if( manager.start() ){
			// 起動完了まで待つ
			while( manager.getStatus() < 20 ){
				try{
					Thread.sleep( 200 );
				}catch( InterruptedException e ){
					// NOP
				}
			}
			rt = true;
		}
		return rt;
	}

	/**
	 * 指定した処理を停止します。<br>
	 *
	 * @param	id	処理ID
	 * @return	停止の可否<br>true： 停止できた；false： 停止できなかった
	 */
	public boolean stop( String id ){
		// Acts only when the status is exactly 20; any other status returns false without sending
		// a request. After stopRequest it polls every 300 ms until the status equals 99, ignoring
		// interrupts and with no timeout.
		ProcessManager manager;
		boolean rt = false;
		manager = _processes_manager.getProcessManager( id );
		if( manager == null ){
			// NOP
		}else if( manager.getStatus() == 20 ){
			// 停止要求
			manager.stopRequest();
			// 停止完了まで待つ
			while( manager.getStatus() != 99 ){
				try{
					Thread.sleep( 300 );
				}catch( InterruptedException e ){
					// NOP
				}
			}
			rt = true;
		}
		return rt;
	}

	/**
	 * 指定した処理を停止します。<br>
	 *
	 * @param	id	処理ID
	 * @return	停止の可否
	 */
	public boolean stopRequest( String id ){
		// Same status check as stop, but returns right after sending the request without waiting
		// for the process to finish.
		ProcessManager manager;
		boolean rt = false;
		manager = _processes_manager.getProcessManager( id );
		if( manager == null ){
			// NOP
		}else if( manager.getStatus() == 20 ){
			// 停止要求
			manager.stopRequest();
			rt = true;
		}
		return rt;
	}

	/**
	 * 指定した処理の状態を示す文字列を取得する。<br>
	 *
	 * @param	id	処理ID
	 * @return	文字列
	 */
	String getStatusString( String id ){
		// An unknown id yields the literal "Unknown" rather than null.
		ProcessManager manager;
		manager = _processes_manager.getProcessManager( id );
		if( manager != null ){
			return manager.getStatusString();
		}
		return "Unknown";
	}

	/**
	 * すべての処理を終了する。<br>
	 *
	 * @return	true：終了要求を受け付けた；false：終了要求を受け付けない
	 */
	boolean shutdown(){
		// Only the first call fires StopCommandEvent to every process, sets the flag and wakes the
		// main loop; later calls return false and send nothing again.
		if( ! _bshutdown_request ){
			_processes_manager.fireEventAll( new StopCommandEvent() );
			_bshutdown_request = true;
			_notify_sleep.wakeup();
			return true;
		}
		return false;
	}

	/**
	 * 現在のモニタリング情報を取得します<BR>
	 *
	 * @return	モニタリング情報
	 */
	MonitorItem getCurrentMonitor(){
		// Builds one MonitorProcessInfo per ProcessManager, keyed by its id, with queue fill,
		// thread counts, the previous interval's processing times and the previous run counts. It
		// is called from command threads while the processes keep running.
		MonitorItem mitem = new MonitorItem();
		ProcessManager pman;
		MonitorProcessInfo pinfo;
		long maxtime, mintime;

		for( int i = 0; i < _processes_manager.getProcessNum(); i++ ){
			pman = _processes_manager.getProcessManager( i );

			pinfo = new MonitorProcessInfo();
			mitem.setProcessInfo( pman.getID(), pinfo );

			// キュー情報
			WorkInfoQueue wiqueue = pman.getWorkInfoQueue();
			pinfo.setQueueInfo( wiqueue.size(), wiqueue.getMaxSize() );

			AccepterManager aman = pman.getAccepterManager();
			WorkerManager wman = pman.getWorkerManager();

			// ワーカースレッド情報
			pinfo.setWorkerThreadInfo( wman.getThreadCount(),
			                         wman.getRunThreadCount(),
			                         wman.getDeadThreadCount(),
			                         wman.getThreadMaxCount() );

			// 処理時間情報
			wman.lockProcessingTime();
			// The processing-time lock is held while both values are read, so max and min come
			// from the same interval.
			maxtime = wman.getPrevMaxProcessingTime();
			mintime = wman.getPrevMinProcessingTime();
			// If the recorded minimum exceeds the maximum, the maximum is reported for both.
			// Example: max 0, min 9999 gives 0 and 0.
			if( mintime > maxtime ){
                mintime = maxtime;
            }
			// The times are narrowed to int, so values above Integer.MAX_VALUE do not survive the
			// cast.
			pinfo.setProcessingTimeInfo( (int)maxtime, (int)mintime );
			wman.unlockProcessingTime();

			// 処理量情報
			aman.lockRuncount();
			wman.lockRuncount();
			pinfo.setRuncountInfo( aman.getPrevRuncountOut(),
			                       wman.getPrevRuncountIn(),
			                       wman.getPrevRuncountOut() );
			aman.unlockRuncount();
			wman.unlockRuncount();
		}
		return mitem;
	}

	/**
	 * コンソールモードの設定。<BR>
	 *
	 * @param bconsolemode	コンソールモード<BR>
	 *							true: コンソールモード；false: 通常モード
	 */
	protected void setConsoleMode(boolean bconsolemode) {
		_bconsolemode = bconsolemode;
	}

	/**
	 * FlowServiceの起動時に最初に呼び出されるメソッド。<BR>
	 *
	 * @param args	起動パラメータ
	 */
	public static void main(String[] args) {
		// _this is set before run so that getInstance works for every thread started during run.
		_this = new Main();

		String confFileName = null;
		String installPath = null;
		String dataPath = null;
		int confFileNamePosition = 0;

		// With fewer than three arguments, usage is printed and main returns without calling
		// System.exit.
		if (args.length < 3) {
			System.err.println("usage: java com.pelvonia.asteria.framework.Main " +
							"[-console] configfilename installPath dataPath");
			return;
		}

		// 引数のチェック.
		if (args.length >= 4) {
			// "-console" is recognized only as the first of at least four arguments. With exactly
			// three, the first is taken as the config file even if it reads "-console". Example:
			// "-console a b c" gives conf a, install b, data c. Arguments after the third path are
			// ignored.
			if ( args[0].equalsIgnoreCase("-console") ) {
				_this.setConsoleMode(true);
				confFileNamePosition ++;
			}
		}

		confFileName = args[confFileNamePosition];
		installPath = args[confFileNamePosition + 1];
		dataPath = args[confFileNamePosition + 2];

		_this.run(confFileName, installPath, dataPath);
		// Exit status is 0 whenever run returns, whether it ended normally or by one of its early
		// returns.
		System.exit(0);
	}

	/**
	 * コマンドプロバイダクラス。<BR>
	 *
	 */
	class CommandProvider implements ICommandProvider {
		/**
		 * コマンド処理。<br>
		 *
		 * @param command			コマンド
		 * @param option			コマンドオプション
		 * @param optionList		リクエストの\"X-ACF-OptionN\"ヘッダ情報
		 * @return					コマンド実行後のメッセージ
		 */
		public synchronized String run( String command, String option, Map<String, String> optionList ){
			// synchronized locks this CommandProvider instance only. The servant and the
			// ControlServer each construct their own instance, so commands from the two sources
			// are not serialized against each other.
			if( command == null ){
				// NOP
			}else if( command.equals( "send" ) ){
				// プロセス群に対してイベント送信
				String[] args = null;
				// Counts consecutive X-ACF-Option1, X-ACF-Option2, … headers until the first one
				// missing. Example: Option1, Option2 and Option4 give two arguments, and Option4
				// is ignored. With no Option1, args stays null.
				int argnum = 0;
				for( ; ; ){
					String arg = optionList.get( "X-ACF-Option" + Integer.toString( argnum + 1 ) );
					if( arg == null ){
						break;
					}
					//配列のindexに合わせるため、ここで++する
					argnum++;
				}
				if( argnum > 0 ){
					args = new String[argnum];
					for( int i = 0; i < argnum; i++ ){
					    //indexは0からはじまるため、配列indexの計算に使う場合は、++する
						args[i] = optionList.get( "X-ACF-Option" + Integer.toString( i + 1 ) );
					}
				}
				// option is passed as the event's first argument together with the collected
				// values; the event goes to every process.
				_processes_manager.fireEventAll( new ExternalCommandEvent( option, args ) );
				return "OK";
			}else if( command.equals( "start" ) ){
				// 指定した処理を起動
				return start( option ) ? "OK" : "Error";
			}else if( command.equals( "stop" ) ){
				// 指定した処理を停止もしくは全処理を停止
				if( option == null ){
					// Without an option, the whole framework is shut down; with one, only that
					// process is stopped, and the call blocks until it finishes. Both paths fall
					// through to return null, not "OK".
					shutdown();
				}else{
					stop( option );
				}
			}else if( command.equals( "status" ) ){
				// 状況表示
				return getStatusString( option );
			}else if( command.equals( "monitor" ) ){
				// モニター情報送信スレッドを起動
				Thread t;
				String port;
				try{
					// option is taken as the host and X-ACF-Option1 as the port. A non-numeric
					// port or a failed connection is caught and answered with "Error".
					port = optionList.get( "X-ACF-Option1" );
					if( port == null ){
						return "Error";
					}
					// モニター情報を送信するスレッド
					t = new MonitorSenderThread( option, Integer.parseInt( port ) );
					t.setDaemon( true );
					t.setName( "MonitorSenderThread" );
					t.start();
					return "OK";
				}catch( Exception e ){
					return "Error";
				}
			}else if( command.equals( "monitorstate" ) ){
				// モニタ
				try{
					// The snapshot is serialized through the Base64 helper into a string; any
					// exception yields null.
					return Base64.serialize( getCurrentMonitor() );
				}catch( Exception e ){
					return null;
				}
			}else if( command.equals( "list" ) ){
				// リスト取得
				StringBuilder buff = new StringBuilder( 128 );
				// Returns the process ids joined by commas, with no spaces; with no processes, the
				// result is an empty string.
				for( int i = 0; i < _processes_manager.getProcessNum(); i++ ){
					if( i != 0 ){
                        buff.append( ',' );
                    }
					buff.append( _processes_manager.getProcessManager( i ).getID() );
				}
				return buff.toString();
			}
			// A null command, an unknown command and the stop branch all return null;
			// ControlServer turns null into "Unknown".
			return null;
		}
	}

	/**
	 * モニター情報を送信するスレッド。<BR>
	 *
	 */
	class MonitorSenderThread extends Thread {
		/** ソケット。 */
		private Socket _socket;

		public MonitorSenderThread( String hostname, int port ) throws AFRMException {
			try{
				// The connection is opened in the constructor, so an unreachable host fails the
				// caller's "monitor" command instead of failing inside the thread.
				_socket = new Socket( InetAddress.getByName( hostname ), port );
			}catch( Exception e ){
				throw new AFRMException( e );
			}
		}

		public void run(){
			InputCommand icom;
			OutputCommand ocom;
			MonitorItem mitem;
			try{
				// One request/response loop per connection. Each message read from the peer
				// triggers one fresh snapshot sent back as a Java-serialized MonitorItem. Any
				// exception, including a read timeout or the peer closing, ends the loop, and the
				// finally block closes the socket.
				ocom = new OutputCommand( _socket );
				for( ; ; ){
					icom = new InputCommand( _socket, 3600000 );
					icom.read();
					// モニタ情報送信
					mitem = getCurrentMonitor();
					// A new ObjectOutputStream per message means each body is a self-contained
					// stream with its own header, so the peer can deserialize it alone.
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream( bos );
					oos.writeObject( mitem );
					oos.close();
					// 通信処理
					ocom.setBody( bos.toByteArray() );
					ocom.write();
				}
			}catch( Exception e ){
				// NOP
			}finally{
				if( _socket != null ){
					try{
						_socket.close();
					}catch( Exception e ){
						// NOP
					}
				}
			}
		}
	}

	/**
	 * コンソールコマンドのプロンプト管理スレッド。<BR>
	 *
	 */
	class Prompt extends Thread {

		///////////////////////////////////////////////////////////////////////
		// 変数定義集
		///////////////////////////////////////////////////////////////////////

		/** 終了フラグ。 */
		private boolean _bexit = false;

		/** 入力ストリーム。 */
		private List<BufferedReader> _inputreader = new LinkedList<>();

		///////////////////////////////////////////////////////////////////////
		// メソッド定義集
		///////////////////////////////////////////////////////////////////////

		/**
		 * 終了させる。<br>
		 */
		public void exit() {
			// The flag is checked only between commands, so a thread blocked in readLine does not
			// stop until a line or end of stream arrives.
			_bexit = true;
		}

		/**
		 * 実行ループ。<BR>
		 */
		public void run() {
			try {
				String commandline;
				BufferedReader reader;

				// The readers form a stack: lines are always read from the last one, and System.in
				// is the bottom entry.
				_inputreader.add(
						new BufferedReader(new InputStreamReader(System.in)));

				for ( ; (!_bexit); ) {
					// プロンプト出力
					Console.out.print( _processes_manager.getID() + "% " );
					Console.out.flush();

					commandline = null;

					// When the top reader reaches end of stream, it is removed and the next one
					// down is tried. Once the System.in reader is removed, get(size-1) throws, and
					// the catch below ends the thread.
					for ( ; (commandline == null); ) {
						reader = _inputreader.get(_inputreader.size()-1);

						commandline = reader.readLine();
						if ( commandline == null ) {
							_inputreader.remove(_inputreader.size()-1);
						}
					}

					// Lines read while a reader sits above the System.in one are echoed after the
					// prompt; lines typed at the console are not.
					if ( _inputreader.size() != 1 ) {
						Console.out.println( commandline );
					}

					runCommand(commandline);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * コマンドを実行する。<br>
		 */
		private void runCommand(String commandline) {
			StringTokenizer tokenizer;
			String command;

			// Only the first whitespace-separated token counts, matched without regard to case;
			// blank lines do nothing, and any further tokens are ignored. "quit", "exit" and
			// "shutdown" are equivalent.
			tokenizer = new StringTokenizer(commandline);
			if ( tokenizer.hasMoreTokens() ) {
				command = tokenizer.nextToken();

				if ( command.equalsIgnoreCase("status") ) {
					for ( int i = 0;
							i < _processes_manager.getProcessNum();
							i++ ) {
						// Status output goes to System.out, while the prompt and error text go to
						// Console.out.
						System.out
							.println("--------------------");
						System.out.println(
								_processes_manager.getProcessManager(i)
										.toString());
					}
				}
				else if ( command.equalsIgnoreCase("quit") ) {
					shutdown();
				}
				else if ( command.equalsIgnoreCase("exit") ) {
					shutdown();
				}
				else if ( command.equalsIgnoreCase("shutdown") ) {
					shutdown();
				}
				else {
					Console.out.println("Unknown command: " + command);
				}
			}
		}
	}

	/**
	 * コンフィギュレーション要素から情報の読み込みを行う（旧フォーマット）。<br>
	 *
	 * @param	rootElem	ルートエレメント
	 * @throws	AFRMException エレメント検出例外<br>
	 *						configurationファイルに於いて規定のエレメントが見付からなかった
	 */
	private void loadOldConfigure(Element rootElem) throws AFRMException {
		try {
			List<Element> processList;
			List<Element> paramList;
			Iterator<Element> paramit;
			Element processElem, workElem, paramElem,
					controlElem, configElem, processesElem, logconfElem;
			String id, timeout, maxdeadcount, poolcount, maxconnect,
					queuesize, classname, name, value, watchinterval, logfilename;
			String enable;
			boolean logforce;

			// 名前空間を定義
			Namespace ns = Namespace.getNamespace("http://www.pelvonia.com/asteria/iframework");

			// configuration要素を取得
			configElem = rootElem.getChild("Configuration", ns);

			// The old format sets only the log file and the force flag. It has no logger class,
			// standalone section, manager or statistics attributes.
			if ( configElem != null ) {
				// config/logconf要素を取得
				logconfElem = configElem.getChild("LogConf", ns);

				if ( logconfElem != null ) {
					// config/logconf/text要素を取得
					logfilename = logconfElem.getText();
					if ( logfilename != null && logfilename.length() > 0 ) {
						_logfilename = logfilename;
					}

					// config/logconf@force属性を取得
					logforce = new Boolean (
								logconfElem.getAttributeValue("force")).booleanValue();

					_logforce = logforce;
				}
			}

			// processes要素を取得
			processesElem = rootElem.getChild("Processes", ns);
			if ( processesElem != null ) {
				// Processes@watchinterval属性を取得
				watchinterval = processesElem.getAttributeValue("watchinterval");
				// A non-numeric, zero or negative watchinterval is ignored, and the previous value
				// (2000 ms by default) is kept.
				if ( watchinterval != null ) {
					try {
						long n = Long.parseLong(watchinterval);
						if ( n > 0 ) {
							_processwatch_interval = n;
						}
					}
					catch ( NumberFormatException e ) {
						// NOP
					}
				}

				// processes要素配下のprocess要素群を列挙
				processList = processesElem.getChildren("Process", ns);
				if ( ( processList != null ) && ( processList.size() > 0 ) ) {
					// 処理数を設定
					int count = 0;
					// First pass: counts the enabled processes so the manager can be sized. A
					// process is disabled only when enable is exactly "false" or "off" in any
					// case. Example: "FALSE" counts as enabled because the "false" test is
					// case-sensitive, while "OFF" is disabled.
					for (Iterator<Element> it1 = processList.iterator(); it1.hasNext();) {
					    processElem = it1.next();
						enable = processElem.getAttributeValue("enable");
						if ( (enable == null) || (enable.length() == 0) ||
								(!(enable.equals("false") || enable.equalsIgnoreCase("off"))) ) {
							count++;
						} else {
							continue;
						}
					}
					// Sizing comes before the second pass. i advances only for enabled processes,
					// so they fill slots 0 to count-1 with no gaps.
					_processes_manager.setProcessNum( count );

					// 処理数実行
					int i = 0;
					for (Iterator<Element> it1 = processList.iterator();
							it1.hasNext();) {
						processElem = it1.next();

						// 無効な場合はすっとばす
						enable = processElem.getAttributeValue("enable");
						if ( (enable == null) || (enable.length() == 0) ||
								(!(enable.equals("false") || enable.equalsIgnoreCase("off"))) ) {
							// NOP
						} else {
							continue;
						}

		                // process@属性を取得
						id = processElem.getAttributeValue("id");
						timeout = processElem.getAttributeValue("timeout");
						maxdeadcount = processElem.getAttributeValue("maxdeadcount");
						queuesize = processElem.getAttributeValue("queuesize");

						// process@id必須
						if ( ( id == null ) || ( id.length() == 0 ) ) {
							// A missing id aborts the whole load; the AFRMException is rethrown
							// unchanged by the catch at the end.
							throw new AFRMException(
									"Invalid 'Process' element: need 'id' attribute.");
						}
		                
						// Unparsable numbers are silently replaced by their defaults: 0 for
						// timeout and maxdeadcount, 64 for queuesize.
						long ntimeout = 0;
						if ( timeout != null && timeout.length() > 0 ) {
							try {
								ntimeout = Long.parseLong(timeout);
							}
							catch ( NumberFormatException e ) {
								// NOP
							}
						}

						int nmaxdeadcount = 0;
						if ( maxdeadcount != null && maxdeadcount.length() > 0 ) {
							try {
								nmaxdeadcount = Integer.parseInt(maxdeadcount);
							}
							catch ( NumberFormatException e ) {
								// NOP
							}
						}

						int nqueuesize = 64;
						if ( queuesize != null && queuesize.length() > 0 ) {
							try {
								nqueuesize = Integer.parseInt(queuesize);
								// A negative queue size falls back to 64, while 0 is accepted as
								// given.
								if ( nqueuesize < 0 ) {
									nqueuesize = 64;
								}
							}
							catch ( NumberFormatException e ) {
								// NOP
							}
						}

						// 設定項目に従った処理マネージャを作成
						ProcessManager pman = _processes_manager.createProcessManager(id);

						// controle要素を取得
						controlElem = processElem.getChild("Control", ns);
						if ( controlElem != null ) {
							// process/control@属性を取得
							poolcount = controlElem.getAttributeValue("poolcount");
							maxconnect = controlElem.getAttributeValue("maxconnect");
							classname = controlElem.getAttributeValue("class");
							timeout = controlElem.getAttributeValue("timeout");

							// process/control@class属性必須
							if ( ( classname == null ) || ( classname.length() == 0 ) ) {
								throw new AFRMException(
										"Invalid 'Control' element: need 'class' attribute.");
							}

							// accepterManagerを作成
							long antimeout = ntimeout;
							// A Control timeout overrides the process timeout; otherwise the
							// process value is inherited.
							if ( timeout != null && timeout.length() > 0 ) {
								try {
									antimeout = Long.parseLong(timeout);
								}
								catch ( NumberFormatException e ) {
									// NOP
								}
							}
							AccepterManager aman = pman.createAccepterManager(classname, antimeout);
							aman.setMaxDeadCount(nmaxdeadcount);

							// Pool and max counts are set only when the attribute is present; a
							// present but unparsable value becomes 1.
							if ( poolcount != null && poolcount.length() > 0 ) {
								int npoolcount = 1;
								try {
									npoolcount = Integer.parseInt(poolcount);
								}
								catch ( NumberFormatException e ) {
									// NOP
								}
								aman.setThreadPoolCount(npoolcount);
							}

							if ( maxconnect != null && maxconnect.length() > 0 ) {
								int nmaxcount = 1;
								try {
									nmaxcount = Integer.parseInt(maxconnect);
								}
								catch ( NumberFormatException e ) {
									// NOP
								}
								aman.setThreadMaxCount(nmaxcount);
							}

							pman.setAccepterManager(aman);

							// accepterに渡すパラメータ情報を取得
							paramList = controlElem.getChildren("Param", ns);
							// In this format every parameter is passed as its element text, even
							// when the element has children.
							if ( ( paramList != null ) && ( paramList.size() > 0 ) )  {
								paramit = paramList.iterator();

								while ( paramit.hasNext() )  {
									// param要素を取得
									paramElem = paramit.next();

									// param@name属性を取得
									name = paramElem.getAttributeValue("name");

									// param/text要素を取得
									value = paramElem.getText();

									if ( ( name != null ) && ( name.length() > 0 ) ) {
										aman.setParameter(name, value);
									}
								}
							}

						} else {
							// Control and Work are both required; a missing one aborts the load.
							throw new AFRMException(
								"Invalid 'Process' element: need 'Control' element.");
						}

						// work要素を取得
						workElem = processElem.getChild("Work", ns);
						if ( workElem != null ) {
							// process/work@属性を取得
							poolcount = workElem.getAttributeValue("poolcount");
							maxconnect = workElem.getAttributeValue("maxconnect");
							classname = workElem.getAttributeValue("class");
							timeout = workElem.getAttributeValue("timeout");

							// process/work@class属性必須
							if ( ( classname == null ) || ( classname.length() == 0 ) ) {
								throw new AFRMException(
										"Invalid 'Control' element: need 'class' attribute.");
							}

							// workerManagerを作成
							long wntimeout = ntimeout;
							if ( timeout != null && timeout.length() > 0 ) {
								try {
									wntimeout = Long.parseLong(timeout);
								}
								catch ( NumberFormatException e ) {
									// NOP
								}
							}
							WorkerManager wman = pman.createWorkerManager(classname, wntimeout);
							wman.setMaxDeadCount(nmaxdeadcount);

							if ( poolcount != null && poolcount.length() > 0 ) {
								int npoolcount = 1;
								try {
									npoolcount = Integer.parseInt(poolcount);
								}
								catch ( NumberFormatException e ) {
									// NOP
								}
								wman.setThreadPoolCount(npoolcount);
							}

							if ( maxconnect != null && maxconnect.length() > 0 ) {
								int nmaxcount = 1;
								try {
									nmaxcount = Integer.parseInt(maxconnect);
								}
								catch ( NumberFormatException e ) {
									// NOP
								}
								// A positive license limit caps the worker maximum. Example: limit
								// 8 with max 16 gives 8. With the initial -1 there is no cap.
								if ( ( _license_workerthreadmax > 0 )
										&& ( _license_workerthreadmax < nmaxcount ) ) {
									nmaxcount = _license_workerthreadmax;
								}
								wman.setThreadMaxCount(nmaxcount);
							}

							pman.setWorkerManager(wman);

							// workerに渡すパラメータ情報を取得
							paramList = workElem.getChildren("Param", ns);
							if ( ( paramList != null ) && ( paramList.size() > 0 ) )  {
								paramit = paramList.iterator();

								while ( paramit.hasNext() )  {
									// param要素を取得
									paramElem = paramit.next();

									// param@name属性を取得
									name = paramElem.getAttributeValue("name");

									// param/text要素を取得
									value = paramElem.getText();

									if ( ( name != null ) && ( name.length() > 0 ) ) {
										wman.setParameter(name, value);
									}
								}
							}
						} else {
							throw new AFRMException(
									"Invalid 'Process' element: need 'Work' element.");
						}

						// ワークキューを作成
						if ( ( _license_queuesizemax > 0 )
								&& ( _license_queuesizemax < nqueuesize ) ) {
							nqueuesize = _license_queuesizemax;
						}
						// The old format always passes 0 as the second queue argument, where the
						// new format passes warnqueuesize, which defaults to -1.
						pman.setWorkInfoQueue(nqueuesize, 0);

						// 処理マネージャをProcessesManagerに格納
						_processes_manager.setProcessManager(i, pman);

						i++;
					}
				}
			}
		}
		catch ( AFRMException e ) {
			throw e;
		}
		catch ( Exception e ) {
			// Any other exception, such as a runtime error from a manager setter, is wrapped, so
			// callers only ever see AFRMException.
			throw new AFRMException(e);
		}
	}

	/**
	 * コンフィギュレーションファイルから情報の読み込みを行う。<br>
	 *
	 * @param	filename	コンフィギュレーションファイル名
	 * @throws	AFRMException コンフィギュレーション読み込み例外<br>
	 *						コンフィギュレーションファイルが読み込めなかった
	 */
	private void loadConfigure(
						String filename) throws AFRMException {
		try {
			SAXBuilder builder;
			List<Element> processList;
			List<Element> paramList;
			List<Element> paramChildElem;
			List<Element> allowhostlist;
			Iterator<Element> it, paramit;
			Element rootElem, processElem, workElem, accepterElem,
				paramElem, controlElem, standaloneElem, processesElem,
				logconfElem, allowhostElem;
			String id, timeout, endtimeout, maxdeadcount, poolcount, maxconnect, addthread,
				queuesize, warnqueuesize, classname, name, value, watchinterval, logclass,
				logfilename, statistics, process_id;
			String controlPort;
			String manager, hostname, enable, ignoredeadlist;
			boolean logforce;

			// ファイルからドキュメントを作成
            Element rootElem1 = null;
			// The stream comes from ResourceManager and is closed by try-with-resources once
			// parsing ends. The parser does not validate, does not resolve external general or
			// parameter entities, and does not load an external DTD.
			try (InputStream is = ResourceManager.getInstance().getResourceStreamByFileName(filename, null)) {
				builder = new SAXBuilder(new XMLReaderSAX2Factory(false,
						"org.apache.xerces.parsers.SAXParser"));
				// 外部エンティティ・外部DTDを読み込まない
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// コンフィギュレーションファイルのルート要素を取得
				rootElem1 = builder.build(is).getRootElement();
			}
			rootElem = rootElem1;

			// ルート要素が旧フォーマットか判定
			if (rootElem.getName().equals("iFramework") &&
					rootElem.getNamespaceURI().equals("http://www.pelvonia.com/asteria/iframework")) {
				// 旧フォーマットと判断
				loadOldConfigure(rootElem);
				return;
			}

			// 名前空間を定義
			Namespace ns = Namespace.getNamespace("http://www.pelvonia.com/asteria/framework");

			// config/logconf要素を取得
			logconfElem = rootElem.getChild("logconf", ns);

			if ( logconfElem != null ) {
				// config/logconf/text要素を取得
				logfilename = logconfElem.getText();
				if ( logfilename != null && logfilename.length() > 0 ) {
					_logfilename = logfilename;
				}

				// config/logconf@force属性を取得
				logforce = new Boolean (
							logconfElem.getAttributeValue("force")).booleanValue();
				_logforce = logforce;

				// config/logconf@class属性を取得
				logclass = logconfElem.getAttributeValue("class");
				// A logger class forces run to reconfigure the Logger even when the file name is
				// unchanged.
				if ( logclass != null && logclass.length() > 0 ) {
					_logclassname = logclass;
				}
			}

			// スタンドアロンモードか判定
			standaloneElem = rootElem.getChild("standalone", ns);
			// An empty standalone element is enough to turn on standalone mode and the control
			// server on the default port 29899.
			if ( standaloneElem != null ) {
				_standalone_enable = true;
				process_id = standaloneElem.getAttributeValue("name");
				if ( process_id != null && process_id.length() > 0 ) {
					_process_id = process_id;
					// The name replaces the process id here, and run reinitializes the Logger
					// because of the change.
					_processes_manager.setID(_process_id);
				}
				
				controlElem = standaloneElem.getChild("control", ns);
				if ( controlElem != null ) {
					controlPort = controlElem.getAttributeValue("port");
					if ( controlPort != null && controlPort.length() > 0 ) {
						// The port is parsed without a local catch: a non-numeric value throws
						// NumberFormatException, which the outer catch wraps, and the whole
						// configuration load fails.
						_control_port = Integer.parseInt(controlPort);
					}
			
					// standalone/control/allowhost要素を取得
					allowhostlist = controlElem.getChildren("allowhost", ns);
					if ( ( allowhostlist != null ) && ( ! allowhostlist.isEmpty() ) ) {
						for ( it = allowhostlist.iterator(); it.hasNext(); ) {
							allowhostElem = it.next();
							hostname = allowhostElem.getAttributeValue("name");
							if ( ( hostname != null ) && ( hostname.length() > 0 ) ) {
								_control_allow.add(hostname);
							}
						}
					}
				}
			}

			// processes要素を取得
			processesElem = rootElem.getChild("processes", ns);
			if ( processesElem != null ) {
				// processes@manager属性を取得
				manager = processesElem.getAttributeValue("manager");
				if ( manager != null && manager.length() > 0 ) {
					_processes_manager.setExternalManager(manager);
				}

				// Processes@watchinterval属性を取得
				watchinterval = processesElem.getAttributeValue("watchinterval");
				if ( watchinterval != null ) {
					try {
						long n = Long.parseLong(watchinterval);
						if ( n > 0 ) {
							_processwatch_interval = n;
						}
					}
					catch ( NumberFormatException e ) {
						// NOP
					}
				}

				// Processes@statistics属性を取得
				statistics = processesElem.getAttributeValue("statistics");
				// Statistics are turned on only by "true" or "on" in any case; any other value
				// leaves them as they were.
				if ( ( statistics != null ) &&
						( statistics.equalsIgnoreCase("true") ||
							statistics.equalsIgnoreCase("on") ) ) {
					_processes_manager.setStatistics(true);
				}

				// processes要素配下のprocess要素群を列挙
				processList = processesElem.getChildren("process", ns);
				if ( ( processList != null ) && ( processList.size() > 0 ) ) {
					// 処理数を設定
					int count = 0;
					for (Iterator<Element> it1 = processList.iterator(); it1.hasNext();) {
					    processElem = it1.next();
						enable = processElem.getAttributeValue("enable");
						// Same two-pass scheme and enable rule as the old format: disabled only
						// for "false" or "off", with "false" compared case-sensitively.
						if ( (enable == null) || (enable.length() == 0) ||
								(!(enable.equals("false") || enable.equalsIgnoreCase("off"))) ) {
							count++;
						} else {
							continue;
						}
					}
					_processes_manager.setProcessNum( count );

					// 処理数実行
					int i = 0;
					for (Iterator<Element> it1 = processList.iterator();
							it1.hasNext();) {
					    processElem = it1.next();
						// 無効な場合はすっとばす
						enable = processElem.getAttributeValue("enable");
						if ( (enable == null) || (enable.length() == 0) ||
								(!(enable.equals("false") || enable.equalsIgnoreCase("off"))) ) {
							// NOP
						} else {
							continue;
						}
						// process@属性を取得
						id = processElem.getAttributeValue("id");
						timeout = processElem.getAttributeValue("timeout");
						endtimeout = processElem.getAttributeValue("endtimeout");
						maxdeadcount = processElem.getAttributeValue("maxdeadcount");
						queuesize = processElem.getAttributeValue("queuesize");
						warnqueuesize = processElem.getAttributeValue("warnqueuesize");
						ignoredeadlist = processElem.getAttributeValue("ignoredeadlist");
	
						// process@id必須
						if ( ( id == null ) || ( id.length() == 0 ) ) {
							throw new AFRMException(
									"Invalid 'Process' element: need 'id' attribute.");
						}
	
						long ntimeout = 0;
						if ( timeout != null && timeout.length() > 0 ) {
							try {
								ntimeout = Long.parseLong(timeout);
							}
							catch ( NumberFormatException e ) {
								// NOP
							}
						}
	
						int nendtimeout = 0;
						if ( endtimeout != null && endtimeout.length() > 0 ) {
							try {
								nendtimeout = Integer.parseInt(endtimeout);
							}
							catch ( NumberFormatException e ) {
								// NOP
							}
						}
		
						int nmaxdeadcount = 0;
						if ( maxdeadcount != null && maxdeadcount.length() > 0 ) {
							try {
								nmaxdeadcount = Integer.parseInt(maxdeadcount);
							}
							catch ( NumberFormatException e ) {
								// NOP
							}
						}
	
						int nqueuesize = 64;
						if ( queuesize != null && queuesize.length() > 0 ) {
							try {
								nqueuesize = Integer.parseInt(queuesize);
								if ( nqueuesize < 0 ) {
									nqueuesize = 64;
								}
							}
							catch ( NumberFormatException e ) {
								// NOP
							}
						}

						// -1 is the warning-size default when the attribute is missing or
						// unparsable.
						int nwarnqueuesize = -1;
						if ( warnqueuesize != null && warnqueuesize.length() > 0 ) {
							try {
								nwarnqueuesize = Integer.parseInt(warnqueuesize);
							}
							catch ( NumberFormatException e ) {
								// NOP
							}
						}
	
						// 設定項目に従った処理マネージャを作成
						ProcessManager pman = _processes_manager.createProcessManager(id);
						// Any present value other than exactly "false" or "off" turns this on, and
						// the comparison is case-sensitive. Example: "OFF" enables it.
						if ( ( ignoredeadlist != null )
								&& !(ignoredeadlist.equals("false") || ignoredeadlist.equals("off")) ) {
							pman.setIgnoreDeadList( true );
						}
												
						// accepter要素を取得
						accepterElem = processElem.getChild("accepter", ns);
						AccepterManager aman;
						if ( accepterElem != null ) {
							// process/accpter@属性を取得
							poolcount = accepterElem.getAttributeValue("pool");
							maxconnect = accepterElem.getAttributeValue("max");
							classname = accepterElem.getAttributeValue("class");
							timeout = accepterElem.getAttributeValue("timeout");
							endtimeout = accepterElem.getAttributeValue("endtimeout");
	
							// process/accepter@class属性必須
							if ( ( classname == null ) || ( classname.length() == 0 ) ) {
								throw new AFRMException(
										"Invalid 'accepter' element: need 'class' attribute.");
							}
	
							// accepterManagerを作成
							long antimeout = ntimeout;
							if ( timeout != null && timeout.length() > 0 ) {
								try {
									antimeout = Long.parseLong(timeout);
								}
								catch ( NumberFormatException e ) {
									// NOP
								}
							}
	
							// The accepter endtimeout overrides the process endtimeout the same
							// way timeout does; otherwise it inherits.
							int anendtimeout = nendtimeout;
							if ( endtimeout != null && endtimeout.length() > 0 ) {
								try {
									anendtimeout = Integer.parseInt(endtimeout);
								}
								catch ( NumberFormatException e ) {
									// NOP
								}
							}
	
							aman = pman.createAccepterManager(classname, antimeout);
							aman.setMaxDeadCount(nmaxdeadcount);
							aman.setThreadEndTimeout(anendtimeout);
		
							if ( poolcount != null && poolcount.length() > 0 ) {
								int npoolcount = 1;
								try {
									npoolcount = Integer.parseInt(poolcount);
								}
								catch ( NumberFormatException e ) {
									// NOP
								}
								aman.setThreadPoolCount(npoolcount);
							}
	
							if ( maxconnect != null && maxconnect.length() > 0 ) {
								int nmaxcount = 1;
								try {
									nmaxcount = Integer.parseInt(maxconnect);
								}
								catch ( NumberFormatException e ) {
									// NOP
								}
								aman.setThreadMaxCount(nmaxcount);
							}
	
							pman.setAccepterManager(aman);
	
							// accepterに渡すパラメータ情報を取得
							paramList = accepterElem.getChildren("param", ns);
							if ( ( paramList != null ) && ( paramList.size() > 0 ) )  {
								paramit = paramList.iterator();
	
								while ( paramit.hasNext() )  {
									// param要素を取得
									paramElem = paramit.next();
	
									// param@name属性を取得
									name = paramElem.getAttributeValue("name");
									if ( ( name != null ) && ( name.length() > 0 ) ) {
										// param子要素をチェック
										paramChildElem = paramElem.getChildren();
										// A param with child elements is passed as the Element
										// itself, and one without children as its text. Example:
										// <param name="a"><x/></param> passes the element, and
										// <param name="a">v</param> passes "v".
										if ( ( paramChildElem != null ) && ( paramChildElem.size() > 0 ) ) {
											// 子要素有り
											aman.setParameter(name, paramElem);
										} else {
											// 子要素無し
											// param/text要素を取得
											value = paramElem.getText();
											aman.setParameter(name, value);
										}
									}
								}
							}

						} else {
							throw new AFRMException(
								"Invalid 'process' element: need 'accepter' element.");
						}
	
						// work要素を取得
						workElem = processElem.getChild("worker", ns);
						WorkerManager wman;
						if ( workElem != null ) {
							// process/work@属性を取得
							poolcount = workElem.getAttributeValue("pool");
							maxconnect = workElem.getAttributeValue("max");
							addthread = workElem.getAttributeValue("add");
							classname = workElem.getAttributeValue("class");
							timeout = workElem.getAttributeValue("timeout");
							endtimeout = workElem.getAttributeValue("endtimeout");
	
							// process/work@class属性必須
							if ( ( classname == null ) || ( classname.length() == 0 ) ) {
								throw new AFRMException(
										"Invalid 'worker' element: need 'class' attribute.");
							}
	
							long wntimeout = ntimeout;
							if ( timeout != null && timeout.length() > 0 ) {
								try {
									wntimeout = Long.parseLong(timeout);
								}
								catch ( NumberFormatException e ) {
									// NOP
								}
							}
	
							int wnendtimeout = nendtimeout;
							if ( endtimeout != null && endtimeout.length() > 0 ) {
								try {
									wnendtimeout = Integer.parseInt(endtimeout);
								}
								catch ( NumberFormatException e ) {
									// NOP
								}
							}
	
							// workerManagerを作成
							wman = pman.createWorkerManager(classname, wntimeout);
							wman.setMaxDeadCount(nmaxdeadcount);
							wman.setThreadEndTimeout(wnendtimeout);
		
							if ( poolcount != null && poolcount.length() > 0 ) {
								int npoolcount = 1;
								try {
									npoolcount = Integer.parseInt(poolcount);
								}
								catch ( NumberFormatException e ) {
									// NOP
								}
								wman.setThreadPoolCount(npoolcount);
							}
	
							if ( maxconnect != null && maxconnect.length() > 0 ) {
								int nmaxcount = 1;
								try {
									nmaxcount = Integer.parseInt(maxconnect);
								}
								catch ( NumberFormatException e ) {
									// NOP
								}
								if ( ( _license_workerthreadmax > 0 )
										&& ( _license_workerthreadmax < nmaxcount ) ) {
									nmaxcount = _license_workerthreadmax;
								}
								wman.setThreadMaxCount(nmaxcount);
							}

							// The worker add count is read only in this format. An unparsable
							// value leaves the count unset instead of using a default.
							if ( addthread != null && addthread.length() > 0 ) {
								try {
									int naddthread = Integer.parseInt(addthread);
									wman.setThreadAddCount(naddthread);
								}
								catch ( NumberFormatException e ) {
									// NOP
								}
							}
	
							pman.setWorkerManager(wman);
	
							// workerに渡すパラメータ情報を取得
							paramList = workElem.getChildren("param", ns);
							if ( ( paramList != null ) && ( paramList.size() > 0 ) )  {
								paramit = paramList.iterator();
	
								while ( paramit.hasNext() )  {
									// param要素を取得
									paramElem = paramit.next();
	
									// param@name属性を取得
									name = paramElem.getAttributeValue("name");
	
									if ( ( name != null ) && ( name.length() > 0 ) ) {
										// param子要素をチェック
										paramChildElem = paramElem.getChildren();
										if ( ( paramChildElem != null ) && ( paramChildElem.size() > 0 ) ) {
											// 子要素有り
											wman.setParameter(name, paramElem);
										} else {
											// 子要素無し
											// param/text要素を取得
											value = paramElem.getText();
											wman.setParameter(name, value);
										}
									}
								}
							}
						} else {
							throw new AFRMException(
									"Invalid 'process' element: need 'worker' element.");
						}

						// ワークキューを作成
						if ( ( _license_queuesizemax > 0 )
								&& ( _license_queuesizemax < nqueuesize ) ) {
							nqueuesize = _license_queuesizemax;
						}
						// Queue size goes through the same license cap as in the old format, and
						// the warning size is passed alongside it.
						pman.setWorkInfoQueue(nqueuesize, nwarnqueuesize);
	
						// 処理マネージャをProcessesManagerに格納
						_processes_manager.setProcessManager(i, pman);
	
						// process@manager属性を取得
						manager = processElem.getAttributeValue("manager");
						// The manager attributes are applied after pman is stored. accepterElem
						// and workElem cannot be null here, because their absence threw earlier.
						if ( manager != null && manager.length() > 0 ) {
							pman.setExternalManager(manager);
						}
	
						// accepter@manager属性を取得
						manager = accepterElem.getAttributeValue("manager");
						if ( manager != null && manager.length() > 0 ) {
							aman.setExternalManager(manager);
						}
	
						// worker@manager属性を取得
						manager = workElem.getAttributeValue("manager");
						if ( manager != null && manager.length() > 0 ) {
							wman.setExternalManager(manager);
						}
	
						// process@statistics属性を取得
						statistics = processElem.getAttributeValue("statistics");
						if ( ( statistics != null ) &&
								( statistics.equalsIgnoreCase("true") ||
									statistics.equalsIgnoreCase("on") ) ) {
							pman.setStatistics(true);
						}
						
						i++;
					}
				}
			}
		}
		catch ( AFRMException e ) {
			throw e;
		}
		catch ( Exception e ) {
			throw new AFRMException(e);
		}
	}

	/**
	 * コントロールサーバ。<BR>
	 *
	 */
	class ControlServer extends Thread {

		/** コントロールサーバ停止フラグ。 */
		private volatile boolean _exit = false;

		/** コマンドプロバイダ。 */
		private ICommandProvider _commandProvider = new ProcessServantCommandProvider(new CommandProvider());

		/** サーバソケット。 */
        private ServerSocket _serverSocket;

        /** サーバソケット用の排他オブジェクト。 */
		private Object _serverSocketMutex = new Object();

		/** アクセスを許可するホストのリスト。 */
		private HostGroup _allowHost = new HostGroup();

		/**
		 * コントロールサーバを生成する。<br>
		 *
		 * @param	port	ポート
		 */
		public ControlServer( int port ) throws AFRMException {
			// The loopback address is allowed before the socket is opened. The ServerSocket binds
			// the port on all interfaces, so access is limited only by the host check in run. Any
			// failure is reported as AFRMException.
			try{
				// localhostは必ず含める
				_allowHost.add( InetAddress.getByName( null ) );
				
				_serverSocket = new ServerSocket(port);
			}catch( Exception e ){
				throw new AFRMException( "Can not open control server", e );
			}
		}

		/**
		 * 許可するホストを設定する。<br>
		 *
		 * @param	hostname	ホスト名またはIP
		 */
		public void addAllowHost( String hostname ){
			_allowHost.add(hostname);
		}

		/**
		 * コントロールサーバを終了させる。<br>
		 */
		public void exit() {
			// The flag is set first, then the socket is closed under the mutex. A blocked accept
			// throws, and the loop re-reads the flag. Because the mutex is also held while a
			// command is handled, exit waits for the current command to finish.
			_exit = true;
			synchronized (_serverSocketMutex) {
				if ( _serverSocket != null ) {
					try {
						_serverSocket.close();
					}
					catch ( Exception e ) {
						// NOP
					}
					_serverSocket = null;
				}
			}
		}

		/**
		 * 実行ループ。<BR>
		 */
		public void run() {
			// コマンド通信
			Socket acceptSocket;
			InputCommand icom;
			OutputCommand ocom;
			String command, result, option;

			for ( ; (!_exit); ) {
				acceptSocket = null;
				try {
					// If exit has already nulled the socket, this line throws; the catch swallows
					// it, and the loop ends on the flag.
					acceptSocket = _serverSocket.accept();
					
					// アクセス元のチェック
					// 見つからなかったら捨てる
					if( ! _allowHost.contains( acceptSocket.getInetAddress() ) ){
						// Hosts not in the list are dropped without a reply; continue still runs
						// the finally block, which closes the socket.
						continue;
					}
					
                    synchronized (_serverSocketMutex) {
	                    // コマンドを読み出す
						icom = new InputCommand(acceptSocket);
						// One command is read per connection, and the connection is closed after
						// the single reply.
						icom.read();

						// X-ACF-Commandを取り出す
						command = icom.get("X-ACF-Command");
						if (command != null) {
							_logger.debug(9018, command);

							// X-ACF-Optionを取り出す
							option = icom.get("X-ACF-Option");
							result = "Unknown";

							// getID is answered directly with the current process id without going
							// through the command provider.
							if ( command.equals("getID") ) {
								result = _process_id;
							}
							else {
								// コマンド処理
								try {
									// The provider wraps its own CommandProvider. An exception or
									// a null result is reported as "Unknown".
									result = 
										_commandProvider.run(command, option, icom.getMap());
								}
								catch ( Exception e ) {
									// NOP
								}

								if ( result == null ) {
									result = "Unknown";
								}
							}
							// 返信
							ocom = new OutputCommand(acceptSocket);
							ocom.put("X-ACF-Result", result);
							ocom.write();
						}
						else {
							// エラーを返す
							ocom = new OutputCommand(acceptSocket);
							ocom.put("X-ACF-Result", "Unknown");
							ocom.write();
						}
					}
				}
				catch ( Exception e ) {
					// NOP
				}
				finally {
					if ( acceptSocket != null ) {
						try {
							acceptSocket.close();
						}
						catch ( Exception e ) {
							// NOP
						}
					}
				}
			}

			// Closes the socket here as well, in case the loop ended with the socket still open;
			// the mutex keeps this from racing with exit.
			synchronized (_serverSocketMutex) {
				if ( _serverSocket != null ) {
					try {
						_serverSocket.close();
					}
					catch ( Exception e ) {
						// NOP
					}
					_serverSocket = null;
				}
			}
		}
	}
}
