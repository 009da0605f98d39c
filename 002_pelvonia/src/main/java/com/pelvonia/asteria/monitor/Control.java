/*
 * Sends control commands to a process controller over TCP and interprets its replies. Static
 * default host and port are set when the class loads, from the control element of the
 * configuration file. They can be changed by the static setters or by the -host: and -port:
 * arguments of main, and each instance copies them at construction unless given an explicit
 * address. Every operation goes through the seven-argument postCommand, which opens one socket per
 * command, writes X-ACF-Command plus option headers, reads the reply and closes the socket.
 * Wrappers then read X-ACF-Result and either compare it to "OK" or map it through ProcessStatus to
 * an integer code. main parses arguments, checks the command, dispatches it, and for shutdown
 * polls process statuses until they stop and the controller stops answering list.
 */
package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.log.MessageFile;
import com.pelvonia.asteria.monitor.util.Base64;
import com.pelvonia.asteria.monitor.util.InputCommand;
import com.pelvonia.asteria.monitor.util.OutputCommand;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;

/**
 * プロセスコントローラポートへ通知コマンドを発行するクラスです.
 */
public class Control {

	// ステータスコード
	public static final int STATUS_ERROR = -1;
	/**
	 * 2 * 0 evaluates to 0, so unknown is 0. getStatus returns these codes through convertStatus,
	 * and main uses them as the exit status for a single-id status query.
	 */
	public static final int STATUS_UNKNOWN = 2 * 0;
	public static final int STATUS_START_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_STOP_PENDING = 3;
	public static final int STATUS_STOPPED = 4;
	public static final int STATUS_DOWN = 5;

	// ステータスコード (Forward)
	public static final int FSTATUS_UNKNOWN = -1;
	/**
	 * These expressions evaluate to 0, 90, 91, 92, 93, 94 and 99. None of these constants is
	 * referenced elsewhere in this class.
	 */
	public static final int FSTATUS_START = 2 * 0;
	public static final int FSTATUS_START_PENDING = 1;
	public static final int FSTATUS_RUNNING = 2;
	public static final int FSTATUS_STOP_START = 2 * 45;
	public static final int FSTATUS_STOP_WAIT_ACCEPTER_STOPPED = 2 * 45 + 1;
	public static final int FSTATUS_STOP_WAIT_QUEUE_EMPTY = 2 * 46;
	public static final int FSTATUS_STOP_WAIT_WORKER_WAIT = 2 * 46 + 1;
	public static final int FSTATUS_STOP_WAIT_WORKER_STOPPED = 2 * 47;
	public static final int FSTATUS_DONE = 2 * 49 + 1;

	/**
	 * 例外のスタックトレースを出力するかどうかを決定するシステムプロパティのキーです.
	 */
	private static final String SHOW_ERROR_KEY =
			Control.class.getName() + ".showError";

	// addr
	private static String _host = "localhost";
	/**
	 * Shared default read by the no-argument constructor and the three-argument postCommand. A
	 * Control built before a change keeps the port it copied.
	 */
	private static int _port;

	/**
	 * 例外のスタックトレースを出力するかどうかです.
	 */
	private static final boolean _isShowError;

	// インスタンスの接続先とタイムアウト
	private String _private_host;
	private int _private_port;
	/**
	 * A negative value makes postCommand use the plain Socket constructor instead of connect with
	 * a timeout.
	 */
	private int _connect_timeout = -1;
	/**
	 * Read timeout in milliseconds, passed both to setSoTimeout and to InputCommand. 60000 matches
	 * what the static three-argument postCommand always uses.
	 */
	private int _so_timeout = 60000;

	static {
		// Set before the try, so any failure while reading the configuration leaves this fallback
		// port in place.
		_port = 29899;

		/***************************************************
		 * 　設定ファイルからコントロールポートを読み込む
		 ***************************************************/
		_isShowError = Boolean.valueOf(
				System.getProperty(SHOW_ERROR_KEY, "false"));
		// Any exception is caught and printed, so class loading never fails here and _port keeps
		// its last assigned value. Possible causes include a missing resource, a parse error, a
		// null root or a non-numeric port.
		try {
			String defprop;
			defprop = Main.getConfigureName();
			Element rootElem = null;
			try (InputStream is = ResourceManager.getInstance()
					.getResourceStream(defprop, null)) {
				// The false argument makes the reader non-validating, and the parser is chosen by
				// its class name.
				SAXBuilder builder = new SAXBuilder(
						new XMLReaderSAX2Factory(
								false, "org.apache.xerces.parsers.SAXParser"));
				Document document = builder.build(is);
				rootElem = document.getRootElement();
			}

			// The child is looked up in the root's own namespace, so a namespaced configuration
			// still finds its control element.
			Namespace ns = rootElem.getNamespace(); // asmon.xconf as monitor.Main reads it
			Element controlElem = rootElem.getChild("control", ns);
			if (controlElem != null) {
				// check attribute
				String controlPort = controlElem.getAttributeValue("port");
				// A missing or empty attribute keeps the current port. For example, port="30000"
				// sets _port to 30000.
				if (controlPort != null && controlPort.length() > 0) {
					_port = Integer.parseInt(controlPort);
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * コントロールオブジェクトを初期化します.<br/>
	 * デフォルトの接続先で通信を行います.<br/>
	 */
	public Control() {
		// Captures the static defaults as they are at construction time; later setMonitorAddress
		// calls do not affect this instance.
		_private_host = _host;
		_private_port = _port;
	}

	/**
	 * コントロールオブジェクトを初期化します.<br/>
	 * アドレスを指定して接続を行います.<br/>
	 * @param host 接続先ホスト名
	 * @param port 接続先ポート
	 */
	public Control(String host, int port) {
		_private_host = host;
		_private_port = port;
	}

	/**
	 * インスタンスの接続タイムアウトを設定します.<br/>
	 * @param timeout タイムアウト値(ミリ秒)
	 */
	public void setConnectTimeout(int timeout) {
		_connect_timeout = timeout;
	}

	/**
	 * インスタンスのソケットタイムアウトを設定します.<br/>
	 * @param timeout タイムアウト値(ミリ秒)
	 */
	public void setSoTimeout(int timeout) {
		_so_timeout = timeout;
	}

	/**
	 * staticなメソッドのデフォルトの接続先(host:)と(port:)を設定します.<br/>
	 * @param host ホスト名
	 * @param port ポート
	 */
	public static void setMonitorAddress(String host, int port) {
		_host = host;
		_port = port;
	}

	/**
	 * staticなメソッドのデフォルトの接続先(host:)を設定します.<br/>
	 * @param host ホスト名
	 */
	public static void setMonitorHost(String host) {
		_host = host;
	}

	/**
	 * staticなメソッドのデフォルトの接続先(port:)を設定します.<br/>
	 * @param port ポート
	 */
	public static void setMonitorPort(int port) {
		_port = port;
	}

	/**
	 * staticなメソッドのデフォルトの接続先(host:)を取得します.<br/>
	 * @return ホスト名
	 */
	public static String getMonitorHost() {
		return _host;
	}

	/**
	 * staticなメソッドのデフォルトの接続先(port:)を取得します.<br/>
	 * @return ポート
	 */
	public static int getMonitorPort() {
		return _port;
	}

	/**
	 * インスタンスメソッドからコントロールコマンドを発行します.<br/>
	 * @param command コントロールコマンド
	 * @param option オプション文字列
	 * @param map 追加属性
	 * @return リターンコマンド
	 */
	private InputCommand doPostCommand(String command, Object option,
	                                   Map<Object, Object> map)
		throws Exception {

		// Passes this instance's address and timeouts. The static three-argument overload instead
		// always uses the defaults, -1 and 60000.
		return Control.postCommand(command, option, map,
		                           _private_host, _private_port, _connect_timeout, _so_timeout);
	}

	/**
	 * インスタンスメソッドからコントロールコマンドを発行し, <br/>
	 * 戻り値の結果に対して文字列を返します.<br/>
	 * @param command コントロールコマンド
	 * @param option オプション文字列
	 * @return 結果文字列
	 */
	private String doPostCommand(String command, Object option) {

		// Every failure collapses to null, so callers cannot tell a connection error from a reply
		// without a result header. The stack trace is printed only when the system property named
		// by SHOW_ERROR_KEY is "true".
		try {
			InputCommand icom = doPostCommand(command, option, null);
			if (icom == null) {
				return null;
			}
			return icom.get("X-ACF-Result");
		}
		catch (Exception e) {
			if (_isShowError) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * 接続先とタイムアウトを指定してコントロールコマンドを発行し, <br/>
	 * 戻り値コマンドを返します.<br/>
	 * @param command コントロールコマンド
	 * @param option オプション文字列
	 * @param map 追加属性
	 * @param host ホスト名
	 * @param port ポート
	 * @param connectTimeout 接続タイムアウト(負の値の場合は指定なし)
	 * @param soTimeout ソケットタイムアウト
	 * @return 戻り値コマンド
	 */
	public static InputCommand postCommand(String command, Object option,
	                                       Map<Object, Object> map, String host, int port,
	                                       int connectTimeout, int soTimeout)
		throws Exception {
		Socket socket = null;
		InputCommand icom;
		try {
			// A timeout of 0 goes to connect, which in java.net means no limit. Only negative
			// values take the constructor path.
			if (connectTimeout >= 0) {
				socket = new Socket();
				socket.connect(new InetSocketAddress(InetAddress.getByName(host), port), connectTimeout);
			} else {
				socket = new Socket(InetAddress.getByName(host), port);
			}
			// Set before any read, so a silent peer makes the read fail with
			// SocketTimeoutException after soTimeout milliseconds instead of blocking forever.
			socket.setSoTimeout(soTimeout);

			OutputCommand ocom = new OutputCommand(socket);
			ocom.put("X-ACF-Command", command);
			if (option != null) {
				// A String goes into a single X-ACF-Option header and a String[] into indexed
				// headers. An option of any other type is not sent.
				if (option instanceof String) {
					ocom.put("X-ACF-Option", (String) option);

				}
				else if (option instanceof String[]) {
					String opt[] = (String[]) option;
					// Index 0 becomes X-ACF-Option and index i becomes X-ACF-Option followed by i.
					// Null elements are skipped without renumbering, so {id, null, "x"} sends
					// X-ACF-Option and X-ACF-Option2 but no X-ACF-Option1.
					for (int i = 0; i < opt.length; i++) {
						if (opt[i] != null) {
							String optstr = "X-ACF-Option";
							if (i != 0) {
								optstr = optstr.concat(Integer.toString(i));
							}
							ocom.put(optstr, opt[i]);
						}
					}
				}
			}
			// Each entry is written as key.toString() and value.toString(). A null key or value
			// throws NullPointerException, which propagates to the caller.
			if (map != null) {
				Iterator<Map.Entry<Object, Object>> it = map.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Object, Object> entry = it.next();
					ocom.put(entry.getKey().toString(), entry.getValue().toString());
				}
			}
			// The whole request must be written before the reply is read on the same socket.
			ocom.write();

			icom = new InputCommand(socket, soTimeout);
			icom.read();

		}
		finally {
			// The socket is closed on both success and failure. Errors from close are discarded,
			// so they neither replace an exception already thrown nor lose a reply already read.
			if (socket != null) {
				try {
					socket.close();
				}
				catch (Exception ignore) { }
			}
		}
		// Reached only when read completed; any exception above has already propagated to the
		// caller.
		return icom;
	}

	/**
	 * デフォルトの接続先にコントロールコマンドを発行し, <br/>
	 * 戻り値コマンドを返します.<br/>
	 * @param command コントロールコマンド
	 * @param option オプション文字列
	 * @param map 追加属性
	 * @return 戻り値コマンド
	 */
	public static InputCommand postCommand(String command, Object option,
	                                       Map<Object, Object> map) throws Exception {

		// Reads the static defaults at call time and uses the plain constructor path with a
		// 60-second read timeout.
		return Control.postCommand(command, option, map, _host, _port, -1, 60000);
	}

	/**
	 * デフォルトの接続先にコントロールコマンドを発行し, <br/>
	 * 戻り値の結果に対して文字列を返します.<br/>
	 * @param command コントロールコマンド
	 * @param option オプション文字列
	 * @return 結果文字列
	 */
	public static String postCommand(String command, Object option) {

		// Same null-on-any-failure contract as the private instance variant.
		try {
			InputCommand icom = postCommand(command, option, null);
			if (icom == null) {
				return null;
			}
			else {
				return icom.get("X-ACF-Result");
			}
		}
		catch (Exception e) {
			if (_isShowError) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * 全プロセスをシャットダウンして, Asteria Server 自身も終了します.<br/>
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean shutdown() {

		// Each static convenience method builds a fresh Control, so it targets the default address
		// current at the moment of the call.
		return new Control().doShutdown();
	}

	/**
	 * 全プロセスをシャットダウンして, Asteria Server 自身も終了します.<br/>
	 * タイムアウト値を追加コマンドとして送信します.<br/>
	 * @param timeout タイムアウト値
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean shutdown(long timeout) {

		return new Control().doShutdown(timeout);
	}

	/**
	 * 全プロセスをシャットダウンして, Asteria Server 自身も終了します.<br/>
	 * bkillallがtrueの場合, プロセスをキルしようと試みます.<br/>
	 * @param bkillall プロセスが終了できなかった場合, 強制的に終了させる
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean shutdown(boolean bkillall) {

		return new Control().doShutdown(bkillall);
	}

	/**
	 * 全プロセスをシャットダウンして, Asteria Server 自身も終了します.<br/>
	 * @param command 追加するコマンド
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean shutdown(String command) {

		return new Control().doShutdown(command);
	}

	/**
	 * インスタンスメソッドから, 全プロセスをシャットダウンして, Asteria Server 自身も終了します.<br/>
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doShutdown() {

		return this.doShutdown(null);
	}

	/**
	 * インスタンスメソッドから, 全プロセスをシャットダウンして, Asteria Server 自身も終了します.<br/>
	 * タイムアウト値を追加コマンドとして送信します.<br/>
	 * @param timeout タイムアウト値
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doShutdown(long timeout) {

		// The timeout is sent as its decimal text in X-ACF-Option, for example 30000L becomes
		// "30000".
		return this.doShutdown(Long.toString(timeout));
	}

	/**
	 * インスタンスメソッドから, 全プロセスをシャットダウンして, Asteria Server 自身も終了します.<br/>
	 * @param bkillall プロセスが終了できなかった場合, 強制的に終了させる
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doShutdown(boolean bkillall) {
		if (bkillall) {
			// true sends the literal option "killall"; false sends no option header.
			return this.doShutdown("killall");
		}
		else {
			return this.doShutdown(null);
		}
	}

	/**
	 * インスタンスメソッドから, 全プロセスをシャットダウンして, Asteria Server 自身も終了します.<br/>
	 * @param command 追加するコマンド
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doShutdown(String command) {

		// A null command means no option header is written.
		String result = this.doPostCommand("shutdown", command);
		// Only an exact "OK" counts as success; null from a failure or any other reply text gives
		// false.
		return (result != null && result.equals("OK")) ? true : false;
	}

	/**
	 * 指定されたプロセスを開始します.<br/>
	 * @param id 開始させるProcessNameの完全な名前または見つけるパターン
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean start(String id) {

		return new Control().doStart(id);
	}

	/**
	 * インスタンスメソッドから, 指定されたプロセスを開始します.<br/>
	 * @param id 開始させるProcessNameの完全な名前または見つけるパターン
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doStart(String id) {

		String result = this.doPostCommand("start", id);
		return (result != null && result.equals("OK")) ? true : false;
	}

	/**
	 * 指定されたプロセスを終了します.<br/>
	 * @param id 停止させるProcessNameの完全な名前または見つけるパターン
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean stop(String id) {

		return new Control().doStop(id);
	}

	/**
	 * 指定されたプロセスを終了します.<br/>
	 * @param id 停止させるProcessNameの完全な名前または見つけるパターン
	 * @param command 追加するコマンド
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean stop(String id, String command) {

		return new Control().doStop(id, command);
	}

	/**
	 * 指定されたプロセスを終了し, 完全に終了するまで待ちます.<br/>
	 * @param id 停止させるProcessNameの完全な名前または見つけるパターン
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean stopAndWait(String id) {

		return new Control().doStopAndWait(id);
	}

	/**
	 * 指定されたプロセスが完全に終了するまで待ちます.<br/>
	 * @param id 停止させるProcessNameの完全な名前または見つけるパターン
	 */
	public static void stopWait(String id) {

		new Control().doStopWait(id);
	}

	/**
	 * インスタンスメソッドから, 指定されたプロセスを終了します.<br/>
	 * @param id 停止させるProcessNameの完全な名前または見つけるパターン
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doStop(String id) {

		return this.doStop(id, null);
	}

	/**
	 * インスタンスメソッドから, 指定されたプロセスを終了します.<br/>
	 * @param id 停止させるProcessNameの完全な名前または見つけるパターン
	 * @param command 追加するコマンド
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doStop(String id, String command) {

		// id is sent as X-ACF-Option and command as X-ACF-Option1; a null command is skipped.
		String result = this.doPostCommand("stop", new String[] {id, command});
		return (result != null && result.equals("OK")) ? true : false;
	}

	/**
	 * インスタンスメソッドから, 指定されたプロセスを終了し, 完全に終了するまで待ちます.<br/>
	 * @param id 停止させるProcessNameの完全な名前または見つけるパターン
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doStopAndWait(String id) {

		// Waits only after the stop request was accepted; a rejected request returns false without
		// polling.
		if (!this.doStop(id)) {
			return false;
		}

		this.doStopWait(id);

		return true;
	}

	/**
	 * インスタンスメソッドから, 指定されたプロセスが完全に終了するまで待ちます.<br/>
	 * @param id 停止させるProcessNameの完全な名前または見つけるパターン
	 */
	public void doStopWait(String id) {
		// 停止、ダウン、エラーまたは不明のステータスを待つ

		int stat;
		// Sleeps before each query, so the first check comes 500 ms after the call. The loop ends
		// on stopped, down, error (-1) or unknown (0), and it has no upper bound on the number of
		// polls. An interrupt is swallowed and does not end the wait.
		do {
			try {
				Thread.sleep(500);
			}
			catch (InterruptedException ignore) {
			}
			stat = this.getStatus(id);
		}
		while (stat != STATUS_STOPPED && stat != STATUS_DOWN
		       && stat != STATUS_ERROR && stat != STATUS_UNKNOWN);
	}

	/**
	 * 指定したプロセスを再起動します.<br/>
	 * @param id 再起動させるProcessNameの完全な名前または見つけるパターン
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean restart(String id) {

		return new Control().doRestart(id);
	}

	/**
	 * インスタンスメソッドから, 指定したプロセスを再起動します.<br/>
	 * @param id 再起動させるProcessNameの完全な名前または見つけるパターン
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doRestart(String id) {

		String result = this.doPostCommand("restart", id);
		return (result != null && result.equals("OK")) ? true : false;
	}

	/**
	 * 指定したプロセスをキルします.<br/>
	 * @param id 強制終了させるProcessNameの完全な名前または見つけるパターン
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean kill(String id) {

		return new Control().doKill(id);
	}

	/**
	 * インスタンスメソッドから, 指定したプロセスをキルします.<br/>
	 * @param id 強制終了させるProcessNameの完全な名前または見つけるパターン
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doKill(String id) {

		String result = this.doPostCommand("kill", id);
		return (result != null && result.equals("OK")) ? true : false;
	}

	/**
	 * 指定したプロセスの状態を返します.<br/>
	 * @param id 状態を調べるProcessNameの完全な名前または見つけるパターン
	 * @return ステータスコード整数値が返されます.
	 */
	public static int status(String id) {

		return new Control().getStatus(id);
	}

	/**
	 * インスタンスメソッドから, 指定したプロセスの状態を返します.<br/>
	 * @param id 状態を調べるProcessNameの完全な名前または見つけるパターン
	 * @return ステータスコード整数値が返されます.
	 */
	public int getStatus(String id) {

		// The raw reply text, possibly null, is parsed by ProcessStatus.unmarshall and then mapped
		// to an integer code by convertStatus.
		String result = this.doPostCommand("status", id);
		ProcessStatus status = ProcessStatus.unmarshall(result);
		return convertStatus(status);
	}

	/**
	 * プロセスのリストを返します.<br/>
	 * @return プロセスリスト
	 */
	public static String[] list() {

		return new Control().getList();
	}

	/**
	 * プロセスのリストを返します.<br/>
	 * @param id 検索するProcessNameの完全な名前または見つけるパターン
	 * @return プロセスリスト
	 */
	public static String[] list(String id) {

		return new Control().getList(id);
	}

	/**
	 * インスタンスメソッドから, プロセスのリストを返します.<br/>
	 * @return プロセスリスト
	 */
	public String[] getList() {

		// The reply is a comma-separated list. StringTokenizer skips empty tokens, so "a,,b" gives
		// two names and "" gives an empty array, while a failed request gives null.
		String result = this.doPostCommand("list", null);
		if (result == null) {
			return null;
		}
		StringTokenizer t = new StringTokenizer(result, ",");
		String[] ra = new String[t.countTokens()];
		int i = 0;
		while (t.hasMoreTokens()) {
			ra[i] = t.nextToken();
			i = i + 1;
		}
		return ra;
	}

	/**
	 * インスタンスメソッドから, プロセスのリストを返します.<br/>
	 * @param id 検索するProcessNameの完全な名前または見つけるパターン
	 * @return プロセスリスト
	 */
	public String[] getList(String id) {

		// Same parsing as getList(), with id sent as the filter option.
		String result = this.doPostCommand("list", id);
		if (result == null) {
			return null;
		}
		StringTokenizer t = new StringTokenizer(result, ",");
		String[] ra = new String[t.countTokens()];
		int i = 0;
		while (t.hasMoreTokens()) {
			ra[i] = t.nextToken();
			i = i + 1;
		}
		return ra;
	}

	// -- equivalent to Signals -----------------------------------------------

	/**
	 * 指定したプロセス ガーベジコレクションを実行します.<br/>
	 * @param id ガーベジコレクションを強制的に実行させるProcessNameの完全な名前または見つけるパターン
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean gc(String id) {

		return new Control().doGC(id);
	}

	/**
	 * インスタンスメソッドから, 指定したプロセス ガーベジコレクションを実行します.<br/>
	 * @param id ガーベジコレクションを強制的に実行させるProcessNameの完全な名前または見つけるパターン
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doGC(String id) {

		String result = this.doPostCommand("gc", id);
		return (result != null && result.equals("OK")) ? true : false;
	}

	/**
	 * プロセスのログのレベルを変更します.<br/>
	 * @param id 検索するProcessNameの完全な名前または見つけるパターン
	 * @param priority 優先度
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean loglevel(String id, int priority) {

		return loglevel(id, priority, null);
	}

	/**
	 * プロセスのログのレベルを変更します.<br/>
	 * @param id 検索するProcessNameの完全な名前または見つけるパターン
	 * @param priority 優先度
	 * @param category カテゴリ
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean loglevel(String id, int priority, String category) {

		return new Control().changeLogLevel(id, priority, category);
	}

	/**
	 * インスタンスメソッドから, プロセスのログのレベルを変更します.<br/>
	 * @param id 検索するProcessNameの完全な名前または見つけるパターン
	 * @param priority 優先度
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean changeLogLevel(String id, int priority) {

		return this.changeLogLevel(id, priority, null);
	}

	/**
	 * インスタンスメソッドから, プロセスのログのレベルを変更します.<br/>
	 * @param id 検索するProcessNameの完全な名前または見つけるパターン
	 * @param priority 優先度
	 * @param category カテゴリ
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean changeLogLevel(String id, int priority, String category) {

		// The priority is converted to its text form before sending. A null category is dropped by
		// postCommand, leaving only two option headers.
		String ll = com.pelvonia.asteria.log.Logger.convertPriority(priority);
		String result = this.doPostCommand("loglevel", new String[] {id, ll, category});
		return (result != null && result.equals("OK")) ? true : false;
	}

	/**
	 * プロセスのログの設定を再読み込みさせます.<br/>
	 * @param id 検索するProcessNameの完全な名前または見つけるパターン
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean reloadLogSetting(String id) {

		return new Control().doReloadLogSetting(id);
	}

	/**
	 * インスタンスメソッドから, プロセスのログの設定を再読み込みさせます.<br/>
	 * @param id 検索するProcessNameの完全な名前または見つけるパターン
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doReloadLogSetting(String id) {

		String result = this.doPostCommand("reloadlogsetting", id);
		return (result != null && result.equals("OK")) ? true : false;
	}

	/**
	 * プロセスに対してコマンドを送信します.<br/>
	 * @param id 検索するProcessNameの完全な名前または見つけるパターン
	 * @param command コマンド
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean send(String id, String command) {

		return send(id, command, null);
	}

	/**
	 * プロセスに対してコマンドを送信します.<br/>
	 * @param id 検索するProcessNameの完全な名前または見つけるパターン
	 * @param command コマンド
	 * @param args 引数
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean send(String id, String command, String[] args) {

		return new Control().doSend(id, command, args);
	}

	/**
	 * インスタンスメソッドから, プロセスに対してコマンドを送信します.<br/>
	 * @param id 検索するProcessNameの完全な名前または見つけるパターン
	 * @param command コマンド
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doSend(String id, String command) {

		return this.doSend(id, command, null);
	}

	/**
	 * プロセスに対してコマンドを送信します.<br/>
	 * @param id 検索するProcessNameの完全な名前または見つけるパターン
	 * @param command コマンド
	 * @param args 引数
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doSend(String id, String command, String[] args) {

		// Prepends id and command to args. For example, args {"x","y"} become {id, command, "x",
		// "y"}, sent as X-ACF-Option through X-ACF-Option3.
		String[] args2 = new String[ args == null ? 2 : (args.length + 2)];
		args2[0] = id;
		args2[1] = command;
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				args2[i + 2] = args[i];
			}
		}
		String result = this.doPostCommand("send", args2);
		return (result != null && result.equals("OK")) ? true : false;
	}

	// system command ------------------------------------------------------------

	/**
	 * AsteriaProcessのコンフィグファイルをリロードします.<br/>
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean reconfig() {

		return new Control().doReconfig();
	}

	/**
	 * AsteriaProcessのコンフィグファイルをリロードします.<br/>
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doReconfig() {

		String result = this.doPostCommand("reconfig", null);
		return (result != null && result.equals("OK")) ? true : false;
	}

	// -- Forward Connection --------------------------------------------------

	/**
	 * AsteriaProcessサーバにあるプロセスの情報をモニタークライアントにネットワーク経由で接続します.<br/>
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean monitor(String id, int port) {

		return new Control().doMonitor(id, port);
	}

	/**
	 * AsteriaProcessサーバにあるプロセスの情報をモニタークライアントにネットワーク経由で接続します.<br/>
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public static boolean monitor(String id, String host, int port) {

		return new Control().doMonitor(id, host, port);
	}

	/**
	 * AsteriaProcessサーバにあるプロセスの情報をモニタークライアントにネットワーク経由で接続します.<br/>
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doMonitor(String id, int port) {
		try {
			// getByName(null) resolves the loopback address, and its literal text becomes the host
			// option. Any exception here yields false.
			String host = java.net.InetAddress.getByName(null).getHostAddress();
			return this.doMonitor(id, host, port);
		}
		catch (Exception ignore) { }
		return false;
	}

	/**
	 * AsteriaProcessサーバにあるプロセスの情報をモニタークライアントにネットワーク経由で接続します.<br/>
	 * @return 正常に処理されたかどうかが返されます.
	 */
	public boolean doMonitor(String id, String host, int port) {

		// The port is sent as its decimal string in the third option, X-ACF-Option2.
		String result = this.doPostCommand("monitor",
		                                   new String[] {id, host, Integer.toString(port)});
		return (result != null && result.equals("OK")) ? true : false;
	}

	/**
	 * forwarder(monitorコマンドを指定して接続しているクライアント)が接続しているプロセスの情報を返します.<br/>
	 * @param id 検索するProcessNameの完全な名前または見つけるパターン
	 * @return 処理されたステータス情報
	 */
	public static Object monitorState(String id) {

		return new Control().getMonitorState(id);
	}

	/**
	 * forwarder(monitorコマンドを指定して接続しているクライアント)が接続しているプロセスの情報を返します.<br/>
	 * @param id 検索するProcessNameの完全な名前または見つけるパターン
	 * @return 処理されたステータス情報
	 */
	public Object getMonitorState(String id) {

		// The result text is decoded by Base64.deserialize. A decoding failure yields null, the
		// same as a transport failure.
		String result = this.doPostCommand("monitorstate", new String[] {id});
		if (result != null) {
			try {
				return com.pelvonia.asteria.monitor.util.Base64.deserialize(result);
			}
			catch (Exception ignore) { }
		}
		return null;
	}

	// converter -----------------------------------------------------------------

	/**
	 * ステータスマップからステータスコードを返却します.<br/>
	 * @param status ステータスマップ
	 * @return ステータスコード(整数)
	 */
	private static int convertStatus(ProcessStatus status) {
		// Compares by reference against the ProcessStatus constants. A null status gives
		// STATUS_ERROR (-1), and any status not listed here gives STATUS_UNKNOWN (0).
		if (status == null) {
			return Control.STATUS_ERROR;
		}
		else if (status == ProcessStatus.START_PENDING) {
			return Control.STATUS_START_PENDING;
		}
		else if (status == ProcessStatus.RUNNING) {
			return Control.STATUS_RUNNING;
		}
		else if (status == ProcessStatus.STOP_PENDING) {
			return Control.STATUS_STOP_PENDING;
		}
		else if (status == ProcessStatus.STOPPED) {
			return Control.STATUS_STOPPED;
		}
		else if (status == ProcessStatus.DOWN) {
			return Control.STATUS_DOWN;
		}
		else {
			return Control.STATUS_UNKNOWN;
		}
	}

	// main ----------------------------------------------------------------------

	private static void usage() {

		// Exits with status -1 after printing the syntax, so no command is sent.
		System.out.println("usage: java com.pelvonia.asteria.monitor.Control [-host:hostname] [-port:portno] command [id] [args]");
		System.exit(-1);
	}

	public static void main(String[] args) {

		System.out.println(ProductInfo.get("product.name.generic", "ASTERIA") + " Server Controller " + Main.getVersion());
		System.out.println(ProductInfo.get("product.copyright", "Copyright (C) 2002-2004 Example Soft Ltd."));
		System.out.println("All rights reserved.");
		System.out.println();

		/************************************************************
		 * ロガー初期化
		 ************************************************************/
		MessageFile messagefile = null;
		try {
			// Messages from this resource are printed only on the shutdown path. Failure to load
			// it exits with -1 before anything is sent.
			messagefile = MessageFile.getMessageResource("asmon");
		}
		catch (Exception ignore) {
			System.err.println("Error: Can not create logger system.");
			System.exit(-1);
		}

		// parse args

		String command = null;
		// Positional arguments after the command are kept in order, and the first is treated as
		// the id.
		String options[] = new String[10];
		int optionnum = 0;
		for (int i = 0; i < args.length; i++) {
			// -host: and -port: overwrite the static defaults, so every static call below targets
			// them. They may appear anywhere, as in "status -port:30000 Foo". An unparsable port
			// keeps the previous value.
			if (args[i].startsWith("-host:")) {
				_host = args[i].substring(6);
			}
			else if (args[i].startsWith("-port:")) {
				try {
					_port = Integer.parseInt(args[i].substring(6));
				}
				catch (NumberFormatException ignore) { }
			}
			else if (command == null) {
				// The first argument that is not an address option becomes the command.
				command = args[i];
			}
			else {
				options[optionnum++] = args[i];
			}
		}

		// check input

		if (command == null) {
			usage();
		}
		// Case-insensitive whitelist. Commands such as list or monitor, which the class itself
		// supports, are rejected here with exit -1.
		if (!command.equalsIgnoreCase("shutdown")
		    && !command.equalsIgnoreCase("start")
		    && !command.equalsIgnoreCase("stop")
		    && !command.equalsIgnoreCase("stoprequest")
		    && !command.equalsIgnoreCase("restart")
		    && !command.equalsIgnoreCase("kill")
		    && !command.equalsIgnoreCase("status")
		    && !command.equalsIgnoreCase("gc")
		    && !command.equalsIgnoreCase("loglevel")
		    && !command.equalsIgnoreCase("reloadlogsetting")
		    && !command.equalsIgnoreCase("send")
		    && !command.equalsIgnoreCase("reconfig")) {
			System.out.println("Error: Unknown command: " + command);
			System.exit(-1);
		}
		// Only shutdown, status, reloadlogsetting and reconfig may run without an id.
		if (!command.equalsIgnoreCase("shutdown")
		    && !command.equalsIgnoreCase("status")
		    && !command.equalsIgnoreCase("reloadlogsetting")
		    && !command.equalsIgnoreCase("reconfig")
		    && options[0] == null) {
			System.out.println("Error: Need id.");
			System.exit(-1);
		}

		// Prints the address actually used, after the configuration and arguments have been
		// applied.
		System.out.println("(" + _host + ":" + _port + ")");

		/************************************************************
		 * コントロール処理
		 ************************************************************/
		// do command

		if (command.equalsIgnoreCase("send")) {
			System.out.print(command);
			System.out.print(" " + options[0]);
			System.out.print(" ... ");
			System.out.flush();
			// options[1] is the command to send; arguments after it are copied into arg.
			if (options[1] != null) {
				String arg[] = null;
				if (optionnum > 2) {
					// The array has options.length - 2 slots, so slots past optionnum - 2 stay
					// null. postCommand then skips those null entries when writing headers.
					arg = new String[options.length - 2];
					for (int i = 0; i < optionnum - 2; i++) {
						arg[i] = options[i + 2];
					}
				}
				boolean result = send(options[0], options[1], arg);
				System.out.println(result ? "OK" : "NG");
				// Exit status is 0 on OK and 1 otherwise.
				System.exit(result ? 0 : 1);
			}
			else {
				System.out.println("Error: need send command");
				System.exit(-1);
			}
		}
		else if (command.equalsIgnoreCase("stop") || command.equalsIgnoreCase("stoprequest")) {
			System.out.print(command);
			System.out.print(" " + options[0]);
			System.out.print(" ... ");
			System.out.flush();
			// options[1] is an optional extra command, sent as X-ACF-Option1 when present.
			boolean result = stop(options[0], options[1]);
			System.out.println(result ? "OK" : "Error");
			// stop wait
			String[] ids = com.pelvonia.asteria.monitor.Main.parseID(options[0]);
			if (ids.length == 1 && result && command.equalsIgnoreCase("stop")) {
				stopWait(options[0]);
			}
			System.exit(result ? 0 : 1);
		}
		else if (command.equalsIgnoreCase("status") && options[0] == null) {
			// Status without an id lists every process and queries each one separately.
			System.out.println("Status...");
			String l[];
			l = list();
			if (l != null) {
				// Pads each name to the longest one so the results line up. For names "a" and
				// "abc", "a" is printed with two extra spaces.
				int maxlength = 0;
				for (int i = 0; i < l.length; i++) {
					if (l[i].length() > maxlength) {
						maxlength = l[i].length();
					}
				}
				for (int i = 0; i < l.length; i++) {
					System.out.print(l[i]);
					for (int j = l[i].length(); j < maxlength; j++) {
						System.out.print(" ");
					}
					System.out.print(" ... ");
					System.out.flush();
					// Prints the raw result text, which appears as "null" when a query fails.
					System.out.println(postCommand("status", l[i]));
				}
				System.exit(0);
			}
			else {
				System.out.println("Error: Can not get process list.");
				System.exit(-1);
			}
		}
		else if (command.equalsIgnoreCase("loglevel")) {
			System.out.print(command);
			System.out.print(" " + options[0]);
			System.out.print(" ... ");
			System.out.flush();
			if (options[1] != null) {
				// The level text is converted to an int here, and changeLogLevel converts it back
				// to text. options[2] is an optional category.
				int ll = Logger.convertPriority(options[1]);
				boolean result = loglevel(options[0], ll, options[2]);
				System.out.println(result ? "OK" : "NG");
				System.exit(result ? 0 : 1);
			}
			else {
				System.out.println("Error: need loglevel");
				System.exit(-1);
			}
		}
		else {
			String proclist[] = null;
			BitSet procstat = null;

			// shutdown時の対象プロセスの選定
			if (command.equalsIgnoreCase("shutdown")) {
				proclist = list();
				if (proclist == null) {
					// A null list means the controller could not be reached; a message is printed
					// and the program exits with 0.
					System.out.println(messagefile.getMessage(3025));
					System.exit(0);
				}
				procstat = new BitSet(proclist.length);
				for (int i = 0; i < proclist.length; i++) {
					int stat = status(proclist[i]);
					if (stat != STATUS_UNKNOWN
					    && stat != STATUS_STOPPED
					    && stat != STATUS_DOWN) {
						procstat.set(i);
					}
					else {
						procstat.clear(i);
					}
				}
			}

			System.out.print(command);
			if (options[0] != null) {
				System.out.print(" " + options[0]);
			}
			System.out.print(" ... ");
			System.out.flush();

			// The generic path sends only options[0] as its option; further arguments are not
			// sent.
			String result = postCommand(command, options[0]);
			if (result != null) {
				System.out.println(result);

				if (command.equalsIgnoreCase("shutdown")) {
					if (result.equals("OK")) {
						// プロセスの終了待ち
						System.out.println();
						// Polls every 500 ms. Each flagged process that reaches unknown, stopped
						// or down is reported once and then cleared.
						special: while (true) {
							try {
								Thread.sleep(500);
							}
							catch (InterruptedException ignore) { }

							boolean ball;
							int stat = -1;
							for (int i = 0; i < proclist.length; i++) {
								if (procstat.get(i)) {
									stat = status(proclist[i]);

									// -1 is STATUS_ERROR; break ends only the scan of this round.
									if (stat == -1) {
										// error
										break;
									}
									if (stat == STATUS_UNKNOWN
									    || stat == STATUS_STOPPED
									    || stat == STATUS_DOWN) {
										// done
										System.out.print(proclist[i] + " ... ");
										System.out.println(messagefile.getMessage(7001));
										procstat.clear(i);
									}
								}
							}
							// stat holds the last value queried. On error, every process still
							// flagged is reported with the same message and the wait loop ends.
							if (stat == -1) {
								// error
								for (int i = 0; i < proclist.length; i++) {
									if (procstat.get(i)) {
										System.out.print(proclist[i] + " ... ");
										System.out.println(messagefile.getMessage(7001));
									}
								}
								break;
							}
							// The wait ends once no process bit remains set.
							ball = true;
							for (int i = 0; i < proclist.length; i++) {
								if (procstat.get(i)) {
									ball = false;
									break;
								}
							}
							if (ball) {
								break special;
							}
						}
						// Asteria Monitor の Portが閉じるまで待つ
						System.out.println();
						// Polls the list until it returns null, which is taken to mean the
						// controller port has closed, then exits with 0. This loop has no timeout.
						while (true) {
							String l[];
							l = list();
							if (l == null) {
								// done
								System.out.println(messagefile.getMessage(3003));
								System.exit(0);
							}
							try {
								Thread.sleep(500);
							}
							catch (InterruptedException ignore) { }
						}
					}
					else {
						// Any shutdown reply other than "OK" exits with 1.
						System.exit(1);
					}
				}
				else if (command.equalsIgnoreCase("status")) {
					// For a single id, the exit status is the converted status code, for example 2
					// for running. With several ids this branch ends without an explicit exit.
					String ids[] = com.pelvonia.asteria.monitor.Main.parseID(options[0]);
					if (ids.length == 1) {
						ProcessStatus status = ProcessStatus.unmarshall(result);
						System.exit(convertStatus(status));
					}
					// 戻り値はない
				}
				else {
					// Every other command exits with 0 on "OK" and 1 otherwise.
					System.exit(result.equals("OK") ? 0 : 1);
				}
			}
			else {
				// A null result covers both a failed connection and a reply without a result
				// header.
				System.out.println("Error: Can not send command");
				System.exit(-1);
			}
		}
	}
}
