/*
 * Lists the entries of a remote directory over FTP or SFTP and turns each one into a FileInfo with
 * its name, full path, size, optional timestamp and directory flag. The constructor builds and
 * registers the connection and listing properties. getFileList gets a client from getClient,
 * either a shared connection from the execution context or a new one built from the properties. It
 * then optionally changes directory, lists the entries with or without a mask, and hands the
 * client to releaseClient in a finally block. Failures become message-coded ComponentExceptions
 * through createException, and the listener field carries state from getClient to releaseClient.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.FTPConnection;
import com.pelvonia.asteria.flowengine2.connection.FlowConnectionException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.storage.FileListComponentBase;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.UseConnectionProperty;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.inet.ftp.FtpException;
import com.pelvonia.asteria.util.inet.ftp.FtpFile;
import com.pelvonia.asteria.util.inet.sftp.SftpException;
import com.pelvonia.asteria.util.inet.sftp.SftpFileNotFoundException;
import com.pelvonia.asteria.util.network.ProxyManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * FTPファイル一覧コンポーネントです。
 * FTP/SFTPより、指定したディレクトリのファイル一覧を取得します。
 */
public class FTPFileListComponent extends FileListComponentBase {

	/**
	 * コンストラクタ
	 */
	public FTPFileListComponent() {
		super();

		useConnectionProp = new UseConnectionProperty(USE_CONNECTION_PROPERTY, false, true, true);
		connectionProp    = new ConnectionProperty("FTPConnection",
												   CONNECTION_PROPERTY, false);
		// The protocol defaults to FTP, and only FTP and SFTP are offered as choices.
		protocolProp      = new EnumProperty(PROTOCOL_PROPERTY, false, true, PROTOCOL_FTP);
		protocolProp.addEnumeration(PROTOCOL_FTP);
		protocolProp.addEnumeration(PROTOCOL_SFTP);

		serverNameProp      = new StringProperty(SERVER_NAME_PROPERTY, false, true);
		portProp            = new IntegerProperty(PORT_PROPERTY, false, true);
		passiveModeProp     = new BooleanProperty(PASSIVE_MODE_PROPERTY, false, true);
		filenameEncodingProp = new StringProperty(FILENAME_ENCODING_PROPERTY, false, true);
		timeoutProp         = new IntegerProperty(TIMEOUT_PROPERTY, false, true);
		useProxyProp        = new BooleanProperty(USE_PROXY_PROPERTY, false, true, false);
		userNameProp        = new StringProperty(USER_NAME_PROPERTY, false, true);
		passwordProp        = new PasswordProperty(PASSWORD_PROPERTY, false, true);
		// The password and the keyfile passphrase are both given ENCRYPTION_KEY as their key.
		passwordProp.setKey(ENCRYPTION_KEY);
		keyfileProp         = new StringProperty(KEYFILE_PROPERTY, false, true);
		keyfilePassphraseProp = new PasswordProperty(KEYFILE_PASSPHRASE_PROPERTY, false, true);
		keyfilePassphraseProp.setKey(ENCRYPTION_KEY);
		// Defaults to true, so file timestamps are requested unless this is switched off.
		fileDateGetProp = new BooleanProperty(FILE_DATE_GET_PROPERTY, false, false, true);

		// Links the use-connection flag to the connection property it governs.
		useConnectionProp.setConnectionProperty(connectionProp);

		registerProperty(useConnectionProp);
		registerProperty(connectionProp);
		registerProperty(protocolProp);
		registerProperty(serverNameProp);
		registerProperty(portProp);
		registerProperty(passiveModeProp);
		registerProperty(filenameEncodingProp);
		registerProperty(timeoutProp);
		registerProperty(useProxyProp);
		registerProperty(userNameProp);
		registerProperty(passwordProp);
		registerProperty(keyfileProp);
		registerProperty(keyfilePassphraseProp);
		registerProperty(fileDateGetProp);
	}

	/**
	 * コンポーネントの種類を識別する名前です。
	 *
	 * @return コンポーネント種別名
	 */
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * コンポーネントが利用するライセンスの種類です
	 *
	 * @return ライセンス種別
	 */
	public String getLicenseStr() {
		return "plan-coreplus";
	}


	/**
	 * 対象となるファイルの一覧を取得します。
	 *
	 * @param context 実行コンテキスト
	 * @return 取得したファイルの情報。
	 * @throws FlowException 実行エラーが発生した時に送出されます。
	 */
	protected ArrayList<FileInfo> getFileList(ExecuteContext context) throws FlowException {
		try {
			// The client is obtained outside the inner try, so releaseClient runs only when a
			// client exists; a getClient failure propagates directly as its FlowException.
			FTPConnection.Client client = getClient(context);
			try {
				// パスを変えて一覧取る場合
				if (_directory.strValue().length() != 0) {
					try {
						client.setDir(FileUtil.normalizeSeparator(_directory.strValue()));
					}
					catch(FtpException e) {
						throw new ComponentExceptionByMessageCode(this, "1", _directory.strValue(), 1);
					}
					catch(SftpFileNotFoundException e) {
						throw new ComponentExceptionByMessageCode(this, "1", _directory.strValue(), 1);
					}
				}

				// リスト取得
				List<FtpFile> files = null;
				try {
					// マスクが設定されている場合
					if (_fileMask.strValue().length() != 0) {
						files = FtpUtility.getFileList(client, _fileMask.strValue(),
													true, true);
					}
					else {
						files = FtpUtility.getFileList(client, true, true);
					}
				}
				catch(FtpException e) {
					throw new ComponentExceptionByMessageCode(this, "1", _directory.strValue(), 1);
				}
				catch(SftpFileNotFoundException e) {
					throw new ComponentExceptionByMessageCode(this, "1", _directory.strValue(), 1);
				}

				ArrayList<FileInfo> ret = new ArrayList<FileInfo>();

				// ファイル名フルパス作成用に、いまのディレクトリを取得
				String pwd = client.getDir();

				Iterator<FtpFile> iter = files.iterator();

				// Timestamp lookup is dropped for the rest of the loop when it fails on a
				// non-directory before any lookup has succeeded. After one success, a failure only
				// loses that entry's date. Example: a directory fails first (lookup continues),
				// then a file fails with bSuccess still false, so every later entry keeps
				// timestamp 0.
				boolean bDate = true; // ファイル日付が取れるか？
				boolean bSuccess = false;
				
				// ファイル日付を取得するかどうかをboolean変数に保持させる
				boolean bGetFileDate = fileDateGetProp.booleanValue();
				while( iter.hasNext() ) {
					FtpFile thisFile = iter.next();

					StringBuilder fullPath = new StringBuilder(pwd);

					// Avoids a double slash: pwd "/" with "a.txt" gives "/a.txt", and pwd "/data"
					// gives "/data/a.txt".
					if( !pwd.endsWith("/") ) {
						fullPath.append("/");
					}
					fullPath.append(thisFile.getFilename());

					// Stays 0 when dates are not requested, when lookup was abandoned or failed,
					// or when it returned null.
					long timestamp = 0;
					
					if( bGetFileDate ){
						Date fileDate = null;
						
						if( bDate ){
							try {
								fileDate = client.getFileTimestamp(thisFile.getFilename());
								bSuccess = true;
							}
							catch(FtpException e) {
								context.debugInfo(e);
								// 一度も成功しておらず、ディレクトリでもない場合は以降の取得をやめる
								if( bSuccess == false &&  thisFile.isDirectory() == false ){
									bDate = false; 
								}
							}
							catch(SftpException e) {
								context.debugInfo(e);

								// 一度も成功しておらず、ディレクトリでもない場合は以降の取得をやめる
								if( bSuccess == false &&  thisFile.isDirectory() == false ){
									bDate = false; 
								}
							}
						}
						if( null != fileDate ){
							timestamp = fileDate.getTime();
						}
					}

					// ファイル情報を作成
					ret.add(new FileInfo(thisFile.getFilename(), fullPath.toString(),
										 thisFile.getFilesize(), timestamp,
										 thisFile.isDirectory()));
				}

				return ret;
			}
			finally {
				// Runs on both normal return and exception, so a client created by getClient is
				// always disconnected.
				releaseClient(client);
			}
		}
		catch (FtpException ex) {
			throw createGeneralFtpException(ex);
		}
		catch (SftpException ex) {
			throw createGeneralFtpException(ex);
		}


	}

	private FTPConnection.Client getClient(ExecuteContext context) throws FlowException {
		try {
			// 接続取得
			FTPConnection.Client ftp = null;
			// With a shared connection the client comes from the context, so the protocol, server,
			// credential, proxy and timeout properties are not applied and no listener is
			// attached.
			if (useConnectionProp.booleanValue()) {
				FTPConnection con = (FTPConnection)context.getConnection(connectionProp);
				ftp = con.getFTPClient();
			}
			else {
				// The comparison ignores case, so any spelling of SFTP selects SFTP; every other
				// value falls through to plain FTP.
				if (protocolProp.strValue().equalsIgnoreCase(PROTOCOL_SFTP.toLowerCase())) {
					ftp = new FTPConnection.SFTPClient(serverNameProp.strValue(),
													userNameProp.strValue(),
													passwordProp.strValue(),
													portProp.intValue(),
													keyfileProp.strValue(),
													keyfilePassphraseProp.strValue());
					// The proxy settings come from ProxyManager and match the chosen protocol.
					if (useProxyProp.booleanValue()) {
						FTPConnection.setProxyInfo(ftp, ProxyManager.getSftpProxy());
					}
				}
				else {
					ftp = new FTPConnection.FTPClient(serverNameProp.strValue(),
			                                   userNameProp.strValue(),
			                                   passwordProp.strValue(),
			                                   portProp.intValue());
					if (useProxyProp.booleanValue()) {
						FTPConnection.setProxyInfo(ftp, ProxyManager.getFtpProxy());
					}

				}
				// Settings are applied before connect. The timeout property is in seconds and is
				// converted to milliseconds, for example 30 becomes 30000.
				ftp.setPassive(passiveModeProp.booleanValue());
				ftp.setWireEncoding(filenameEncodingProp.strValue());
				ftp.setTimeout(timeoutProp.intValue() * 1000);
				ftp.connect();

				// リスナー追加
				if (context.isDebugInfoEnabled()) {
					listener = new FTPConnection.MyListener(context);
					ftp.addFtpListener(listener);
				}
			}

			return ftp;
		}
		catch (PropertyException e) {
			throw e;
		}
		catch (FlowException e) {
			// 接続取得時に ConnectionException (コード 2002) が発生した場合
			if (e instanceof FlowConnectionException && 
				e.getOriginalException() != null &&
				e.getOriginalException() instanceof ConnectionException) {
				ConnectionException ce = (ConnectionException)e.getOriginalException();
				if (ce.getCode() == 2002) {
					throw createException(null, ERROR_CONNECTION_NOT_FOUND, ce.getHint1(), ce.getHint2());
				}
			}
			throw createCannotConnectException(e);
		}
		catch (SftpException e) {
			throw createCannotConnectException(e);
		}
		catch (FtpException e) {
			throw createCannotConnectException(e);
		}
	}

	/**
	 * Only clients built by getClient are disconnected; a shared connection's client is left open.
	 * The listener is removed only if one was added.
	 */
	private void releaseClient(FTPConnection.Client client) {
		if (!useConnectionProp.booleanValue()) {
			client.disconnect();

			if (listener != null) {
				client.removeFtpListener(listener);
			}
		}
	}

	/**
	 * Wraps any FTP or SFTP failure as the general error, with its message as the single hint and
	 * the exception attached.
	 */
	protected ComponentException createGeneralFtpException(Exception e) {
		return createException(e, ERROR_GENERAL, e.getMessage());
	}

	private ComponentException createCannotConnectException(Exception e) {
		return createException(e, ERROR_CANNOT_CONNECT, e.getMessage());
	}

	/**
	 * Chooses a constructor by hint count: zero, one, two, or three and more. Hints past the third
	 * are dropped, and a null array counts as zero hints. The original exception is attached only
	 * when non-null.
	 */
	private ComponentException createException(Exception e, String key, Object... hints) {
		ComponentException ce      = null;

		if (hints == null) hints = new Object[0];

		switch (hints.length) {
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

	/**
	 * Set in getClient when debug info is enabled and read in releaseClient.
	 */
	private FTPConnection.MyListener listener = null;

	private UseConnectionProperty useConnectionProp;
	private ConnectionProperty connectionProp;
	private EnumProperty protocolProp;
	private StringProperty serverNameProp;
	private IntegerProperty portProp;
	private BooleanProperty passiveModeProp;
	private StringProperty filenameEncodingProp;
	private IntegerProperty timeoutProp;
	private StringProperty userNameProp;
	private PasswordProperty passwordProp;
	private StringProperty keyfileProp;
	private PasswordProperty keyfilePassphraseProp;
	private BooleanProperty fileDateGetProp;
	private BooleanProperty useProxyProp;

	// 定数
	private static final String COMPONENT_NAME            = "FTPFileList";

	/**
	 * These names are the keys the properties are registered under in the constructor.
	 */
	private static final String USE_CONNECTION_PROPERTY    = "UseConnection";
	private static final String CONNECTION_PROPERTY = "Connection";
	private static final String PROTOCOL_PROPERTY = "Protocol";
	private static final String PROTOCOL_FTP = "FTP";
	private static final String PROTOCOL_SFTP = "SFTP";
	private static final String SERVER_NAME_PROPERTY       = "Servername";
	private static final String PORT_PROPERTY              = "Port";
	private static final String USER_NAME_PROPERTY         = "Username";
	private static final String PASSWORD_PROPERTY          = "Password";
	private static final String PASSIVE_MODE_PROPERTY      = "PassiveMode";
	private static final String FILENAME_ENCODING_PROPERTY = "FilenameEncoding";
	private static final String KEYFILE_PROPERTY           = "Keyfile";
	private static final String KEYFILE_PASSPHRASE_PROPERTY = "KeyfilePassphrase";
	private static final String TIMEOUT_PROPERTY           = "Timeout";
	private static final String USE_PROXY_PROPERTY           = "UseProxy";
	private static final String FILE_DATE_GET_PROPERTY = "FileDateGet";

	/**
	 * Passed by the constructor to both PasswordProperty instances.
	 */
	private static final String ENCRYPTION_KEY             = "FTP";

	// エラーコード
	private static final String ERROR_CONNECTION_NOT_FOUND = "10";
	private static final String ERROR_CANNOT_CONNECT = "11";
	private static final String ERROR_GENERAL = "12";

}
