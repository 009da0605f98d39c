/*
 * Lists the entries of a remote directory over FTP or SFTP and returns them as FileInfo objects to
 * the file-list base class. The constructor builds and registers the configurable properties.
 * getFileList gets a client from getClient, moves to the configured directory, lists the entries
 * (filtered by an optional mask) and can fetch each entry's timestamp; releaseClient runs in a
 * finally block once a client exists. A client either comes from a shared flow connection when
 * UseConnection is set, or is built and connected here, and only the latter kind is disconnected
 * on release.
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
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.SftpFileNotFoundException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class FTPFileListComponent extends FileListComponentBase {

	
	public FTPFileListComponent() {
		// connection
		useConnectionProp = new UseConnectionProperty(USE_CONNECTION_PROPERTY, false, true, true);
		// The shared connection property is passed to the use-connection property at registration
		// time below, so both must exist before that step.
		connectionProp = new ConnectionProperty("FTPConnection", CONNECTION_PROPERTY, false);
		// protocol
		protocolProp = new EnumProperty(PROTOCOL_PROPERTY, false, true, PROTOCOL_FTP);
		protocolProp.addEnumeration(PROTOCOL_FTP);
		protocolProp.addEnumeration(PROTOCOL_SFTP);
		// server name
		serverNameProp = new StringProperty(SERVER_NAME_PROPERTY, false, true);
		// server port
		portProp = new IntegerProperty(PORT_PROPERTY, false, true);
		// connection mode
		passiveModeProp = new BooleanProperty(PASSIVE_MODE_PROPERTY, false, true);
		// filename encoding
		filenameEncodingProp = new StringProperty(FILENAME_ENCODING_PROPERTY, false, true);
		// timeout
		timeoutProp = new IntegerProperty(TIMEOUT_PROPERTY, false, true);
		// user name
		userNameProp = new StringProperty(USER_NAME_PROPERTY, false, true);
		// password
		passwordProp = new PasswordProperty(PASSWORD_PROPERTY, false, true);
		// Both password-style properties are given the same key constant, here and for the keyfile
		// passphrase below.
		passwordProp.setKey(ENCRYPTION_KEY);
		// keyfile
		keyfileProp = new StringProperty(KEYFILE_PROPERTY, false, true);
		// keyfile passphrase
		keyfilePassphraseProp = new PasswordProperty(KEYFILE_PASSPHRASE_PROPERTY, false, true);
		keyfilePassphraseProp.setKey(ENCRYPTION_KEY);
		
		// file date getting option
		fileDateGetProp = new BooleanProperty(FILE_DATE_GET_PROPERTY, false, false, true);
		
		// Registration happens last, after every property has been built and the connection
		// property has been attached to the use-connection property.
		useConnectionProp.setConnectionProperty(connectionProp);
		registProperty(useConnectionProp);
		registProperty(connectionProp);
		registProperty(protocolProp);
		registProperty(serverNameProp);
		registProperty(portProp);
		registProperty(passiveModeProp);
		registProperty(filenameEncodingProp);
		registProperty(timeoutProp);
		registProperty(userNameProp);
		registProperty(passwordProp);
		registProperty(keyfileProp);
		registProperty(keyfilePassphraseProp);
		registProperty(fileDateGetProp);
	}

	
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	// 实现取得文件列表的具体操作
	protected ArrayList getFileList(ExecuteContext context) throws FlowException {
		try {
			FTPConnection.Client client = getClient(context);
			try {
				// 跳转到目标目录
				if (_directory.strValue().length()!=0) {
					try {
						client.setDir(FileUtil.normalizeSeparator(_directory.strValue()));
					} catch (FtpException e) {
						// A failed directory change is reported with message code "1" and the
						// directory as its hint, the same for FTP and SFTP.
						throw new ComponentExceptionByMessageCode(this,
								"1", _directory.strValue(),
								1);
					} catch (SftpFileNotFoundException e2) {
						throw new ComponentExceptionByMessageCode(this,
								"1", _directory.strValue(),
								1);
					}
				}
				List files = null;
				try {
					// A non-empty mask picks the filtering overload; an empty mask lists every
					// entry.
					if (_fileMask.strValue().length() != 0) {
						files = FtpUtility.getFileList(client, _fileMask.strValue(), true, true);
					}
					else {
						files = FtpUtility.getFileList(client, true, true);
					}
				} catch (FtpException e3) {
					// Listing failures reuse the directory-change message code and name the
					// directory, not the mask.
					throw new ComponentExceptionByMessageCode(this,
							"1", _directory.strValue(),
							1);
				} catch (SftpFileNotFoundException e2) {
					throw new ComponentExceptionByMessageCode(this,
							"1", _directory.strValue(),
							1);
				}
				ArrayList ret = new ArrayList();
				// The current directory is read after setDir so full paths match where the server
				// actually is. For example, pwd "/data" and file "a.txt" give "/data/a.txt", while
				// pwd "/" gives "/a.txt" with no doubled slash.
				String pwd = client.getDir();
				Iterator iter = files.iterator();
				// 文件日期取得开关
				boolean bDate = true;
				boolean bSuccess = false;
				boolean bGetFileDate = fileDateGetProp.booleanValue();
				while (iter.hasNext()) {
					FtpFile thisFile = (FtpFile) iter.next();
					StringBuilder fullPath = new StringBuilder(pwd);
					if (!pwd.endsWith("/")) {
						fullPath.append("/");
					}
					fullPath.append(thisFile.getFilename());
					// Stays 0 when dates are not requested, when lookups are off, when the lookup
					// fails or when it returns null.
					long timestamp = 0;
					// 文件日期取得
					if (bGetFileDate) {
						Date fileDate = null;
						if (bDate) {
							try {
								fileDate = client.getFileTimestamp(thisFile.getFilename());
								bSuccess = true;
							} catch (FtpException e) {
								context.debugInfo(e);
								if (!bSuccess && !thisFile.isDirectory()) {
									bDate = false;
								}
							} catch (SftpException e2) {
								context.debugInfo(e2);
								if (!bSuccess && !thisFile.isDirectory()) {
									bDate = false;
								}
							}
						}
						if (fileDate != null) {
							timestamp = fileDate.getTime();
						}
					}
					ret.add(new FileInfo(thisFile.getFilename(),
							fullPath.toString(), thisFile.getFilesize(),
							timestamp, thisFile.isDirectory()));
				}
				return ret;
			} finally {
				// Runs in finally so a client created by this component is disconnected even when
				// the directory change or the listing throws.
				releaseClient(client);
			}
		} catch (FtpException e4) {
			// Any FTP or SFTP exception that escapes the inner handlers is reported with the
			// general error key and the exception's message.
			throw createGeneralFtpException(e4);
		} catch (SftpException e5) {
			throw createGeneralFtpException(e5);
		}
	}

	
	/** 取得FTP连接。此方法开始连接FTP服务器，因此可能产生异常
	 * @param context ExecuteContext
	 * @return Client
	 * @throws FlowException 当发生异常时
	 */
	private FTPConnection.Client getClient(ExecuteContext context) throws FlowException {
		try {
			FTPConnection.Client ftp = null;
			// With a shared connection the client is taken from the connection in the context as
			// is. None of the protocol, passive, encoding, timeout or connect steps below are
			// applied to it.
			if (useConnectionProp.booleanValue()) {
				FTPConnection con = (FTPConnection) context
						.getConnection(connectionProp);
				ftp = con.getFTPClient();
			} else {
				// The protocol match ignores case, and any value other than SFTP builds a plain
				// FTP client, which gets no keyfile settings.
				if (protocolProp.strValue().equalsIgnoreCase(PROTOCOL_SFTP)) {
					ftp = new FTPConnection.SFTPClient(serverNameProp.strValue(),
							userNameProp.strValue(), passwordProp.strValue(),
							portProp.intValue(), keyfileProp.strValue(),
							keyfilePassphraseProp.strValue());
				} else {
					ftp = new FTPConnection.FTPClient(serverNameProp.strValue(),
							userNameProp.strValue(), passwordProp.strValue(),
							portProp.intValue());
				}
				ftp.setPassive(passiveModeProp.booleanValue());
				ftp.setWireEncoding(filenameEncodingProp.strValue());
				// The timeout property is in seconds and is converted to milliseconds, so 30
				// becomes 30000.
				ftp.setTimeout(timeoutProp.intValue() * 1000);
				ftp.connect();
				if (context.isDebugInfoEnabled()) {
					// The listener is kept in a field so releaseClient can remove it. It is only
					// created when debug info is enabled.
					listener = new FTPConnection.MyListener(context);
					ftp.addFtpListener(listener);
				}
			}
			return ftp;
		} catch (PropertyException e1) {
			// Property errors are rethrown unchanged instead of being turned into a cannot-connect
			// error by the FlowException branch.
			throw e1;
		} catch (FlowException e2) {
			// Only a flow connection exception that wraps a ConnectionException with code 2002 is
			// mapped to ERROR_CONNECTION_NOT_FOUND. That error carries the connection's two hints
			// and no original exception. Every other FlowException becomes a cannot-connect error.
			if (((Object) e2 instanceof FlowConnectionException)
					&& e2.getOriginalException() != null
					&& (e2.getOriginalException() instanceof ConnectionException)) {
				ConnectionException ce = (ConnectionException) e2
						.getOriginalException();
				if (ce.getCode() == 2002) {
					throw createException(null, ERROR_CONNECTION_NOT_FOUND, ce
							.getHint1(),
							ce.getHint2());
				}
			}
			throw createCannotConnectException(e2);
		} catch (SftpException e3) {
			throw createCannotConnectException(e3);
		} catch (FtpException e4) {
			throw createCannotConnectException(e4);
		}
	}

	
	/** 释放取得的FTP连接。
	 * @param client Client
	 */
	private void releaseClient(FTPConnection.Client client) {
		// Only clients created by getClient are disconnected. A client from a shared connection is
		// left open for the connection's owner. The listener is removed after the disconnect.
		if (!useConnectionProp.booleanValue()) {
			client.disconnect();
			if (listener != null) {
				client.removeFtpListener(listener);
			}
		}
	}

	
	/** 创建用于报告主FTP异常的异常实例
	 * @param e Exception
	 * @return ComponentException
	 */
	protected ComponentException createGeneralFtpException(Exception e) {
		// The exception's message is the single hint, and the exception is attached as the
		// original.
		return createException(e, ERROR_GENERAL,
				e.getMessage());
	}

	
	/** 创建用于报告取得FTP连接失败的异常
	 * @param e Exception
	 * @return ComponentException
	 */
	private ComponentException createCannotConnectException(Exception e) {
		// Used for every connection failure in getClient except the mapped code 2002 case.
		return createException(e, ERROR_CANNOT_CONNECT,
				e.getMessage());
	}

	
	/** 创建异常实例
	 * @param e Exception
	 * @param key String
	 * @param hints Object[]
	 * @return ComponentException
	 */
	private ComponentException createException(Exception e, String key,
			Object... hints) {
		ComponentException ce = null;
		// A null hints array is treated as empty, which selects the key-only constructor.
		if (hints == null)
			hints = new Object[0];
		switch (hints.length) {
		case 0:
			ce = new ComponentExceptionByMessageCode(this, key);
			break;
		case 1:
			ce = new ComponentExceptionByMessageCode(this, key, hints[0]);
			break;
		case 2:
			ce = new ComponentExceptionByMessageCode(this, key, hints[0],
					hints[1]);
			break;
		// Only the first three hints are used, so a call with four hints drops the fourth.
		default:
			ce = new ComponentExceptionByMessageCode(this, key, hints[0],
					hints[1], hints[2]);
			break;
		}
		// The cause is attached only when one is given; the connection-not-found case passes null
		// and so carries none.
		if (e != null) {
			ce.setOriginalException(e);
		}
		return ce;
	}

	
	/** 可选FTP连接
	 */
	private UseConnectionProperty useConnectionProp;
	
	/** FTP连接
	 */
	private ConnectionProperty connectionProp;
	
	/** 通讯协议
	 */
	private EnumProperty protocolProp;
	
	/** 服务器名称
	 */
	private StringProperty serverNameProp;
	
	/** 端口号
	 */
	private IntegerProperty portProp;
	
	/** 被动模式
	 */
	private BooleanProperty passiveModeProp;
	
	/** 文件名编码
	 */
	private StringProperty filenameEncodingProp;
	
	/** Timeout
	 */
	private IntegerProperty timeoutProp;
	
	/** 用户名
	 */
	private StringProperty userNameProp;
	
	/** 密码
	 */
	private PasswordProperty passwordProp;
	
	/** Keyfile文件
	 */
	private StringProperty keyfileProp;
	
	/** Keyfile密码
	 */
	private PasswordProperty keyfilePassphraseProp;
	
	/** 取得文件日期开关
	 */
	private BooleanProperty fileDateGetProp;
	
	/** 侦听器（用于记录运行调试信息）
	 */
	private FTPConnection.MyListener listener = null;
	
	/** 组件名
	 */
	private static final String COMPONENT_NAME = "FTPFileList";
	
	/** 可选FTP连接
	 */
	private static final String USE_CONNECTION_PROPERTY = "UseConnection";
	
	/** FTP连接
	 */
	private static final String CONNECTION_PROPERTY = "Connection";
	
	/** 通讯协议
	 */
	private static final String PROTOCOL_PROPERTY = "Protocol";
	
	/** FTP
	 */
	private static final String PROTOCOL_FTP = "FTP";
	
	/** SFTP
	 */
	private static final String PROTOCOL_SFTP = "SFTP";
	
	/** 服务器名称
	 */
	private static final String SERVER_NAME_PROPERTY = "Servername";
	
	/** 端口号
	 */
	private static final String PORT_PROPERTY = "Port";
	
	/** 用户名
	 */
	private static final String USER_NAME_PROPERTY = "Username";
	
	/** 密码
	 */
	private static final String PASSWORD_PROPERTY = "Password";
	
	/** 被动模式
	 */
	private static final String PASSIVE_MODE_PROPERTY = "PassiveMode";
	
	/** 文件名编码
	 */
	private static final String FILENAME_ENCODING_PROPERTY = "FilenameEncoding";

	/** Keyfile文件
	 */
	private static final String KEYFILE_PROPERTY = "Keyfile";
	
	/** Keyfile密码
	 */
	private static final String KEYFILE_PASSPHRASE_PROPERTY = "KeyfilePassphrase";
	
	/** Timeout
	 */
	private static final String TIMEOUT_PROPERTY = "Timeout";
	
	/** 取得文件日期开关
	 */
	private static final String FILE_DATE_GET_PROPERTY = "FileDateGet";

	/** 加密KEY
	 */
	private static final String ENCRYPTION_KEY = "FTP";
	
	/** 错误消息
	 */
	private static final String ERROR_CONNECTION_NOT_FOUND = "10";
	
	/** 错误消息
	 */
	private static final String ERROR_CANNOT_CONNECT = "11";
	
	/** 错误消息
	 */
	private static final String ERROR_GENERAL = "12";
}
