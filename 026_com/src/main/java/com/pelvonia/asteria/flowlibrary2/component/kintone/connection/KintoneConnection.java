/*
 * Wraps a kintone client Connection that is built from a KintoneConnectionEntry, so the flow
 * engine can open, test and query it. open() builds one long-lived Connection through
 * createConnection and registers it with a shared Cleaner. That Connection is then closed either
 * by close() or once this object becomes unreachable. test() builds a throwaway Connection of its
 * own, while KintoneMetadataProvider calls open() and then getConnection(). The context hooks
 * inherited from AbstractConnection do nothing here.
 */
package com.pelvonia.asteria.flowlibrary2.component.kintone.connection;

import com.cybozu.kintone.database.AppDto;
import com.pelvonia.asteria.connection.kintone.Connection;
import com.cybozu.kintone.database.exception.DBException;
import com.pelvonia.asteria.connection.AbstractConnection;
import com.pelvonia.asteria.connection.ConnectionContext;
import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.MetadataProvider;
import com.pelvonia.asteria.connection.TestResult;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.network.ProxyManager;
import com.pelvonia.asteria.util.resource.ResourceCleaner;
import com.pelvonia.asteria.version.ProductInfo;

import java.lang.ref.Cleaner;
import java.util.List;

public class KintoneConnection extends AbstractConnection {

	private static final String TEST_PARAM_KEY = "App Count";
	private static final String STRING_BEFORE_GUEST_SPACE_ID = "/k/guest/";

	/**
	 * Page size for app listing: getApps is asked for this many apps per call, and a page shorter
	 * than this ends the paging loop.
	 */
	public static final int KINTONE_LIMIT = 100;

	private Connection _connection;
	private Cleaner.Cleanable _cleanable = null;

	public KintoneConnection(ConnectionEntry entry) {
		super(entry);
	}

	public void open() throws ConnectionException {
		if (_connection == null) {
			_connection = createConnection();
			// Because of the null check, repeated open() calls reuse one Connection and register
			// only one cleanup action.
			_cleanable = ResourceCleaner.getCleaner().register(this, createCloseAction(_connection));
		}
	}

	private Connection createConnection() throws ConnectionException {
		Connection connection = null;
		KintoneConnectionEntry entry = (KintoneConnectionEntry)getEntry();
		String url = entry.getUrl();
		if (entry.isAuthPassword()) {
			connection = new Connection(url, entry.getLoginName(), entry.getPassword());
		} else{
			connection = new Connection(url, entry.getApiToken());
		}

		// A URL containing /k/guest/12/ makes the client use guest space 12; a non-numeric segment
		// is reported as a ConnectionException.
		String spaceId = extractGuestSpaceId(url);
		if (spaceId != null) {
			try {
				connection.setGuestSpaceId(Long.valueOf(spaceId));
			} catch (NumberFormatException e) {
				throw new ConnectionException(e);
			}
		}
		connection.setTimeout(entry.getMilliSecTimeout());
		connection.setRetryCount(entry.getRetryCount());
		connection.setRetryInterval(entry.getRetryInterval());

		// Use Basic Auth
		if (entry.useBasicAuth()) {
			connection.setBasicAuth(entry.getBasicAuthLoginName(), entry.getBasicAuthPassword());
		}

		// Use Certificate
		if (entry.useCert()) {
			connection.setClientCert(entry.getCertFilePath(), entry.getCertPassword());
		}

		// Use Proxy
		if (entry.useProxy()) {
			ProxyManager.ProxyInfo info = ProxyManager.getHttpsProxy();
			// A proxy is applied only when a non-empty host is reported, and proxy credentials
			// only when both user and password are set.
			if (info != null && !StringUtil.isEmpty(info.proxyHost)) {
				connection.setProxy(info.proxyHost, info.proxyPort);
				if (!StringUtil.isEmpty(info.proxyUser) && !StringUtil.isEmpty(info.proxyPassword)) {
					connection.setProxyAuth(info.proxyUser, info.proxyPassword);
				}
			}
		}

		connection.addHeader("User-Agent", getUserAgent());

		return connection;
	}

	public void close() throws ConnectionException {
		if (_cleanable != null) {
			// Cleanable.clean() runs the close action at most once, so a second close(), or a
			// close() after the Cleaner has fired, closes nothing again.
			_cleanable.clean();
			_cleanable = null;
		}
		_connection = null;
	}

	public boolean isAlive() {
		return _connection != null;
	}

	@Override
	public void init(ConnectionContext context) throws ConnectionException {
	}

	@Override
	public void term(ConnectionContext context) throws ConnectionException {
	}

	@Override
	public void commit(ConnectionContext context) throws ConnectionException {
	}

	@Override
	public void rollback(ConnectionContext context) throws ConnectionException {
	}

	@Override
	public void reset(ConnectionContext context) throws ConnectionException {
	}

	public Connection getConnection() {
		return _connection;
	}

	@Override
	public TestResult test() {
		try {
			int size = getAppSize();
			TestResult ret = new TestResult(true);
			ret.addParam(TEST_PARAM_KEY, String.valueOf(size));
			return ret;
		} catch (DBException e) {
			TestResult ret = new TestResult(false);
			ret.setException(new ConnectionException(e));
			return ret;
		} catch (ConnectionException e) {
			TestResult ret = new TestResult(false);
			ret.setException(e);
			return ret;
		}
	}

	/**
	 * Uses its own Connection rather than _connection and closes it in finally, so testing leaves
	 * an opened connection alone. With an API token, each configured app id is fetched once, so
	 * one bad id fails the test. Otherwise apps are paged 100 at a time: 250 apps come back as
	 * 100, 100 and 50 at offsets 0, 100 and 200, for a total of 250.
	 */
	private int getAppSize() throws DBException, ConnectionException {
		Connection connection = null;
		KintoneConnectionEntry entry = (KintoneConnectionEntry)getEntry();
		try {
			connection = createConnection();
			if(entry.isAuthApiToken()){
				int count = 0;
				for (String appId : entry.getAppIds()) {
					connection.getApp(Long.valueOf(appId));
					count++;
				}
				return count;
			}else{
				int size = 0;
				int sum = 0;
				int offset = 0;
				for (;;) {
					if (sum > 0) {
						offset += KINTONE_LIMIT;
					}
					List<AppDto> apps = connection.getApps(null, null, null, null, Long.valueOf(KINTONE_LIMIT), offset);
					size = apps.size();
					sum += size;
					if (size != KINTONE_LIMIT) {
						break;
					}
				}
				return sum;
			}
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
	}

	/**
	 * Create User-Agent string sent in the HTTP header.
	 */
	private String getUserAgent() {
		return ProductInfo.getName() + " " + ProductInfo.getVersion(1);
	}

	/**
	 * doInit always leaves the URL ending in '/', so a slash after the id is found. A URL with
	 * /k/guest/12/ yields "12", and a URL without a guest segment yields null.
	 */
	private String extractGuestSpaceId(String url) throws ConnectionException {
		int index = url.indexOf(STRING_BEFORE_GUEST_SPACE_ID);
		if (index > -1) {
			int startIndex = index + STRING_BEFORE_GUEST_SPACE_ID.length();
			int lastIndex = url.indexOf("/", startIndex);
			return url.substring(startIndex, lastIndex);
		}

		return null;
	}

	@Override
	public MetadataProvider getMetadataProvider() {
		return new KintoneMetadataProvider(this);
	}

	/**
	 * Static so the lambda captures only the Connection and not this; an action holding the
	 * registered object would keep it reachable, and the Cleaner would never run it.
	 */
	private static Runnable createCloseAction(final Connection connection) {
		return () -> {
			if (connection != null) {
				connection.close();
			}
		};
	}
}
