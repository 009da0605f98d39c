/*
 * Holds SMTP notification settings and mails a Velocity-rendered message for a numeric event code.
 * Settings come from explicit values, a Properties object, or a file name. For a file, checkFile
 * loads the contents lazily and reloads them when the file's timestamp moves forward, and send
 * calls checkFile first each time. init, run by every constructor, sets up the template engine
 * with a data-directory file loader plus a classpath loader, and resolves the local host name.
 * send looks up the MailSendInfo for the code, renders its template with date, host and the
 * caller's values, and passes the result to MailSmtp.
 */
package com.pelvonia.asteria.monitor;

import com.pelvonia.asteria.flowengine2.server.configuration.ServerXconf;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.monitor.util.MailSmtp;
import com.pelvonia.asteria.util.DefaultValues;
import com.pelvonia.asteria.util.PlatformInfo;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.inet.email.smtp.SmtpException;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;

public class MailInfo {
	/**
	 * Two loaders named "file" and "class"; the property keys below use these names as prefixes.
	 */
	private static final String VELOCITY_RESOURCE_LOADER_NAME = "file, class";
	private static final String VELOCITY_PROPERTY_FILE_RESOURCE_LOADER_CLASS = "file.resource.loader.class";
	private static final String VELOCITY_PROPERTY_CLASSPATH_RESOURCE_LOADER_CLASS = "class.resource.loader.class";
	private static final String VELOCITY_FILE_RESOURCE_LOADER_CLASS_NAME = "org.apache.velocity.runtime.resource.loader.FileResourceLoader";
	private static final String VELOCITY_CLASSPATH_RESOURCE_LOADER_CLASS_NAME = "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader";
	
	public static final String PROPERTY_FILE = "sysmail.properties";
	public static final String PROP_ENABLED = "mailNotificationEnabled";
	public static final String PROP_FROM = "from";
	public static final String PROP_TO = "to";
	public static final String PROP_SUBJECT = "subject";
	
	private String _filename;
	/**
	 * Timestamp of the file when last loaded; checkFile compares against it to skip an unchanged
	 * file.
	 */
	private long _lastModified;
	
	/**
	 * When false, send returns false without mailing.
	 */
	private boolean _enabled = true;
	private String _server;
	private int _port;
	private String _from;
	private String _to;
	private String _subject;
	private String _encoding;
	/**
	 * Keyed by MailSendInfo code; adding another entry with the same code replaces the first.
	 */
	private Map<Integer, MailSendInfo> _sendmap = new HashMap<>();
	/**
	 * Null means no usable settings: before the file is loaded, when it is missing, or after a
	 * failed reload.
	 */
	private MailSmtp _mailsmtp = null;
	
	private VelocityEngine _velocityEngine = null;
	
	private String _localhost = null;
	
	public MailInfo(final String server, final int port, final String from, final String to, final String subject, final String encoding) {
		_server = server;
		_port = port;
		_from = from;
		_to = to;
		_subject = subject;
		_encoding = encoding;
		
		_mailsmtp = new MailSmtp(server, port, encoding);
		
		init();
	}
	
	public MailInfo(final Properties props) {
		loadProperties(props);
		init();
	}
	
	/**
	 * No settings are read here; isAvailable stays false until checkFile loads the file.
	 */
	public MailInfo(final String filename) {
		_filename = filename;
		init();
	}
	
	public boolean isAvailable() {
		return _mailsmtp != null;
	}
	
	/**
	 * Throws IllegalArgumentException for an empty from or to and for a missing or non-numeric
	 * port. This happens before MailSmtp is built, though earlier fields may already be
	 * overwritten. A missing subject gets a generic product subject. A missing encoding gets the
	 * default, which is written back into props so the MailSmtp built from them sees it.
	 */
	private void loadProperties(final Properties props) {
		try {
			// Only "true" in any letter case enables; any other value disables.
			_enabled = Boolean.valueOf(props.getProperty(PROP_ENABLED, "true"));
			_server = props.getProperty("host");
			_port = Integer.parseInt(props.getProperty("port"));
			_from = props.getProperty(PROP_FROM);
			_to = props.getProperty(PROP_TO);
			_subject = props.getProperty(PROP_SUBJECT);
			_encoding = props.getProperty("encoding");
			
			if (_from == null || _from.length() == 0) {
				throw new IllegalArgumentException(PROP_FROM);
			}
			if (_to == null || _to.length() == 0) {
				throw new IllegalArgumentException(PROP_TO);
			}
			if (_subject == null || _subject.length() == 0) {
				_subject = "!!! " + ProductInfo.get("product.name.generic") + " Notification !!!";
			}
			if (_encoding == null || _encoding.length() == 0) {
				_encoding = DefaultValues.getMailBodyEncoding();
				
				props.setProperty("encoding", _encoding);
			}
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException(e);
		}
		
		_mailsmtp = new MailSmtp(props);
	}
	
	private void init() {
		_velocityEngine = new VelocityEngine();
		// Velocity's own log output is discarded.
		_velocityEngine.setProperty("runtime.log.logsystem", new NullLogChute());
		_velocityEngine.setProperty("resource.loader", VELOCITY_RESOURCE_LOADER_NAME);
		_velocityEngine.setProperty(VELOCITY_PROPERTY_FILE_RESOURCE_LOADER_CLASS, VELOCITY_FILE_RESOURCE_LOADER_CLASS_NAME);
		_velocityEngine.setProperty("file.resource.loader.path", PathManager.getDataDirPath());
		_velocityEngine.setProperty("file.resource.loader.cache", "true");
		// Cached templates are checked for changes every 60 seconds, so edited template files take
		// effect without a restart.
		_velocityEngine.setProperty("file.resource.loader.modificationCheckInterval", "60");
		_velocityEngine.setProperty(VELOCITY_PROPERTY_CLASSPATH_RESOURCE_LOADER_CLASS, VELOCITY_CLASSPATH_RESOURCE_LOADER_CLASS_NAME);
		_velocityEngine.init();
		
		try {
			// InetAddress.toString gives "hostname/address". If the lookup throws, the steps below
			// try HOSTNAME then COMPUTERNAME on Windows and the hostname command elsewhere. They
			// then try the ServerName setting and finally fall back to "Unknown-Host".
			_localhost = InetAddress.getLocalHost().toString();
		}
		catch (final Exception e) {
			String hostname = "";
			
			try {
				if (PlatformInfo.isWindows()) {
					hostname = System.getenv().get("HOSTNAME");
					if (StringUtil.isEmpty(hostname)) {
						hostname = System.getenv().get("COMPUTERNAME");
					}
				} else {
					hostname = doCommandExecute("hostname");
				}
			} catch (Exception e1) {
				// nothing to do.
			}
			
			if (StringUtil.isEmpty(hostname)) {
				try {
					final ServerXconf serverXconf = new ServerXconf();
					hostname = serverXconf.get("ServerName");
				} catch (Exception e1) {
					// nothing to do.
				}
			}
			
			if (StringUtil.isEmpty(hostname)) {
				hostname = "Unknown-Host";
			}
			
			_localhost = hostname;
		}
	}
	
	/**
	 * Merges stderr into stdout and joins all output lines without separators, so a single line
	 * "host1" returns "host1". The streams are closed, and a still-running process is destroyed.
	 */
	private String doCommandExecute(final String command) throws IOException {
		final ProcessBuilder processBuilder = new ProcessBuilder(command);
		processBuilder.redirectErrorStream(true);
		
		final Process process = processBuilder.start();
		
		final InputStream inputStream = process.getInputStream();
		final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		
		try {
			final StringBuilder builder = new StringBuilder();
			
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				builder.append(line);
			}
			
			return builder.toString();
		} finally {
			bufferedReader.close();
			
			process.getOutputStream().close();
			process.getErrorStream().close();
			
			if (process.isAlive()) {
				process.destroy();
			}
		}
	}
	
	/**
	 * With settings already loaded, reloads only when the file's timestamp is newer. The old
	 * MailSmtp is terminated and cleared first, so a missing file leaves sending off, and a parse
	 * or validation error propagates with _mailsmtp null. _lastModified is updated only after a
	 * successful load, so a failing file is retried on every call.
	 */
	public synchronized void checkFile() throws IOException {
		if (StringUtil.isEmpty(_filename)) {
			return;
		}
		
		if (_mailsmtp != null) {
			// MailSmtp がロードされている場合は
			// ファイルの最終更新日時を調べ、更新されていなければロードしない。
			long lastModified = ResourceManager.getInstance().getLastModifiedByFileName(_filename);
			
			if (lastModified <= _lastModified) {
				return;
			}
			
			_mailsmtp.term();
			_mailsmtp = null;
		}
		
		try {
			Properties props = new Properties();
			
			InputStream is = ResourceManager.getInstance().getResourceStreamByFileName(_filename, null);
			
			try {
				props.load(is);
				loadProperties(props);
			}
			finally {
				is.close();
			}
			
			_lastModified = ResourceManager.getInstance().getLastModifiedByFileName(_filename);
		}
		catch (ResourceNotFoundException e) {
			// メールの設定ファイルがない場合、この Mailsend は利用しない。
		}
	}
	
	public String getPropertyFileName() {
		return _filename;
	}
	
	/**
	 * Records the current timestamp, so if settings are already loaded the file is reread only
	 * after it next changes. Without loaded settings, checkFile reads it regardless.
	 */
	public void setPropertyFileName(String filename) {
		_filename = filename;
		_lastModified = ResourceManager.getInstance().getLastModifiedByFileName(_filename);
	}
	
	public String getServer() {
		return _server;
	}
	
	public int getPort() {
		return _port;
	}
	
	public String getFrom() {
		return _from;
	}
	
	public String getTo() {
		return _to;
	}
	
	public String getSubject() {
		return _subject;
	}
	
	public String getEncoding() {
		return _encoding;
	}
	
	public void addSendInfo(final MailSendInfo msinfo) {
		_sendmap.put(msinfo.getCode(), msinfo);
	}
	
	/**
	 * Returns true once the message is handed to MailSmtp. Returns false when no settings exist,
	 * notifications are off, or the code is unknown or disabled. Reload and send failures become
	 * NMONException.
	 */
	public synchronized boolean send(final int code, final Object o) throws NMONException {
		try {
			checkFile();
		}
		catch (IOException e) {
			throw new NMONException(e);
		}
		catch (IllegalArgumentException e) {
			throw new NMONException(e);
		}
		catch (IllegalStateException e) {
			throw new NMONException(e);
		}
		
		if (_mailsmtp == null) {
			return false;
		}
		
		if (_enabled) {
			MailSendInfo msinfo = _sendmap.get(code);
			if (msinfo != null && msinfo.getEnable()) {
				try {
					String body = null;
					
					if (_velocityEngine != null) {
						Template template = ResourceManager.getInstance().getVelocityTemplate(msinfo, _velocityEngine);
						
						VelocityContext vcontext = new VelocityContext();
						vcontext.put("date", new Date());
						vcontext.put("host", _localhost);
						
						if (o != null) {
							if (o instanceof Object[]) {
								Object[] oa = (Object[])o;
								
								// 配列の各要素を a, b, c ... の名前で
								// 個別に格納する
								StringBuilder buff = new StringBuilder("a");
								for (int i=0; i<oa.length; i++) {
									vcontext.put(buff.toString(), oa[i]);
									
									char c = buff.charAt(buff.length() - 1);
									// After 'z' the last letter becomes "aa", so element 26 is
									// named "aa", element 51 "az" and element 52 "aaa".
									if (c == 'z') {
										buff.deleteCharAt(buff.length() - 1).append("aa");
									}
									else {
										buff.deleteCharAt(buff.length() - 1).append((char)(c + 1));
									}
								}
							}
							else {
								vcontext.put("a", o);
							}
						}
						
						StringWriter sw = new StringWriter();
						template.merge(vcontext, sw);
						
						body = sw.toString();
					}
					
					String subject = _subject;
					// A base subject "Alert" with per-code subject "Disk" gives "Alert - Disk".
					if (msinfo.getSubject() != null) {
						subject += " - " + msinfo.getSubject();
					}
					
					if (body == null) {
						// Fallback body, used when no template engine is set.
						body = "Can not create message";
					}
					
					_mailsmtp.send(_to, _from, subject, body);
					
					return true;
				}
				catch (Exception e) {
					throw new NMONException(e);
				}
			}
			else {
				return false;
			}
		}
		
		return false;
	}

	public synchronized boolean isOAuthEnabled() throws ResourceNotFoundException {
		return _mailsmtp == null ? false : _mailsmtp.isOAuthEnabled();
	}

	public synchronized boolean refreshToken(Path temporaryStoredFolderPath) throws SmtpException {
		// Returns false when no settings are loaded.
		if (_mailsmtp != null) {
			return  _mailsmtp.refreshToken(temporaryStoredFolderPath);
		}

		return false;
	}

	public synchronized void replaceCredentialFile(Path temporaryStoredFolderPath) throws IOException {
		if (_mailsmtp != null) {
			_mailsmtp.replaceCredentialFile(temporaryStoredFolderPath);
		}
	}
	
	/**
	 * _mailsmtp keeps its reference, so isAvailable still returns true afterwards.
	 */
	public synchronized void term() {
		if (_mailsmtp != null) {
			_mailsmtp.term(true);
		}
	}
}
