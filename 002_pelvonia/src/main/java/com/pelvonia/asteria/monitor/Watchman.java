/*
 * Keeps two cooperating processes aware of each other's state through short TCP exchanges of
 * header-style key/value messages. A background RecvThread listens on the server port and answers
 * allowed hosts: NOP and STATUS are handled here, other commands go to the command provider, and
 * status notices update the partner status and fire the listener. In the other direction,
 * postCommand opens one socket per request to the client host and port and waits for an
 * X-ACF-Result reply. Mode, provider and listener should be set before start(). That call binds
 * the port, asks for the partner's status outside master/servant mode, and then announces this
 * side's own status.
 */
package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.monitor.util.InputCommand;
import com.pelvonia.asteria.monitor.util.OutputCommand;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

public class Watchman {
	private volatile boolean _bstarted = false;
	private int _serverport;
	private InetAddress _clienthost;
	private int _clientport;
	private ServerSocket _serverSocket = null;
	private Object _serverSocketMutex = new Object();
	private RecvThread _recvthread = null;
	private ProcessStatus _selfStatus = ProcessStatus.START_PENDING;
	private ProcessStatus _partnerStatus = ProcessStatus.UNKNOWN; 
	private final Object _partnerStatusMutex = new Object();
	private Set<String> _allowHost = new HashSet<String>();
	/**
	 * Loopback address from InetAddress.getByName(null); the constructors use it as the default
	 * partner host and always allow it.
	 */
	private static InetAddress _localhost = null;
	private ICommandProvider _commandProvider = null;
	private IStatusEventListener _statusEventListener = null;
	/**
	 * _bmasterservant turns on master/servant mode and _bmaster then picks the side; see
	 * sendSelfStatus for which side pushes its status.
	 */
	private boolean _bmasterservant = false;
	private boolean _bmaster = true;
	static {
		try {
			_localhost = InetAddress.getByName(null);
		} catch (Exception e) {
		} 
	}

	public Watchman(int serverport, int clientport) {
		this(serverport, _localhost, clientport);
	}

	public Watchman(int serverport, InetAddress clienthost, int clientport ) {
		_serverport = serverport;
		_clienthost = clienthost;
		_clientport = clientport;
		// Allowing both loopback and the partner host lets a local partner and the configured one
		// connect.
		addAllowHost(_localhost);
		if (clienthost != null) {
			addAllowHost(clienthost);
		}
	}
	
	/** 問い合わせスレッドを開始します。この後スレッド間通信を行えるようになります。 */
	public void start() throws NMONException {
		_bstarted = true;
		// Constructing RecvThread binds the server port, so a port already in use raises
		// NMONException here, before any thread runs.
		_recvthread = new RecvThread();
		_recvthread.setName("Watchman:RecvThread");
		_recvthread.start();
		if (!_bmasterservant) {
			// The partner may already be running; its reply seeds the partner status and fires the
			// listener if it differs from UNKNOWN. A null reply, meaning no partner answered,
			// leaves the status unchanged.
			String result = postCommand("STATUS");
			if (result != null) {
				final ProcessStatus status = ProcessStatus.unmarshall(result);
				if (status != null) {
					setPartnerStatus(status);
				} 
			}
		}
		//　自分の状態を通知する。
		sendSelfStatus();
	}
	
	/** 問い合わせスレッドを停止します。これ以降はスレッド間通信が行えなくなります */
	public void terminate() {
		if (!_bstarted) return;
		
		if ( _selfStatus != ProcessStatus.STOPPED) {
			// This sends STOPPED to the partner while the receive thread is still alive.
			setSelfStatus(ProcessStatus.STOPPED);
		}
		
		// スレッド停止処理
		if (_recvthread != null) {
			// exit() closes the server socket, which makes a blocked accept() throw; the loop then
			// sees _exit and ends, and join waits for that.
			_recvthread.exit();
			try {
				_recvthread.join();
			} catch (InterruptedException e) {
			}
			_recvthread = null;
		}
	}
	
	/** wathmanの通信待ち受けポート番号を返します。*/
	public int getServerPort() {
		return _serverport;
	}

	/** pingするwatchmanの通信待ち受けポート番号を返します。*/
	public int getClientPort() {
		return _clientport;
	}
	
	/** pingするwatchmanのホストアドレスを返します。*/
	public InetAddress getClientHost() {
		return _clienthost;
	}
	
	/** コマンドプロバイダを設定します。 
	 * */
	public void setCommandProvider(ICommandProvider commandProvider) {
		_commandProvider = commandProvider;
	}
	
	/** コマンドプロバイダを返します。 
	 * */
	public ICommandProvider getCommandProvider() {
		return _commandProvider;
	}
	
	/** ステータスイベントリスナを設定します。 
	 * @param statusEventListener ステータス変更通知を行うリスナ
	 * */
	public void setStatusEventListener(IStatusEventListener statusEventListener) {
		_statusEventListener = statusEventListener;
	}

	/** ステータスイベントリスナを返します。 
	 * */
	public IStatusEventListener getStatusEventListener() {
		return _statusEventListener;
	}
	
	/** マスタ・スレーブモードに設定して、マスタとして動作するようにします。
	 *  マスタ/スレーブモードではデフォルトがマスタです。
	 */
	public void setMaster() {
		_bmasterservant = true;
		_bmaster = true;
	}

	/** マスタ・スレーブモードに設定して、スレーブとして動作するようにします。
	 */
	public void setServant() {
		_bmasterservant = true;
		_bmaster = false;
	}
	
	//TCP通信を許可するホストを設定します。 
	public void addAllowHost(InetAddress iadd) {	
		_allowHost.add(iadd.getHostAddress());
	}
	
	//TCP通信を許可するホストを削除します。 
	public void removeAllowHost(InetAddress iadd) {
		_allowHost.remove(iadd.getHostAddress());
	}
	
	private boolean isAllowedHost(InetAddress iadd) {
		return iadd != null && _allowHost.contains(iadd.getHostAddress());
	}
	
	/** オプションなしで相手側へ要求を送信します。
	 *  commandがnullの場合はステータス通知だけをします。
	 * @return 相手側からの応答を返します。通信エラーの場合はnullが返ります。
	 */
	public String postCommand(String command) {
		return postCommand(command,null);
	}
	
	/** 相手側へ要求を送信します。
	 *  commandがnullの場合は要求の代わりにステータス通知をします。正しく通信でき、
	 *  相手側が要求を受け付けた場合、return値の文字列が返ります。 
	 *  通信エラーの場合はnullが返ります。
	 * @param command 要求文字列を指定します。指定しない場合はnull。 
	 * @param  option 要求に対するパラメータを指定します。
	 * @return 相手側からの応答を返します。
	 */
	public synchronized String postCommand(String command, Object option) {
		Socket clientSocket = null;
		try {
			clientSocket = new Socket(_clienthost, _clientport);

			// 要求コマンド送信
			OutputCommand ocom = new OutputCommand(clientSocket);
			// A null command turns the message into a status notice carrying this side's
			// marshalled state instead of a request.
			if (command != null) {
				ocom.put("X-ACF-Command", command);
				if (option != null) {
					if (option instanceof String) {
						ocom.put("X-ACF-Option", (String)option);
					}else {
						// Array options become numbered keys, skipping null entries but keeping
						// indexes: {a, null, c} sends X-ACF-Option=a and X-ACF-Option2=c.
						if (option instanceof String[]) {
							String[] opt = (String[]) option;
							for (int i=0; i<opt.length; i++) {
								if (opt[i] != null) ocom.put("X-ACF-Option" + ((i==0) ? "" : Integer.toString(i)), opt[i]);
							}
						}
					}
				}
			}else {
				ocom.put("X-ACF-Status", _selfStatus.marshall());
			}
			ocom.write();
			
			// 応答結果受信
			InputCommand icom = new InputCommand(clientSocket,600000);
			icom.read();
			return icom.get("X-ACF-Result");
			
		 } catch (Exception e) {
		} finally {
			if (clientSocket != null) {
				try {
					clientSocket.close();
				} catch (Exception ignored) {
				}
			}
		}
		return null;
	}
	
	private void setPartnerStatus(final ProcessStatus status) {
		synchronized (_partnerStatusMutex) {
			// The listener receives (new, old) before the field changes, and only on a real
			// change. It runs under the mutex, so getPartnerStatus callers wait until it returns.
			if (_partnerStatus != status) {
				if (_statusEventListener != null) {
					_statusEventListener.statusChange(status, _partnerStatus);
				}
				_partnerStatus = status;
			}
		}
	}

	public void initPartner() {
		synchronized (_partnerStatusMutex) {
			// Resets without notifying the listener, so the next received status is reported as a
			// change from UNKNOWN.
			_partnerStatus =  ProcessStatus.UNKNOWN;
		}
	}
	
	public ProcessStatus getPartnerStatus() {
		synchronized (_partnerStatusMutex) {
			return _partnerStatus;
		}
	}
	
	public synchronized void setSelfStatus(final ProcessStatus status) {
		if (_selfStatus != status) {
			_selfStatus = status;
			sendSelfStatus();
		}
	}
	
	public synchronized void sendSelfStatus() {
		// Pushes only outside master/servant mode or when this side is the servant; a master only
		// answers STATUS queries.
		if (!_bmasterservant || !_bmaster) {
			postCommand(null);
		}
	}
	
	public synchronized ProcessStatus getSelfStatus(final ProcessStatus status) {
		return _selfStatus;
	}
	/** 
	 * 相手側からの要求を受け付ける為のスレッドです。 
	 */
	class RecvThread extends Thread {
		// 終了しているか.
		private volatile boolean _exit = false;
		
		public RecvThread() throws NMONException {
			try {
				_serverSocket = new ServerSocket(_serverport);
			} catch (IOException e) {
				throw new NMONException(e);
			}
		}
		
		public void exit() {
			_exit = true;
			synchronized (_serverSocketMutex) {
				if (_serverSocket != null) {
					try {
						_serverSocket.close();
					} catch (Exception ignored) {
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
					// Connections from hosts outside the allowed set get no reply; the finally
					// block just closes them.
					if (!isAllowedHost(acceptSocket.getInetAddress())) {
						continue;
					}
					// Holding this lock while one request is handled makes exit() wait until the
					// reply is written before it closes the server socket.
					synchronized(_serverSocketMutex) {
						// コマンド実行
						InputCommand icom = new InputCommand(acceptSocket);
						icom.read();
						final String command = icom.get("X-ACF-Command");
						if (command != null) {
							final String option = icom.get("X-ACF-Option");	
							// コマンドに標準以外の処理を行う。
							String result = "Unknown";
							if (command.equals("NOP")) {
								result = "OK";
							} else if (command.equals("STATUS")) {
								result = _selfStatus.marshall();
							} else {
								// A provider that throws or returns null yields Unknown, the same
								// reply as when no provider is set.
								if (_commandProvider != null) {
									try {
										result = _commandProvider.run(command,option,icom.getMap());
									}catch (Exception ignored) {
									}
									if (result == null) {
										result = "Unknown";
									}
								}
							}
							
							// 状態返却
							OutputCommand ocom = new OutputCommand(acceptSocket);
							ocom.put("X-ACF-Result", result);
							ocom.write();
							
						} else {
							// A message with neither header gets Unknown; an unparseable status
							// gets Error and leaves the partner status unchanged.
							String result = "Unknown";
							final String statusText = icom.get("X-ACF-Status");	
							if (statusText != null) {
								final ProcessStatus status = ProcessStatus.unmarshall(statusText);
								if (status != null) {
									setPartnerStatus(status);
									result = "OK";
								} else {
									result = "Error";
								}
							}
							OutputCommand ocom = new OutputCommand(acceptSocket);
							ocom.put("X-ACF-Result",result);
							ocom.write();
						}
					}
				} catch (Exception e) {
				} finally {
					if (acceptSocket != null) {
						try {
							acceptSocket.close();
						} catch (Exception ignored) {
						}
					}
				}
			}
			// Closes the server socket if the loop ended without exit() having done so already.
			synchronized(_serverSocketMutex) {
				if (_serverSocket != null) {
					try {
						_serverSocket.close();
					} catch (Exception ignored) {
					}
					_serverSocket = null;
				}
			}
		}
	}
	
}
