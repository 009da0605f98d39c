/*
 * Supplies FTP and SFTP clients to flow components and maps connection failures to message-coded
 * component errors. The constructor registers the connection properties. getFtpClient either
 * borrows the client of an FTPConnection taken from the context or opens a direct one from the
 * protocol, server, credential and proxy properties. releaseFtpClient disconnects only direct
 * clients. Between those two calls the client is kept in _currentClient so that cancel can stop
 * it, and createException turns failures into ComponentExceptionByMessageCode instances for this
 * class and its subclasses.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.FTPConnection;
import com.pelvonia.asteria.flowengine2.connection.FlowConnectionException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.UseConnectionProperty;
import com.pelvonia.asteria.util.inet.ftp.FtpException;
import com.pelvonia.asteria.util.inet.sftp.SftpException;
import com.pelvonia.asteria.util.network.ProxyManager;

/****************************************************************
 *
 * FTP系Component共通部分<BR>
 * <P>
 * 
 *****************************************************************/
abstract class FTPBaseComponent extends SimpleComponent {
	
	//---------------------------------------------------------------- 定数群

	/**
	 * メッセージコード<BR>
	 */
	private static final String ERROR_CONNECTION_NOT_FOUND = "10";	//接続が見つかりません
	private static final String ERROR_CANNOT_CONNECT       = "11";	//接続できません
	private static final String ERROR_GENERAL              = "12";	//FTPエラーです

	/** 接続を利用するプロパティ名 */
	private static final String USE_CONNECTION_PROPERTY = "UseConnection";
	
	/** 接続プロパティ名 */
	private static final String CONNECTION_PROPERTY = "Connection";
	
	/** プロトコルプロパティ名 */
	private static final String PROTOCOL_PROPERTY = "Protocol";
	/** プロトコル列挙値(FTP) */
	private static final String PROTOCOL_FTP = "FTP";
	/** プロトコル列挙値(SFTP) */
	private static final String PROTOCOL_SFTP = "SFTP";
	
	/** サーバ名プロパティ名 */
	private static final String SERVER_NAME_PROPERTY = "Servername";
	
	/** ポートプロパティ名 */
	private static final String PORT_PROPERTY = "Port";
	
	/** ユーザ名プロパティ */
	private static final String USER_NAME_PROPERTY = "Username";
	
	/** パスワードプロパティ */
	private static final String PASSWORD_PROPERTY = "Password";
	
	/** パッシブモードプロパティ */
	private static final String PASSIVE_MODE_PROPERTY = "PassiveMode";
	
	/** ファイル名文字コードプロパティ */
	private static final String FILENAME_ENCODING_PROPERTY = "FilenameEncoding";
	
	/** 【SFTPのみ】秘密鍵ファイルプロパティ */
	private static final String KEYFILE_PROPERTY = "Keyfile";
	
	/** 【SFTPのみ】秘密鍵パスワードプロパティ */
	private static final String KEYFILE_PASSPHRASE_PROPERTY = "KeyfilePassphrase";
	
	/** タイムアウト(秒)プロパティ名 */
	private static final String TIMEOUT_PROPERTY = "Timeout";

	/** プロキシを使用するプロパティ名 */
	private static final String USE_PROXY_PROPERTY = "UseProxy";
	
	
	/** 暗号化キー */
	private static final String ENCRYPTION_KEY = "FTP";
	
	
	
	//---------------------------------------------------------------- インスタンス変数
	
	/** 接続利用プロパティ */
	private UseConnectionProperty _useConnectionProp =
			new UseConnectionProperty(USE_CONNECTION_PROPERTY, true, true, true);
	
	/** 接続プロパティ */
	private ConnectionProperty _connectionProp =
			new ConnectionProperty("FTPConnection", CONNECTION_PROPERTY, false);
	
	/** プロトコルプロパティ（実接続の時のみ） */
	private EnumProperty _protocolProp =
			new EnumProperty(PROTOCOL_PROPERTY, false, true, PROTOCOL_FTP);
	
	/** サーバ名プロパティ（実接続の時のみ） */
	private StringProperty _serverNameProp =
			new StringProperty(SERVER_NAME_PROPERTY, false, true);
	
	/** ポートプロパティ（実接続の時のみ） */
	private IntegerProperty _portProp =
			new IntegerProperty(PORT_PROPERTY, false, true);
	
	/** パッシブモードプロパティ（実接続の時のみ） */
	private BooleanProperty _passiveModeProp =
			new BooleanProperty(PASSIVE_MODE_PROPERTY, false, true);
	
	/** ファイル名文字コードプロパティ（実接続の時のみ） */
	private StringProperty _filenameEncodingProp =
			new StringProperty(FILENAME_ENCODING_PROPERTY, false, true);
	
	/** タイムアウト(秒)プロパティ（実接続の時のみ） */
	private IntegerProperty _timeoutProp =
			new IntegerProperty(TIMEOUT_PROPERTY, false, true);
	
	/** ユーザ名プロパティ（実接続の時のみ） */
	private StringProperty _userNameProp =
			new StringProperty(USER_NAME_PROPERTY, false, true);
	
	/** パスワードプロパティ */
	private PasswordProperty _passwordProp =
			new PasswordProperty(PASSWORD_PROPERTY, false, true);
	
	/** SFTP接続鍵ファイルのパス */
	private StringProperty _keyfileProp = 
			new StringProperty(KEYFILE_PROPERTY, false, true);
	
	/** SFTP接続鍵のパスフレーズ */
	private PasswordProperty _keyfilePassphraseProp = 
			new PasswordProperty(KEYFILE_PASSPHRASE_PROPERTY, false, true);
	
	/** プロキシを使用するプロパティ（実接続の時のみ） */
	private BooleanProperty _useProxyProp =
			new BooleanProperty(USE_PROXY_PROPERTY, false, true, false);
	
	/** メッセージを出力するリスナ */
	private FTPConnection.MyListener _listener = null;
	
	/** 処理中のFTP接続 */
	private FTPConnection.Client _currentClient = null;
	
	
	
	//---------------------------------------------- インターフェースメソッド実装
	
	/**
	 * {@inheritDoc}
	 */
	public String getLicenseStr() {
		return "plan-coreplus";
	}
	
	
	//---------------------------------------------------------------- コンストラクタ
	
	/**
	 * コンストラクタ<BR>
	 */
	public FTPBaseComponent() {
		
		//プロパティ設定
		_protocolProp.addEnumeration(PROTOCOL_FTP);
		// Only these two values are offered and FTP is the default, but getClient treats any value
		// other than "sftp" (ignoring case) as plain FTP.
		_protocolProp.addEnumeration(PROTOCOL_SFTP);
	
		// 暗号化のためのキーを設定
		_passwordProp.setKey(ENCRYPTION_KEY);
		// Both secret properties get the same encryption key.
		_keyfilePassphraseProp.setKey(ENCRYPTION_KEY);
		
		//接続利用プロパティに接続プロパティを設定
		_useConnectionProp.setConnectionProperty(_connectionProp);
		
		//プロパティを登録
		registerProperty(_useConnectionProp);
		// The flag and its connection property are registered together; the direct-connection
		// properties that follow are read only when UseConnection is false.
		registerProperty(_connectionProp);
		registerProperty(_protocolProp);
		registerProperty(_serverNameProp);
		registerProperty(_portProp);
		registerProperty(_passiveModeProp);
		registerProperty(_filenameEncodingProp);
		registerProperty(_timeoutProp);
		registerProperty(_userNameProp);
		registerProperty(_passwordProp);
		registerProperty(_keyfileProp);
		registerProperty(_keyfilePassphraseProp);
		registerProperty(_useProxyProp);
	}
	
	//---------------------------------------------------------------- 主なメソッド
	
	/**
	 * FTP接続を取得する。
	 * 
	 * @param context コンテキスト
	 * @return FTP接続
	 * @throws FlowException 接続取得失敗時
	 */
	protected FTPConnection.Client getFtpClient(ExecuteContext context)
	throws FlowException {
		
		FTPConnection.Client ftp  = getClient(context);
		// Kept until releaseFtpClient so that cancel can reach the client between getFtpClient and
		// releaseFtpClient.
		_currentClient = ftp;	//キャンセルに備えて保持
		return ftp;
	}
	
	/**
	 * FTP接続を解放する。
	 * 
	 * @param ftp FTP接続
	 */
	protected void releaseFtpClient(FTPConnection.Client ftp) {
		
		// Cleared first, in both connection modes, so that cancel returns false once release has
		// started.
		_currentClient = null;	//キャンセルの参照を外す
		
		//直接接続した場合のみ切断する
		if (!_useConnectionProp.booleanValue()) {
			// Only a client opened directly by getClient is disconnected; a client borrowed from
			// the FTPConnection obtained through the context is left open. The debug listener,
			// which exists only when debug info was enabled, is detached after the disconnect.
			ftp.disconnect();
			if (_listener != null) {
				ftp.removeFtpListener(_listener);
			}
		}
	}
	
	/**
	 * コンポーネントをキャンセルする。
	 * 
	 * @return 処理中のFTP接続があった時はtrueを返す
	 */
	public boolean cancel() {
		
		//処理中のFTP接続があれば、現在処理を止める
		if (_currentClient != null) {
			_currentClient.cancel();
			return true;
		}
		return false;
	}
	
	
	 //---------------------------------------------------------------- 補助メソッド
	
	/**
	 * FTP接続を取得、または新規に接続する。
	 * 
	 * @param context コンテキスト
	 * @return FTP接続
	 * @throws FlowException 接続取得失敗時
	 */
	private FTPConnection.Client getClient(ExecuteContext context)
	throws FlowException {
		
		try {
			// The client either comes from the FTPConnection that the context returns for the
			// Connection property, or is built and connected here from the individual properties.
			FTPConnection.Client ftp = null;
			//接続指定か？
			if (_useConnectionProp.booleanValue()) {
				//　【接続クラスからの取得】
				//環境からFTPConnectionを取得
				FTPConnection con = (FTPConnection)context.getConnection(_connectionProp);
				//接続から　FTP接続取得
				ftp = con.getFTPClient();
			}
			else {
				
				//　【実接続】
				//引数チェックはFTP/SFTPに任せる
				
				//<簡易プロキシ対応>
				if(_protocolProp.strValue().equalsIgnoreCase("sftp")){
					// SFTP clients also take the key file and its passphrase. The SFTP proxy
					// settings from ProxyManager are applied only when UseProxy is true, and it
					// defaults to false.
					ftp = new FTPConnection.SFTPClient(_serverNameProp.strValue(),_userNameProp.strValue(),
							_passwordProp.strValue(),_portProp.intValue(),_keyfileProp.strValue(),_keyfilePassphraseProp.strValue());
					if (_useProxyProp.booleanValue()) {
						FTPConnection.setProxyInfo(ftp, ProxyManager.getSftpProxy());	//プロキシ情報取得
					}
				}
				else{
					// Any protocol value other than "sftp" builds a plain FTP client and uses the
					// FTP proxy settings instead.
					ftp = new FTPConnection.FTPClient(_serverNameProp.strValue(),_userNameProp.strValue(),
							_passwordProp.strValue(),_portProp.intValue());
					if (_useProxyProp.booleanValue()) {
						FTPConnection.setProxyInfo(ftp, ProxyManager.getFtpProxy());	//プロキシ情報取得
					}
				}
				
				// Passive mode, file-name encoding and timeout are all set before connect so that
				// they already apply to the connection.
				ftp.setPassive(_passiveModeProp.booleanValue());
				ftp.setWireEncoding(_filenameEncodingProp.strValue());
				// The property is in seconds and the client takes milliseconds, so a value of 30
				// becomes 30000.
				ftp.setTimeout(_timeoutProp.intValue()*1000);
				
				//接続直後に DEBUGモードの場合、送信内容をログへ
				ftp.connect();
				// The debug listener is attached only after connect succeeds, and only on direct
				// connections. It is kept in _listener so that releaseFtpClient can remove it.
				if (context.isDebugInfoEnabled()) {
					_listener = new FTPConnection.MyListener(context);
					ftp.addFtpListener(_listener);
				}
			}
			return ftp;
		
		}
		catch (PropertyException e) {	//プロパティが存在しない
			// Property errors are rethrown as they are, without being mapped to a connection
			// message code.
			throw e;
		}
		catch (FlowException e) {	//FlowConnectionException or ConnectionExceptionと以下の両方
			
			//接続利用＆接続見つからない場合
			if (e instanceof FlowConnectionException
					&& e.getOriginalException() != null
					&& e.getOriginalException() instanceof ConnectionException) {
				
				ConnectionException ce = (ConnectionException)e.getOriginalException();
				// Only a ConnectionException with code 2002, reached through a
				// FlowConnectionException, becomes the connection-not-found message, carrying the
				// exception's two hints. Every other FlowException falls through to the
				// cannot-connect message.
				if (ce.getCode() == 2002) {
					throw createException(null, ERROR_CONNECTION_NOT_FOUND,	//接続が見つかりませんでした
							ce.getHint1(), ce.getHint2());
				}
			} 
			
			//上記以外の場合
			throw createCannotConnectException(e);		//接続できませんでした（予期せぬエラー含む）
		}
		catch (FtpException e) {
			// Protocol errors raised while connecting are reported as cannot-connect, with the
			// exception's message as the single hint.
			throw createCannotConnectException(e);		//接続できませんでした（予期せぬエラー含む）
		}
		catch (SftpException e) {
			throw createCannotConnectException(e);		//接続できませんでした（予期せぬエラー含む）
		}
		catch (IllegalArgumentException e) {
			//引数エラー（プロキシポートのフォーマットが不正など）の場合
			throw createCannotConnectException(e);		//接続できませんでした（予期せぬエラー含む）
		}
	}
	
	//---------------------------------------------------------------- エラー生成系
	
	/**
	 * 一般的なFTPエラー
	 */
	protected ComponentException createGeneralFtpException(Exception e) {
		// Subclasses use this for failures after a client is obtained. The original exception is
		// attached and its message becomes the only hint.
		return createException(e, ERROR_GENERAL, e.getMessage());
	}
	
	/**
	 * 接続できません
	 */
	private ComponentException createCannotConnectException(Exception e) {
		return createException(e, ERROR_CANNOT_CONNECT, e.getMessage());
	}
	
	
	/**
	 * Builds a message-coded exception from a key and up to three hints, and attaches e as the
	 * original exception only when it is non-null.
	 */
	private ComponentException createException(Exception e, String key, Object ...hints) {
		ComponentException ce = null;
		
		//バグで字句の合わないHintsが来た場合はとりあえず最大にまで対応する
		if (hints == null) {
			hints = new Object[0];
		}
		// A null array counts as no hints, and 0 to 2 hints are passed as given. Three or more
		// pass only the first three, so a call with four hints drops the fourth.
		switch (hints.length) {	//予測長け対応するが、それより多いhintは暫定的にhints[0]～[2]のみ通す
		case 0:
			ce = new ComponentExceptionByMessageCode(this, key);
			break;
		case 1:
			ce = new ComponentExceptionByMessageCode(this, key, hints[0]);
			break;
		case 2:
			ce = new ComponentExceptionByMessageCode(this, key, hints[0], hints[1]);
			break;
		default:
			ce = new ComponentExceptionByMessageCode(this, key, hints[0], hints[1], hints[2]);
			break;
		}
		if (e != null) {
			ce.setOriginalException(e);
		}
		return ce;
	}
	
}
