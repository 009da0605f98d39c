/*
 * Abstract base for flow components that call an AWS service. It registers the shared connection
 * properties and builds an AccessInformation, either from a named CommonConnection or from the
 * component's own properties, then adds proxy settings. getServiceInterface keeps a
 * ServiceInterfaceProvider as the connection's related object when UseConnection is on, or in an
 * instance field when it is off. It reuses any interface that provider already holds for the
 * subclass's getServiceType. term closes both providers, and pluginCall builds the same
 * information from a plugin request and hands it to a Receiver.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.amazonaws.AmazonServiceException;
import com.pelvonia.asteria.connection.CommonConnection;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.component.amazon.communicate.AccessInformation;
import com.pelvonia.asteria.flowlibrary2.component.amazon.communicate.ServiceInterfaceProvider;
import com.pelvonia.asteria.flowlibrary2.component.amazon.plugin.Receiver;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ConnectionProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.UseConnectionProperty;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.network.ProxyManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;

import org.apache.log4j.PropertyConfigurator;

public abstract class AmazonComponent extends SimpleComponent {
	/**
	 * Checked in internalInit and returned by getLicenseStr.
	 */
	private static final String LICENSE_NAME = "flowservice-amazon";

	/**
	 * Keys read from the CommonConnection; their values match the AWSConst keys for the same
	 * settings.
	 */
	public static final String CONNECTION_ACCESS_KEY = "accessKey";
	public static final String CONNECTION_SECRET_KEY = "secretKey";
	public static final String CONNECTION_TIMEOUT = "timeout";
	public static final String CONNECTION_USE_PROXY = "useProxy";
	public static final String CONNECTION_END_POINT = "endPoint";
	public static final String CONNECTION_REGION = "region";

	protected ConnectionProperty _connection;
	protected UseConnectionProperty _useConnection;
	protected StringProperty _accessKey;
	protected StringProperty _secretKey;
	protected IntegerProperty _timeout;
	protected BooleanProperty _useProxy;
	protected ExceptionProperty _connectException;
	protected EnumProperty _protocol;
	protected StringProperty _region;

	/**
	 * State shared by _connectException and by the exceptions thrown when an access or secret key
	 * is missing.
	 */
	protected static final int STATE_CONNECT = 0x01;
	/**
	 * Message code used for every missing-key or unknown-connection error in this class.
	 */
	protected static final String INVALID_CONNECTION = "1";

	/**
	 * Provider used only when UseConnection is off; it lives on this instance until
	 * terminateServiceInteraface closes and clears it.
	 */
	private ServiceInterfaceProvider _noConnectionInterfaceProvider = null;

	static {
		// Runs once when the class loads, configuring log4j from the aws.log4j.properties resource
		// next to this class.
		PropertyConfigurator.configure(AmazonComponent.class.getResource("aws.log4j.properties"));
	}

	/**
	 * Subclass constructors such as GetComponent and PutComponent run after this, so their
	 * properties are registered after the connection ones.
	 */
	public AmazonComponent() {
		registerConnectionProperties();
	}

	public String getLicenseStr() {
		return LICENSE_NAME;
	}

	/**
	 * 초기화 시에 수행한다.
	 *
	 */
	public void internalInit() {
		// A license failure is only printed; initialisation goes on.
		try {
			ALM.check(LICENSE_NAME);
		} catch (LicenseException e) {
			e.printStackTrace();
		}
	}

	public void term(ExecuteContext context) {
		terminateServiceInteraface(context);
	}

	/**
	 * Closes the provider attached to the connection when UseConnection is on, then this
	 * instance's own provider. A FlowException from the first step is logged and does not stop the
	 * second. Only the instance field is cleared; the connection keeps its provider object, now
	 * closed.
	 */
	protected void terminateServiceInteraface(ExecuteContext context) {
		if (_useConnection.booleanValue()) {
			try {
				CommonConnection con = (CommonConnection) context.getConnection(_connection);
				ServiceInterfaceProvider provider = (ServiceInterfaceProvider) con.getRelatedObject();
				if (provider != null && provider.hasActiveInterface()) {
					if (context.isDebugEnabled()) {
						context.info("close service interface provider. [" + provider + "]");
					}

					provider.close();
				}
			} catch (FlowException ex) {
				context.error(ex);
			}
		}

		if (_noConnectionInterfaceProvider != null && _noConnectionInterfaceProvider.hasActiveInterface()) {
			if (context.isDebugEnabled()) {
				context.info("close service interface provider. [" + _noConnectionInterfaceProvider + "]");
			}
			_noConnectionInterfaceProvider.close();
			_noConnectionInterfaceProvider = null;
		}
	}

	protected void registerConnectionProperties() {
		_connection = new ConnectionProperty("CommonConnection", "Connection", false);
		// Linking the two lets the UseConnection property refer to the chosen connection.
		_useConnection = new UseConnectionProperty("UseConnection", false, true, true);
		_useConnection.setConnectionProperty(_connection);

		_accessKey = new StringProperty("AccessKey", false, true);
		_secretKey = new StringProperty("SecretKey", false, true);
		// Defaults: 60 for the timeout, no proxy, http protocol; access key, secret key and region
		// have none.
		_timeout = new IntegerProperty("Timeout", false, true, 60L);
		_useProxy = new BooleanProperty("UseProxy", false, true, false);
		_protocol = new EnumProperty("Protocol", false, true, "http");
		_protocol.addEnumeration("http");
		_protocol.addEnumeration("https");
		_region = new StringProperty("Region", false, true);

		_connectException = new ExceptionProperty("ConnectException", STATE_CONNECT);

		registerComponentProperties(_connection, _useConnection,
				_accessKey, _secretKey, _timeout, _useProxy, _protocol, _region, _connectException);
	}

	protected void registerComponentProperties(Property... properties) {
		for (Property p : properties)
			registProperty(p);
	}

	protected void registerComponentProperties(Collection<Property> properties) {
		for (Property p : properties)
			registProperty(p);
	}

	/**
	 * Reads every setting from the connection and throws INVALID_CONNECTION if either key is
	 * absent; the secret key is only shown masked. No proxy host is set here; callers run
	 * applyProxySetting afterwards.
	 */
	protected AccessInformation getAccessInformation(CommonConnection connection) throws FlowException {
		String accessKey = connection.getValue(CONNECTION_ACCESS_KEY);
		String secretKey = connection.getValue(CONNECTION_SECRET_KEY);
		if (accessKey == null || secretKey == null) {
			StringBuilder err = new StringBuilder();
			// the secret key itself is never put into the message
			err.append("AccessKey [").append(accessKey).append("]")
			   .append(" SecretKey [").append(secretKey == null ? "null" : "****").append(']');
			throw new ComponentExceptionByMessageCode(this, INVALID_CONNECTION, err.toString(), STATE_CONNECT);
		}

		AccessInformation information = new AccessInformation(accessKey, secretKey);

		String value;

		// A missing timeout becomes 0; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		value = connection.getValue(CONNECTION_TIMEOUT);
		if (value == null)
			information.setTimeout(0);
		else
			information.setTimeout(Integer.parseInt(value));

		// Only "https" gives PROTOCOL_HTTPS; "http", null or any other text such as "HTTPS" gives
		// PROTOCOL_HTTP.
		value = connection.getValue(AWSConst.KEY_PROTOCOL);
		if (AWSConst.HTTP.equals(value)) {
			information.setProtocol(AWSConst.PROTOCOL_HTTP);
		} else if (AWSConst.HTTPS.equals(value)) {
			information.setProtocol(AWSConst.PROTOCOL_HTTPS);
		} else {
			information.setProtocol(AWSConst.PROTOCOL_HTTP);
		}

		value = connection.getValue(CONNECTION_REGION);
		// Region is left unset when the value is null or empty.
		if (!StringUtil.isEmpty(value))
			information.setRegion(value);

		value = connection.getValue(CONNECTION_USE_PROXY);
		// Compared ignoring case, so "TRUE" turns the proxy on but "yes" or "1" does not.
		if (Boolean.TRUE.toString().equalsIgnoreCase(value))
			information.set(AWSConst.KEY_USE_PROXY, Boolean.TRUE);

		// the connection's service address replaces the AWS one when given
		value = connection.getValue(CONNECTION_END_POINT);
		if (!StringUtil.isEmpty(value))
			information.set(AWSConst.KEY_END_POINT, value);

		return information;
	}

	/*
	 * useConnection은 해당 아마존 커넥션를 사용할지 여부를 확인한다. 만일 사용하지 않을 경우 컴포넌트에 설정된 관련 정보를 사용한다.
	 */
	protected AccessInformation getAccessInformation(boolean useConnection, CommonConnection connection)
			throws FlowException {
		// When UseConnection is off, values come from the component properties instead, with the
		// same missing-key check. Either way the result passes through applyProxySetting before it
		// is returned.
		AccessInformation information = null;
		// 커넥션 사용일 경우
		if (useConnection) {
			information = getAccessInformation(connection);
		} else {
			String accessKey = (_accessKey.isNull()) ? null : _accessKey.strValue();
			String secretKey = (_secretKey.isNull()) ? null : _secretKey.strValue();
			if (accessKey == null || secretKey == null) {
				StringBuilder err = new StringBuilder();
				// the secret key itself is never put into the message
				err.append("AccessKey [").append(accessKey).append("]").append(" SecretKey [")
						.append(secretKey == null ? "null" : "****").append(']');
				throw new ComponentExceptionByMessageCode(this, INVALID_CONNECTION, err.toString(), STATE_CONNECT);
			}

			information = new AccessInformation(accessKey, secretKey);

			// 프로토콜
			if (AWSConst.HTTP.equals(_protocol.strValue())) {
				information.setProtocol(AWSConst.PROTOCOL_HTTP);
			} else {
				information.setProtocol(AWSConst.PROTOCOL_HTTPS);
			}

			// Region
			information.setRegion(_region.strValue());

			// 타임아웃
			information.setTimeout(_timeout.intValue());

			// 프락시
			if (_useProxy.booleanValue()) {
				information.set(AWSConst.KEY_USE_PROXY, Boolean.TRUE);
			}
		}

		// 프락시
		applyProxySetting(information);

		return information;
	}

	/**
	 * Acts only when the use-proxy flag is set. It takes the HTTPS proxy from ProxyManager for
	 * PROTOCOL_HTTPS and the HTTP proxy otherwise. If there is no proxy or no host, it resets the
	 * flag to FALSE so later readers see no proxy. Otherwise it copies host and port, and adds
	 * user, password and realm when the user name is non-empty and the password is non-null.
	 */
	protected void applyProxySetting(AccessInformation information) {
		if (information.getBool(AWSConst.KEY_USE_PROXY)) {
			ProxyManager.ProxyInfo pxinfo = (information.getProtocol() == AWSConst.PROTOCOL_HTTPS) ? ProxyManager.getHttpsProxy()
					: ProxyManager.getHttpProxy();
			if (pxinfo == null || pxinfo.proxyHost == null) {
				information.set(AWSConst.KEY_USE_PROXY, Boolean.FALSE);
			} else {
				information.set(AWSConst.KEY_PROXY_HOST, pxinfo.proxyHost);
				information.set(AWSConst.KEY_PROXY_PORT, pxinfo.proxyPort);

				if (pxinfo.proxyUser != null && pxinfo.proxyUser.length() > 0 && pxinfo.proxyPassword != null
						&& pxinfo.proxyPassword.length() >= 0) {
					information.set(AWSConst.KEY_PROXY_USERNAME, pxinfo.proxyUser);
					information.set(AWSConst.KEY_PROXY_PASSWORD, pxinfo.proxyPassword);
					information.set(AWSConst.KEY_PROXY_REALM, pxinfo.proxyRealm);
				}
			}
		}
	}

	/**
	 * Fetches the connection from the context only when UseConnection is on; otherwise null is
	 * passed and never read.
	 */
	protected AccessInformation getAccessInformation(ExecuteContext context) throws FlowException {
		boolean useConnection = _useConnection.booleanValue();
		CommonConnection con = null;

		if (useConnection)
			con = (CommonConnection) context.getConnection(_connection);

		return getAccessInformation(useConnection, con);
	}

	/**
	 * Access information is built on every call, but it is used only when the provider has no
	 * interface yet for this service type. So settings changed after the first call do not affect
	 * an interface that is already cached.
	 */
	protected Object getServiceInterface(ExecuteContext context) throws FlowException {
		Object serviceInterface = null;

		int serviceType = getServiceType();

		boolean useConnection = _useConnection.booleanValue();
		CommonConnection con = null;
		if (useConnection)
			con = (CommonConnection) context.getConnection(_connection);

		AccessInformation information = getAccessInformation(context);

		// 인터페이스 provider를 가져온다.
		ServiceInterfaceProvider provider = null;

		// Storing the provider on the connection lets components that share the connection also
		// share its interfaces.
		if (useConnection) {
			provider = (ServiceInterfaceProvider) con.getRelatedObject();
			if (provider == null) {
				provider = new ServiceInterfaceProvider();
				con.setRelatedObject(provider);
			}
		} else {
			provider = _noConnectionInterfaceProvider;
			if (provider == null) {
				provider = new ServiceInterfaceProvider();
				_noConnectionInterfaceProvider = provider;
			}
		}

		// Reuse comes first; newInstance is reached only when the provider has nothing for
		// serviceType.
		serviceInterface = provider.getInterface(serviceType);
		if (serviceInterface == null)
			serviceInterface = provider.newInstance(serviceType, information);

		return serviceInterface;
	}

	/**
	 * Folds the AWS error code, message and toString text into one FlowException message.
	 */
	protected FlowException createAWSException(AmazonServiceException ex) {
		return new FlowException(
				"Code:" + ex.getErrorCode() + ", Message:" + ex.getMessage() + ", Summmary:" + ex.toString());
	}

	/**
	 * Service code passed to the provider to pick the interface type.
	 */
	protected abstract int getServiceType();

	/**
	 * With a non-empty "connection" parameter, the named CommonConnection is looked up through the
	 * project owner's connection manager. Otherwise the "access.information" text is parsed.
	 * ConnectionException becomes ComponentException and IOException becomes FlowException. Any
	 * other failure, including an unknown connection, missing keys or a null information text,
	 * becomes INVALID_CONNECTION carrying the connection name.
	 */
	public PluginResponse pluginCall(TestContext context, PluginRequest request) throws FlowException {
		AccessInformation information = null;

		String con = request.getParamString("connection");

		try {
			if (con != null && con.length() > 0) {
				CommonConnection connection = (CommonConnection) FlowEngine.getConnectionManager(context.getProjectOwner())
						.getConnection("CommonConnection", con);
				if (connection == null)
					throw new ComponentExceptionByMessageCode(this, INVALID_CONNECTION, con);

				information = getAccessInformation(connection);
			} else {
				StringReader reader = new StringReader(request.getParamString("access.information"));
				try {
					information = AccessInformation.parse(reader);
				} finally {
					reader.close();
				}
			}

			applyProxySetting(information);
		} catch (ConnectionException e) {
			context.error(e);
			throw new ComponentException(e);
		} catch (IOException e) {
			context.error(e);
			throw new FlowException(e);
		} catch (Throwable e) {
			context.error(e);
			throw new ComponentExceptionByMessageCode(this, INVALID_CONNECTION, con);
		}

		// Reached only when information was built, with proxy settings already applied.
		return new Receiver(context, information).receive(request);
	}
}
