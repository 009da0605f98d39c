package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.pelvonia.asteria.connection.CommonConnection;
import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.connection.amazon.AmazonConstants;
import com.pelvonia.asteria.flowlibrary2.component.amazon.connection.AWSConnection;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.network.ProxyManager;
import com.pelvonia.asteria.util.network.SSLManager;
import com.pelvonia.asteria.util.network.SSLManagerException;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.Protocol;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;
import software.amazon.awssdk.http.async.SdkAsyncHttpClient;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.StsClientBuilder;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.AssumeRoleResponse;
import software.amazon.awssdk.services.sts.model.Credentials;

/**
 * Amazon 접속 정보를 가지는 Class.
 * 접속정보 변수 전부를 가지고 있으며, 이를 SDK V2의 Client 구성 정보로 변환함.
 */
public class AccessInformation implements AmazonConstants {
	/** AWS Access Key 변수 */
	private final String _accessKey;
	/** AWS Secret Key 변수 */
	private final String _secretKey;
	/** Connection timeout 값 (초단위) */
	private final int _secTimeout;
	/** Request timeout 값 (분단위) */
	private final int _requestTimeout;
	/** Amazon Client의 Protocol을 받는 변수 */
	private final AwsProtocol _protocol;
	/** Proxy를 사용할지 결정하는 값 */
	private final boolean _useProxy;
	/** Region내용 */
	private final String _region;
	/** Assume Role Arn */
	private final String _assumeRoleArn;
	/** Assume Role Duration Seconds */
	private final int _durationSeconds;
	/** Service address used instead of the AWS one (connection endPoint setting), null for AWS itself */
	private URI _endPoint;
	/** 시스템 Proxy 정보 (Proxy 사용시에만 설정됨) */
	private ProxyInfo _proxyInfo;

	/** AssumeRole 시 사용되는 변수들 */
	private String _assumeRoleAccessKey = null;
	private String _assumeRoleSecretKey = null;
	private String _assumeRoleToken = null;

	/**
	 * 다양한 접속 Protocol을 관리하는 Enum.
	 */
	enum AwsProtocol {
		HTTP(Protocol.HTTP), HTTPS(Protocol.HTTPS);

		private Protocol _protocol;

		/**
		 * AWS Enum Protocol의 변수 초기화
		 * @param protocol SDK V2의 HTTP / HTTPS 변수 초기화
		 */
		AwsProtocol(Protocol protocol) {
			this._protocol = protocol;
		}

		/**
		 * Amazon Client의 Protocol을 받는 method
		 * @return AWS Protocol
		 */
		public Protocol getProtocol() {
			return _protocol;
		}

		/**
		 * 입력된 문자열을 AwsProtocol로 반환해주는 Method ("http" 이외는 HTTPS)
		 * @param name 프로토콜 내용
		 * @return AwsProtocol
		 */
		public static AwsProtocol get(String name) {
			// Matching ignores case, and any other value, including null or empty, selects HTTPS.
			if ("http".equalsIgnoreCase(name)) {
				return HTTP;
			} else {
				return HTTPS;
			}
		}
	}

	/**
	 * AWS Connection을 생성하기 위해 Connection Info를 입력받는 생성자
	 * @param con Amazon Connection 정보
	 * @throws ConnectionException 유효하지 않은 정보 입력시
	 */
	public AccessInformation(AWSConnection con) throws ConnectionException {
		this(con.getAccessKey(), con.getSecretKey(), con.getSecTimeout(), con.getRequestTimeout(), con.getProtocol(), con.useProxy(), con.getStrRegion(),
				con.getAssumeRoleArn(), con.getDurationSeconds());
		setEndPoint(con.getEndPoint());
	}

	/**
	 * CommonConnection 자체를 입력받아 Amazon Connection을 구성하기 위한 접속정보 입력
	 * @param con CommonConnection을 기반으로 정보를 생성함.
	 * @throws ConnectionException Connection 형식 부적합
	 * @exception NumberFormatException 숫자형태 시간을 정해주지 못한 경우 에러 발생
	 */
	public AccessInformation(CommonConnection con) throws ConnectionException, NumberFormatException {
		// Empty timeout fields default to 0 and an empty durationSeconds to 3600. A non-numeric
		// value throws NumberFormatException. useProxy is true only for the text "true", in any
		// case.
		this(con.getValue("accessKey"), con.getValue("secretKey"),
				StringUtil.isEmpty(con.getValue("timeout")) ? 0 : Integer.parseInt(con.getValue("timeout")),
				StringUtil.isEmpty(con.getValue("requestTimeout")) ? 0 : Integer.parseInt(con.getValue("requestTimeout")),
				con.getValue("protocol"), Boolean.parseBoolean(con.getValue("useProxy")), con.getValue("region"),
				con.getValue("assumeRoleArn"),
				StringUtil.isEmpty(con.getValue("durationSeconds")) ? 3600
						: Integer.parseInt(con.getValue("durationSeconds")));
		setEndPoint(con.getValue("endPoint"));
	}

	/**
	 * 텍스트형태의 Connection Info를 받는 생성자
	 * @param accessKey Amazon Accesskey 정보
	 * @param secretKey Amazon SecretKey 정보
	 * @param secTimeout Connection timeout 시간 (초단위)
	 * @param requestTimeout Request timeout 시간 (분단위)
	 * @param protocol Client에 구성되는 Protocol 정의
	 * @param useProxy Proxy 사용 유무
	 * @param region Amazon 시스템 Region
	 * @param assumeRoleArn Assume Role Arn
	 * @param durationSeconds Assume Role Duration Seconds
	 * @throws ConnectionException Connection 정보가 유효하지 않을때 Exception 발생.
	 */
	public AccessInformation(String accessKey, String secretKey, int secTimeout, int requestTimeout, String protocol, boolean useProxy, String region,
			String assumeRoleArn, int durationSeconds) throws ConnectionException {
		// A secret key is required only when an access key is given. This throws
		// IllegalArgumentException, not ConnectionException. An empty access key passes and later
		// selects AssumeRole or the instance profile.
		if (!StringUtil.isEmpty(accessKey) && StringUtil.isEmpty(secretKey)) {
			throw new IllegalArgumentException("SecretKey is null or empty!");
		}
		_accessKey = accessKey;
		_secretKey = secretKey;
		_secTimeout = secTimeout;
		_requestTimeout = requestTimeout;
		_protocol = AwsProtocol.get(protocol);
		_useProxy = useProxy;
		if (useProxy) {
			// The proxy is chosen by the client protocol: HTTPS uses the system HTTPS proxy,
			// anything else the HTTP one. When none is defined, _proxyInfo stays null and all
			// proxy setup below is skipped, even though _useProxy is true.
			ProxyManager.ProxyInfo info = AwsProtocol.HTTPS == _protocol ? ProxyManager.getHttpsProxy() : ProxyManager.getHttpProxy();
			if (info != null) {
				_proxyInfo = new ProxyInfo(info.proxyHost, info.proxyPort, info.proxyUser, info.proxyPassword);
			}
		}
		_region = region;
		// An unknown region string throws ConnectionException at construction rather than at the
		// first client call. An empty region leaves _awsRegionV2 null and _useRegionV2 false.
		_awsRegionV2 = getV2Region(region);
		_useRegionV2 = _awsRegionV2 != null;
		_assumeRoleArn = assumeRoleArn;
		_durationSeconds = durationSeconds;
	}

	/**
	 * Sets the service address the clients call instead of AWS; empty or null keeps AWS.
	 * @param endPoint scheme://host:port
	 * @throws ConnectionException when the address is not a URI
	 */
	public void setEndPoint(String endPoint) throws ConnectionException {
		try {
			_endPoint = StringUtil.isEmpty(endPoint) ? null : new URI(endPoint);
		} catch (URISyntaxException e) {
			throw new ConnectionException(e);
		}
	}

	/**
	 * @return the service address set by {@link #setEndPoint(String)}, or null for AWS itself
	 */
	public URI getEndPoint() {
		return _endPoint;
	}

	/**
	 * AWS AccessKey 정보 반환
	 * @return AccessKey 정보 (문자열)
	 */
	public String getAccessKey() {
		return _accessKey;
	}

	/**
	 * AWS SecretKey 정보 반환
	 * @return SecretKey 정보 (문자열)
	 */
	public String getSecretKey() {
		return _secretKey;
	}

	/**
	 * ConnectionTime-out정보(초단위) 반환값
	 * @return Second (초단위) time-out값
	 */
	public int getSecTimeout() {
		return _secTimeout;
	}

	/**
	 * Request time-out 시간값 (분단위) 반환
	 * @return Minute Time-out값
	 */
	public int getRequestTimeout() {
		return _requestTimeout;
	}

	/**
	 * Request time-out 시간값 (Milli세컨드 단위) 반환. 음수는 0으로 취급.
	 * @return time-out 시간값 (Milli세컨드단위).
	 */
	public long getRequestTimeoutMillis() {
		// Negative minutes clamp to 0, so that no request timeout is set. For example, 2 minutes
		// gives 120000 ms.
		int t = getRequestTimeout();

		if (t < 0) {
			t = 0;
		}

		return TimeUnit.MINUTES.toMillis(t);
	}

	/**
	 * 관리 Protocol 정보 반환 (SDK V2의 Protocol 정보, HTTP / HTTPS 정보)
	 * @return SDK V2의 Http Protocol
	 */
	public Protocol getProtocol() {
		return _protocol.getProtocol();
	}

	/**
	 * Protocol명을 Enum 상수명으로 리턴.
	 * <pre>
	 * HTTP  (RetVal : HTTP)
	 * HTTPS (RetVal : HTTPS)
	 * </pre>
	 * @return Protocol명 문자열.
	 */
	public String getStrProtocol() {
		return _protocol.name();
	}

	/**
	 * Region정보값을 표시
	 * @return region 문자열 정보.
	 */
	public String getStrRegion() {
		return _region;
	}

	/**
	 * 프록시를 사용할지 여부에 대한 정보
	 * @return 프록시를 이용하면 True
	 */
	public boolean useProxy() {
		return _useProxy;
	}

	
	/** AWS Region 정보 */
	private final Region _awsRegionV2;
	/** Version2 Region 사용 여부 */
	private final boolean _useRegionV2;
	
	/**
	 * AWS Region 정보
	 * @return SDK V2의 Region (region 미지정시 null)
	 */
	public Region getRegionV2() {
		return _awsRegionV2;
	}
	
	/**
	 * Version 2 RegionCode를 사용할지 결정하는 Method - true 인경우 Version2, 아닌경우 ClientBuilder 기준
	 * @return region 정보 유무에 따른 boolean값. ( ex1. region null => false 반환. ex2. ohio region -> true 반환 예)
	 */
	public boolean useV2Region() {
		return _useRegionV2;
	}
	
	/**
	 * Assume Role ARN 값을 제공
	 * @return Assume Role Arn 값(문자열)
	 */
	public String getAssumeRoleArn() {
		return _assumeRoleArn;
	}

	/**
	 * Duration Seconds값을 반환
	 * @return 접속 지속시간 정보(초단위)
	 */
	public int getDurationSeconds() {
		return _durationSeconds;
	}
	
	/** @return 임시접속을 이용할때 Assume Role에 의해 Setting 된 값을 반환. */
	public String getAssumeRoleAccessKey() {
		return _assumeRoleAccessKey;
	}
	/** @return 임시접속을 이용할때 Assume Role에 의해 Setting 된 값을 반환. */
	public String getAssumeRoleSecretKey() {
		return _assumeRoleSecretKey;
	}
	/** @return 임시접속을 이용할때 Assume Role에 의해 Setting 된 값을 반환. */
	public String getAssumeRoleToken() {
		return _assumeRoleToken;
	}

	
	/**
	 * 입력된 리전 String 형태를 V2 Region으로 반환해주는 Util Method
	 * @param region REGION CODE명 (문자열)
	 * @return Version2 RegionCode (region이 비어있으면 null)
	 * @throws ConnectionException 리전 형식이 유효하지 않은 경우 예외처리.
	 */
	private Region getV2Region(String region) throws ConnectionException {
		if (!StringUtil.isEmpty(region)) {
			for (Region r : Region.regions()) {
				if (r.id().equalsIgnoreCase(region)) {
					return r;
				}
			}
			
			throw new ConnectionException("Region is invalid. region : " + region);
		}
		return null;
	}
	
	
	
	/**
	 * SDK의 V2의 CredentialsProvider를 반환하는 Util Method
	 * @return V2 버전의 AwsCredentialsProvider 값 반환.
	 * @throws ConnectionException 접속 실패시 Exception 발생
	 */
	public AwsCredentialsProvider getAwsCredentialsProviderV2() throws ConnectionException {
		// Credential sources are tried in a fixed order. The instance profile is used only when
		// both the access key and the role ARN are empty. In every other case the credentials are
		// fetched once, here, and wrapped in a static provider. With AssumeRole this means the
		// session credentials are not refreshed by this provider after durationSeconds.
		if (useInstanceProfileCredentialsProviderV2()) {
			return getInstanceProfileCredentialsProviderV2();
		}
		return StaticCredentialsProvider.create(getCredentialsV2());
	}

	/**
	 * 접속시에 InstanceProfileCredentialsProvider를 이용할지 여부 (AccessKey, Assume Role 모두 없는 경우)
	 * @see #getInstanceProfileCredentialsProviderV2()
	 * @return InstanceProfileCredentialsProvider를 이용하면 true
	 */
	private boolean useInstanceProfileCredentialsProviderV2() {
		// This must match the condition rejected in getCredentialsWithNoKeysV2. If they drift
		// apart, an empty key and empty ARN would throw instead of using the instance profile.
		return StringUtil.isEmpty(getAccessKey()) && StringUtil.isEmpty(getAssumeRoleArn());
	}
	
	/**
	 * InstanceProfile 형태로 자격정보를 넣는 경우 InstanceProfileCredentialsProvider 값을 반환해준다.
	 * @return	AwsCredentialsProviderV2
	 */
	private AwsCredentialsProvider getInstanceProfileCredentialsProviderV2() {
		return InstanceProfileCredentialsProvider.create();
	}
	
	/**
	 * InstanceProfileCredentials 인증 정보를 확인하는 Method. 사용하는 경우에만 검증을 수행하며, 확인이 되지 않으면 Exception
	 */
	public void checkInstanceProfileCredentialsProvider() {
		if (useInstanceProfileCredentialsProviderV2()) {
			// resolveCredentials throws when no instance profile credentials can be loaded. This
			// lets a caller check them before any client is built.
			getInstanceProfileCredentialsProviderV2().resolveCredentials();
		}
	}
	
	/**
	 * V2 AwsCredential방식으로 자격정보 전달.
	 * @return AWS에서 사용가능한 Credentials 정보 전달.
	 * @throws ConnectionException 자격정보 획득 중 문제가 발생한 경우 Exception 발생.
	 * @see #getCredentialsWithKeysV2(String)
	 * @see #getCredentialsWithNoKeysV2(String)
	 */
	private AwsCredentials getCredentialsV2() throws ConnectionException {
		String assumeRoleArn = getAssumeRoleArn();
		
		try {
			if (StringUtil.isEmpty(getAccessKey())) {
				return getCredentialsWithNoKeysV2(assumeRoleArn);
			}
			
			return getCredentialsWithKeysV2(assumeRoleArn);		
		} catch (Exception ex) {
			// Callers see only ConnectionException carrying the message, whatever the STS or SDK
			// error was.
			throw new ConnectionException(ex.getMessage());
		}
	}
	
	/**
	 * 접근 키 설정이 주어지지 않은 접속시 Assume Role을 이용하여 자격정보 반환.
	 * @param assumeRoleArn AWS Assume Role ARN 명칭.
	 * @return 접속시 이용하는 Credential 값
	 * @throws Exception Assume Role이 없거나 기타 문제 발생.
	 */
	private AwsCredentials getCredentialsWithNoKeysV2(String assumeRoleArn) throws Exception {
		// accessKey 가 없을 경우 Assume Role만 들어가있어야 한다.
		if (StringUtil.isEmpty(assumeRoleArn)) {
			// This branch is not reached through getAwsCredentialsProviderV2. An empty key
			// together with an empty ARN already selects the instance profile there.
			throw new ConnectionException("Do not support. use useInstanceProfileCredentialsProvider() and getInstanceProfileCredentialsProvider()");
		}
		
		return getAssumeRoleCredentialsV2(assumeRoleArn, getDurationSeconds());
	}
	
	/**
	 * 접근 키 설정이 주어진 접속시 Assume Role을 사용하고 있는지에 대해 확인후 데이터 반환.
	 * @param assumeRoleArn AWS Assume Role ARN 명칭.
	 * @return 접속시 이용하는 Credential 값
	 * @throws Exception 기타 문제 발생.
	 * @see #getAssumeRoleCredentialsV2(String, int)
	 * @see AwsBasicCredentials#create(String, String)
	 */
	private AwsCredentials getCredentialsWithKeysV2(String assumeRoleArn) throws Exception {
		// accessKey / secretKey 가 있으므로 이에 대한 설정 필요.
		if (StringUtil.isEmpty(assumeRoleArn)) {
			return AwsBasicCredentials.create(getAccessKey(), getSecretKey());
		}

		// When both keys and an ARN are given, the key pair signs the STS request made through
		// the client from getStsClient.
		return getAssumeRoleCredentialsV2(assumeRoleArn, getDurationSeconds());
	}

	/**
	 * AWS AssumeRole을 사용하여 임시 자격정보를 획득하는 Method
	 * @param assumeRoleArn	Assume Role ARN명
	 * @param durationSeconds	임시 Session이 유지되는 시간 (초단위)
	 * @return 임시 Session 자격정보
	 */
	private AwsCredentials getAssumeRoleCredentialsV2(String assumeRoleArn, int durationSeconds) {
		// The session name is fixed, so every session from this class carries the same name. STS
		// rejects a durationSeconds value that the role does not permit. The CommonConnection
		// constructor defaults it to 3600.
		AssumeRoleRequest roleRequest = AssumeRoleRequest.builder().roleArn(assumeRoleArn).roleSessionName("connection-assume-role")
				.durationSeconds(durationSeconds).build();

		AssumeRoleResponse roleResponse;
		try (StsClient stsClient = getStsClient()) {
			roleResponse = stsClient.assumeRole(roleRequest);
		}
		Credentials tempRoleCredentials = roleResponse.credentials();

		// Assume Role로 받은 임시 자격정보를 보관
		_assumeRoleAccessKey = tempRoleCredentials.accessKeyId();
		_assumeRoleSecretKey = tempRoleCredentials.secretAccessKey();
		_assumeRoleToken = tempRoleCredentials.sessionToken();

		return AwsSessionCredentials.create(_assumeRoleAccessKey, _assumeRoleSecretKey, _assumeRoleToken);
	}

	/**
	 * V2 Version의 STS Client 빌더 서비스.
	 * @return AWS STS Client
	 * @see #useV2Region()
	 * @see #getRegionV2()
	 */
	private StsClient getStsClient() {
		StsClientBuilder builder = StsClient.builder();
		if (!StringUtil.isEmpty(getAccessKey())) {
			builder.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(getAccessKey(), getSecretKey())));
		}
		// When no region was configured, the SDK's own region lookup decides where STS is called.
		if (useV2Region()) {
			builder.region(getRegionV2());
		}

		return builder.build();
	}

	/**
	 * V2 SDK에 내장된 Http Client Builder를 획득하는 Method
	 * @return AWS에서 사용하는 http System Client Builder
	 * @throws ConnectionException Http를 사용할때 설정 이슈 발생시 Exception 처리.
	 * @see #useProxy()
	 * @see #getProxyConfigurationV2()
	 */
	public SdkHttpClient.Builder getSdkHttpClientBuilderV2() throws ConnectionException {
		ApacheHttpClient.Builder builder = ApacheHttpClient.builder();
		// Connect and socket timeouts share the same seconds value. For example, 30 gives 30 s for
		// connecting and 30 s for each read.
		builder.connectionTimeout(Duration.ofSeconds(getSecTimeout()));
		builder.socketTimeout(Duration.ofSeconds(getSecTimeout()));
		
		try {
			// TLS uses the SSLManager socket factory with the standard hostname verifier, so the
			// server certificate must match the host name.
			builder.socketFactory(new SSLConnectionSocketFactory(SSLManager.getSSLClientManager(false).getSSLSocketFactory(), SSLConnectionSocketFactory.getDefaultHostnameVerifier()));
		} catch (SSLManagerException e) {
			throw new ConnectionException(e);
		}
		
		// Both checks are needed, since useProxy can be true while no system proxy is defined.
		if (useProxy() && _proxyInfo != null) {
			builder.proxyConfiguration(getProxyConfigurationV2());
		}
		return builder;
	}
	
	/**
	 * V2 SDK에 내장된 Async Http Client Builder를 획득하는 Method
	 * @return AWS에서 사용하는 Async Http System Client Builder
	 * @throws ConnectionException Http를 사용할때 설정 이슈 발생시 Exception 처리.
	 * @see #useProxy()
	 * @see #getAsyncProxyConfigurationV2()
	 */
	public SdkAsyncHttpClient.Builder getSdkAsyncHttpClientBulderV2() throws ConnectionException {
		NettyNioAsyncHttpClient.Builder builder = NettyNioAsyncHttpClient.builder();
		builder.connectionTimeout(Duration.ofSeconds(getSecTimeout()));
		builder.readTimeout(Duration.ofSeconds(getSecTimeout()));
		builder.writeTimeout(Duration.ofSeconds(getSecTimeout()));

		if (useProxy() && _proxyInfo != null) {
			builder.proxyConfiguration(getAsyncProxyConfigurationV2());
		}
		
		return builder;
	}
	
	/**
	 * V2 Client API시 ClientOverrideConfiguration를 설정하기 위한 Method. Request timeout이 0보다 큰 경우에만 설정.
	 * @return AWS에 전달될 Configuration 값
	 * @throws ConnectionException 설정 실패시 발생.
	 */
	public ClientOverrideConfiguration getClientOverrideConfigurationV2() throws ConnectionException {
		ClientOverrideConfiguration.Builder builder = ClientOverrideConfiguration.builder();
		// This timeout applies to each attempt, so every retry may use the full time again.
		if (getRequestTimeoutMillis() > 0) {
			builder.apiCallAttemptTimeout(Duration.ofMillis(getRequestTimeoutMillis()));
		}
		return builder.build();
	}

	/**
	 * V2 Http System Client의 ProxyConfiguration 값을 구성하기 위한 Method
	 * @return AWS에 전달될 http Client프록시 정보 (Proxy 미사용시 null)
	 * @throws ConnectionException 접근 proxy 설정이 유효하지 않을때 Exception 발생.
	 * @see #useProxy()
	 */
	public ProxyConfiguration getProxyConfigurationV2() throws ConnectionException {
		if (useProxy() && _proxyInfo != null) {
			ProxyConfiguration.Builder builder = ProxyConfiguration.builder();
			if (!StringUtil.isEmpty(_proxyInfo.getProxyHost())) {
				try {
					// The proxy itself is always addressed with the HTTP scheme, whichever
					// protocol the client uses. An invalid host surfaces as ConnectionException.
					builder.endpoint(new URI(Protocol.HTTP.name(), null, _proxyInfo.getProxyHost(), _proxyInfo.getProxyPort(), null, null, null));
				} catch (URISyntaxException e) {
					throw new ConnectionException(e);
				}
				String username = _proxyInfo.getProxyUser();
				// Proxy credentials are set only when a user name exists. The password is passed
				// as stored, even if it is empty.
				if (!StringUtil.isEmpty(username)) {
					builder.username(username);
					builder.password(_proxyInfo.getProxyPassword());
				}
			}

			// With an empty host, the configuration is built without an endpoint.
			return builder.build();
		}

		return null;
	}

	/**
	 * V2 Async Http System Client의 ProxyConfiguration 값을 구성하기 위한 Method
	 * @return AWS에 전달될 async http Client프록시 정보 (Proxy 미사용시 null)
	 * @see #useProxy()
	 */
	public software.amazon.awssdk.http.nio.netty.ProxyConfiguration getAsyncProxyConfigurationV2() {
		if (useProxy() && _proxyInfo != null) {
			software.amazon.awssdk.http.nio.netty.ProxyConfiguration.Builder builder = software.amazon.awssdk.http.nio.netty.ProxyConfiguration.builder();
			if (!StringUtil.isEmpty(_proxyInfo.getProxyHost())) {
				// As with the sync client, the proxy scheme is always HTTP.
				builder.scheme(Protocol.HTTP.name());
				builder.host(_proxyInfo.getProxyHost());
				builder.port(_proxyInfo.getProxyPort());
				
				String username = _proxyInfo.getProxyUser();
				if (!StringUtil.isEmpty(username)) {
					builder.username(username);
					builder.password(_proxyInfo.getProxyPassword());
				}
			}
			
			return builder.build();
		}
		
		return null;
	}

	/**
	 * 시스템 프록시 정보를 내포하는 Class
	 */
	private static class ProxyInfo {
		/* Proxy Host */
		private String _proxyHost;
		/* Proxy Port */
		private int _proxyPort = 0;
		/* Proxy User */
		private String _proxyUser;
		/* Proxy Password */
		private String _proxyPassword;

		/**
		 * ProxyInfo 변수 생성자 입니다.
		 * 
		 * @param host		Proxy host
		 * @param port		Proxy Port
		 * @param user		Proxy User
		 * @param password	Proxy Password
		 */
		public ProxyInfo(String host, int port, String user, String password) {
			this._proxyHost = host;
			this._proxyPort = port;
			this._proxyUser = user;
			this._proxyPassword = password;
		}

		/**
		 * Proxy Host 값을 리턴 합니다.
		 * @return Proxy Host 값을 리턴합니다.
		 */
		public String getProxyHost() {
			return _proxyHost;
		}

		/**
		 * Proxy Port 값을 리턴 합니다.
		 * @return proxyPort 값을 리턴합니다.
		 */
		public int getProxyPort() {
			return _proxyPort;
		}

		/**
		 * Proxy User 값을 리턴 합니다.
		 * @return Proxy User 값을 리턴합니다.
		 */
		public String getProxyUser() {
			return _proxyUser;
		}

		/**
		 * Proxy Password 값을 리턴 합니다.
		 * @return Proxy Password 값을 리턴합니다.
		 */
		public String getProxyPassword() {
			return _proxyPassword;
		}
	}
}
