package com.pelvonia.asteria.connection;

import com.google.api.client.auth.oauth2.Credential;
import com.pelvonia.asteria.connection.oauth.OAuthConnectionEntry;
import com.pelvonia.asteria.connection.oauth.OAuthUtil;
import com.pelvonia.asteria.connection.resource.ConnectionInfo;
import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.definition.DefinitionFile;
import com.pelvonia.asteria.definition.DefinitionFileWithResourceManager;
import com.pelvonia.asteria.definition.DefinitionListener;
import com.pelvonia.asteria.definition.Struct;
import com.pelvonia.asteria.definition.StructFactory;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.log.ILogger;
import com.pelvonia.asteria.log.NullLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 커넥션관리 추상 클래스<br>
 * 
 * 모든 커넥션 매니저들은 이 클래스를 상속 받는다.<br>
 * 이 객체를 보유한 응용에서 getConnection() 메소드를 호출하여 커넥션을 얻는다.
 */

public abstract class ConnectionManager implements ConnectionInfo {

	/**
	 * Name passed to StructFactory and ConnectionFactoryByFile to locate the connection entry
	 * definitions.
	 */
	public static final String CONNECTION_ENTRY_CONF_NAME = "FLOW_CONF_CONNECTIONS_CONNECTIONENTRY_XCONF";
	public static final String CONF_NAME = "FLOW_CONF_CONNECTIONS_ASCONNECTION_XCONF";
	/**
	 * Every file with this extension in the connection directory is loaded in addition to the main
	 * definition file.
	 */
	private static final String CONF_FILE_EXTENSION = ".acx";

	/**
	 * 로그 모듈
	 */
	private static ILogger log = NullLogger.getInstance();

	private final static int LOG_WARNING = 1;
	private final static int LOG_ERROR = 2;

	/**
	 * 디폴트 팩토리. 각 지원팩토리가 이 팩토리를 사용하거나 ConnectionManager의 팩토리를 사용한다.
	 */
	private static StructFactory _structFactory = null;

	/**
	 * 디폴트 팩토리를 생성한다.
	 * 
	 * @return 커넥션 엔트리 구조체 팩토리
	 * @throws IOException 처리중 에러
	 * @throws DefinitionException 구조체 생성 에러
	 */
	private static StructFactory createDefaultConnectionEntryFactory() throws IOException, DefinitionException {
		return new StructFactory(CONNECTION_ENTRY_CONF_NAME);
	}

	/**
	 * 디폴트 팩토리를 리턴한다.
	 * 
	 * @return 커넥션 엔트리 구조체 팩토리
	 */
	public static StructFactory getConnectionEntryFactory() {
		// Lazy and unsynchronized. If creation fails the exception is swallowed, null is returned,
		// and the next call tries again.
		if (_structFactory == null) {
			try {
				_structFactory = createDefaultConnectionEntryFactory();
			} catch (IOException e) {
				// 무시.
			} catch (DefinitionException e) {
				// 무시.
			}
		}
		return _structFactory;
	}

	/**
	 * 디폴트 팩토리를 설정한다.
	 * 
	 * @param fact
	 */
	public static void setConnectionEntryFactory(StructFactory fact) {
		_structFactory = fact;
	}

	/**
	 * 디폴트 커넥션 팩토리를 생성한다.
	 * 
	 * @return 기본 팩토리 객체 생성
	 */
	protected static ConnectionFactory getDefaultConnectionFactory() {
		// Checked errors become IllegalStateException, so constructors that take no factory fail
		// with an unchecked exception.
		try {
			return new ConnectionFactoryByFile(CONNECTION_ENTRY_CONF_NAME);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e.toString());
		} catch (DefinitionException e) {
			e.printStackTrace();
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * JDBC Driver를 로드한다.
	 */
	static {
		try {
			// A missing SQL Server driver is ignored, so this class still loads without it on the
			// classpath.
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		} catch (Exception ex) {
			// ignore.
		}
	}

	/**
	 * 로거를 설정한다.
	 * 
	 * @param value 로거객체
	 */
	public static void setLogger(ILogger value) {
		log = value;
	}

	/**
	 * 로거를 리턴한다.
	 * 
	 * @return 로거객체
	 */
	public static ILogger getLogger() {
		return log;
	}

	/**
	 * 커넥션 설정파일이 존재하는 디렉토리
	 */
	private File _dir = null;

	/**
	 * 커넥션 생성기
	 */
	private ConnectionFactory _factory = null;

	/**
	 * 커넥션 설정파일 이름
	 */
	private String _confFileName = null;

	/**
	 * 커넥션풀
	 */
	private ConnectionPool _pool = null;

	/**
	 * 연결 타입 Map
	 */
	private Map<String, Map<String, ConnectionEntry>> _typeMap = new HashMap<String, Map<String, ConnectionEntry>>();

	/**
	 * 커넥션풀 및 정보의 유효성
	 */
	private long _timestamp = 0;

	/**
	 * 커넥션 설정파일
	 */
	private ArrayList<DefinitionFile> _fileList = new ArrayList<DefinitionFile>();
	private DefinitionFile _mainDefinition = null;
	private long _lastChecked;


	/**
	 * 이 클래스를 사용하는 쓰레드들의 동기화를 위한 뮤텍스를 관리하는 클래스
	 */
	static public class MutexHolder
	{
		private Object _mutex = null;

		MutexHolder() {
		}

		/**
		 * Mutex 지정한다. mutex 는 단 한번만 지정될 수 있다. 그렇지 않으면 IllegalStateException 이 발생한다.
		 * 
		 * @param mutex
		 */
		public synchronized void setMutex(Object mutex)
		{
			if (_mutex != null) {
				throw new IllegalStateException("Mutex already exists.");
			}
			_mutex = mutex;
		}

		/**
		 * Mutex 를 얻는다.
		 * 
		 * @return 동기화를 위한 mutex 객체
		 */
		public synchronized Object getMutex()
		{
			return _mutex;
		}
	}

	// Thread sync and lock control.
	private final MutexHolder _mutexHolder = new MutexHolder();

	/**
	 * 기본값의 접속 정보가 파일을 사용여부를 확인한다.
	 * 
	 * @return 파일 사용유무. 기본값이 사용하는 connection.acx 파일이 다를 경우는 true
	 */
	public boolean isUserDefined()
	{
		File sysDir = new File(PathManager.getSystemConnectionPath());
		// Requires init() to have run; before that there is no main definition.
		assert _mainDefinition != null;
		File mainFile = _mainDefinition.getFile();
		// 정의 파일 경로가 없으면 사용자 정의가 아니다.
		if (mainFile == null || mainFile.getParentFile() == null) {
			return false;
		}
		File parentFile = mainFile.getParentFile();
		assert parentFile != null;
		// True when the main file's directory is not the system connection path.
		return !parentFile.equals(sysDir);
	}

	/**
	 * 기본생성자
	 * 
	 * @throws ResourceNotFoundException 리소스 매니저 에러
	 */
	protected ConnectionManager() throws ResourceNotFoundException {
		this((File) null, getDefaultConnectionFactory());
	}

	/**
	 * nothing to do. must call init() to connect.
	 * 
	 * @param dir - 커넥션을 설정하는 파일들이 위치한 디렉토리명을 넣는다.
	 * @throws ResourceNotFoundException 리소스 매니저 에러
	 */
	protected ConnectionManager(File dir) throws ResourceNotFoundException {
		this(dir, getDefaultConnectionFactory());
	}

	/**
	 * nothing to do. must call init() to connect.
	 * 
	 * @param fact - 커넥션을 생성해주는 팩토리를 설정한다.
	 * @throws ResourceNotFoundException 리소스 매니저 에러
	 */
	protected ConnectionManager(ConnectionFactory fact) throws ResourceNotFoundException {
		this((File) null, fact);
	}

	/**
	 * nothing to do. must call init() to connect.
	 * 
	 * @param dir - 커넥션을 설정하는 파일들이 위치한 디렉토리명을 넣는다.
	 * @param fact - 커넥션을 생성해주는 팩토리를 설정한다.
	 * @throws ResourceNotFoundException 리소스 매니저 에러
	 */
	protected ConnectionManager(File dir, ConnectionFactory fact) throws ResourceNotFoundException {
		this(dir, fact, CONF_NAME);
	}

	protected ConnectionManager(File dir, ConnectionFactory fact, String confName) throws ResourceNotFoundException {
		// Nothing is loaded here and the mutex stays null. Until init() runs, any method that
		// synchronizes on getMutex() throws NullPointerException.
		_dir = dir;
		_factory = fact;
		_confFileName = confName;
	}

	/**
	 * 커넥션 하나를 재사용 횟수를 설정한다. 0 인 경우 커넥션을 재사용하지 않는다.
	 * 
	 * @param value 커넥션 재사용횟수
	 */
	public void setReuseCount(int value) {
		// Without a pool the value is dropped; it is not kept for a pool created later.
		if (_pool != null) {
			_pool.setReuseCount(value);
		}
	}

	/**
	 * 커넥션 하나를 재사용할 수 있는 횟수를 리턴한다. 0을 리턴하는 경우는 커넥션을 재사용하지 않는다.
	 * 
	 * @return 재사용 회수
	 */
	public int getReuseCount() {
		return (_pool == null) ? 0 : _pool.getReuseCount();
	}

	/**
	 * 커넥션 풀에 관한 정보를 초기화한다. 이 함수를 호출하기 전까지는 커넥션 풀은 반응하지 않는다.
	 * 
	 * @throws ResourceNotFoundException
	 */
	public abstract void init() throws ResourceNotFoundException;

	/**
	 * 풀에 관한 정보를 초기화한다.
	 * 
	 * @param poolLifetime 커넥션 풀 유지 시간
	 * @param poolSize 커넥션풀 사이즈
	 * @param poolObserve 커넥션풀 작업 쓰레드 간격
	 * @throws ResourceNotFoundException 리소스 관리자 에러
	 */
	public abstract void init(int poolLifetime, int poolSize, int poolObserve) throws ResourceNotFoundException;

	protected void init(Object mutex)
			throws ResourceNotFoundException
	{
		// Defaults: lifetime 7200, pool size 20, observe interval 300.
		init(mutex, 7200, 20, 300);
	}

	protected void init(Object mutex, int poolLifetime, int poolSize, int poolObserve)
			throws ResourceNotFoundException
	{
		// The mutex can be set only once, so a second init on the same instance throws
		// IllegalStateException here.
		initializeConnections(mutex);

		synchronized (getMutex()) {
			// -1 means no earlier pool. Only a positive earlier reuse count is carried over to the
			// new pool.
			int rcnt = -1;

			if (_pool != null) {
				rcnt = _pool.getReuseCount();
				term();
			}
			// A size of 0 or less leaves no pool, so every connection is created fresh and closed
			// on return. An observe interval of 0 disables auto release.
			if (poolSize > 0) {
				_pool = new ConnectionPool(poolLifetime, poolSize);
				_pool.setLogger(log);

				if (poolObserve != 0) _pool.setAutoRelease(poolObserve);
				if (rcnt > 0) _pool.setReuseCount(rcnt);
			}
		}
	}

	protected void initializeConnections(Object mutex)
			throws ResourceNotFoundException
	{
		// set mutex.
		setMutex(mutex);
		// 정의파일 로딩.
		readConnectionFiles();
	}

	/**
	 * 커넥션 관련 정리 작업을 진행한다.
	 */
	public void term() {
		synchronized (getMutex()) {
			// Clearing first bumps the timestamp, so connections still checked out are closed
			// rather than pooled when they come back.
			clearPool();

			if (_pool != null) {
				_pool.termAutoRelease();
			}
			_pool = null;
		}
	}

	/**
	 * 커넥션 디렉토리를 리턴한다.
	 * 
	 * @return 없을 수 있다.
	 */
	public File getDir() {
		return _dir;
	}

	/**
	 * 메인 정의 파일을 리턴하다.
	 * 
	 * @return 없을 수도 있다.
	 */
	public DefinitionFile getMainDefinitionFile() {
		return _mainDefinition;
	}

	/**
	 * connection 정의 파일들을 읽어들이고 커넥션 정의 목록을 작성한다.
	 * 
	 * @throws ResourceNotFoundException 리소스 관리자 에러
	 */
	private void readConnectionFiles()
			throws ResourceNotFoundException
	{
		synchronized (getMutex()) {
			if (_dir != null) {
				// With a directory, the main file is the deploy file name inside it; otherwise the
				// resource manager resolves it.
				_mainDefinition = new DefinitionFile(new File(_dir, ResourceManager.getInstance().getDeployFileName(_confFileName)),
						getConnectionEntryFactory());
			} else {
				_mainDefinition = new DefinitionFileWithResourceManager(_confFileName, getConnectionEntryFactory());
			}

			// The listener must be attached before load, because entries are registered by its
			// onPreLoad callback.
			Listener listener = new Listener();
			_mainDefinition.addListener(listener);

			File mainFile = _mainDefinition.getFile();
			// With a directory, the main file is read only if it exists and is readable. Without
			// one it is always read.
			if (_dir == null || (mainFile != null && mainFile.exists() && mainFile.canRead())) {
				log.debug(103, _mainDefinition.getFile());
				readConnectionFile(_mainDefinition);
				_fileList.add(_mainDefinition);
			}

			if (_dir != null) {
				File[] list = _dir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name)
					{
						return name.endsWith(CONF_FILE_EXTENSION);
					}
				});
				// listFiles returns null when the directory is missing or cannot be listed; then
				// only the main file is used.
				if (list != null) {
					for (int i = 0; i < list.length; i++) {
						if (list[i].canRead()) {
							DefinitionFile df = new DefinitionFile(list[i], getConnectionEntryFactory());
							df.addListener(listener);
							log.debug(103, df.getFile());
							readConnectionFile(df);
							_fileList.add(df);
						}
					}
				}
			}
			// Wall-clock base value. Connections are compared with it on return, and every
			// clearPool increments it, which marks earlier connections stale.
			_timestamp = System.currentTimeMillis();
		}
	}

	/**
	 * Structs that are not ConnectionEntry are logged and skipped. A ClassCastException stops the
	 * rest of the file, but the count added so far is still logged.
	 */
	private void setEntries(DefinitionFile df) {
		int cnt = 0;
		try {
			for (int j = 0; j < df.size(); j++) {
				Struct fact = df.getStruct(j);
				if (!(fact instanceof ConnectionEntry)) {
					log.error(2101, fact.getStructType() + "." + fact.getName());
					continue;
				}
				ConnectionEntry entry = (ConnectionEntry) fact;
				if (addEntry(entry)) {
					Object[] args = { entry.getConnectionType(), entry.getName() };
					log.debug(101, args);
					cnt++;
				}
			}
		} catch (ClassCastException ex) {
			log.error(2101, ex.toString());
		}
		Object[] args = { Integer.toString(cnt), df.getFile() };
		log.info(102, args);
	}

	/**
	 * Load errors are only logged. The file stays in the list and can be retried when it changes.
	 */
	private void readConnectionFile(DefinitionFile df) {
		try {
			df.load();
		} catch (IOException ex) {
			log.error(2101, ex.getMessage());
		} catch (DefinitionException ex) {
			log.error(2101, ex.getMessage());
		}
	}

	/**
	 * Owner is set before init. An entry whose init fails is not registered. A later entry with
	 * the same type and name replaces the earlier one.
	 */
	private boolean addEntry(ConnectionEntry entry) {
		synchronized (getMutex()) {
			entry.setOwner(this);
			try {
				entry.init();
			} catch (ConnectionException ex) {
				writeExceptionLog(ex, ex.getCode(), LOG_ERROR);
				return false;
			}

			// get or create sub map by type.
			Map<String, ConnectionEntry> map = _typeMap.get(entry.getConnectionType());
			if (map == null) {
				map = new HashMap<String, ConnectionEntry>();
				_typeMap.put(entry.getConnectionType(), map);
			}
			map.put(entry.getName(), entry);
		}
		return true;
	}

	/**
	 * Throttles file checks to at most once every 5000 ms. Callers hold the mutex.
	 */
	private boolean isNeedCheckFile() {
		long cur = System.currentTimeMillis();
		if (cur - _lastChecked > 5000) {
			_lastChecked = cur;
			return true;
		}
		return false;
	}

	/**
	 * 파일이 변경되었으면 변경된 파일을 리로드한다.
	 * 
	 * @param df
	 * @return 리로드했으면 true
	 */
	private boolean checkFile(DefinitionFile df) {
		// Entries from the old contents are removed before the reload, and the whole pool is
		// cleared, not only this file's connections. If the reload fails, those entries stay
		// removed.
		if (!df.isFileChanged()) {
			return false;
		}
		log.info(103, df.getFile());
		// remove all entries
		int len = df.size();
		for (int j = 0; j < len; j++) {
			Struct s = df.getStruct(j);
			if (s instanceof ConnectionEntry) {
				removeEntry((ConnectionEntry) s);
			}
		}
		// clear connection pool in ConnectionManager.
		clearPool();
		readConnectionFile(df);
		return true;
	}

	private boolean removeEntry(ConnectionEntry entry) {
		synchronized (getMutex()) {
			Map<String, ConnectionEntry> map = _typeMap.get(entry.getConnectionType());
			if (map == null) {
				return false;
			}
			return (map.remove(entry.getName()) != null);
		}
	}

	/**
	 * 마지막 파일 읽은 시간을 가져온다. 커넥션 풀들의 변경 유효 비교값.
	 * 
	 * @return 타임스탬프
	 */
	long getLoadTime() {
		return _timestamp;
	}
	
	/**
	 * 커넥션 정의가 존재하는지 여부를 리턴한다. 값이 유효한지 여부는 검사하지 않는다.
	 * 
	 * @param type 커넥션 타입 명
	 * @param name 커넥션 이름
	 * @return 목록에 존재하면 true, 그렇지 않으면 false
	 */
	public boolean exists(String type, String name) {
		return (getEntry(type, name) != null);
	}

	/**
	 * 커넥션 정의를 리턴한다.
	 * 
	 * @param type : 커넥션의 타입
	 * @param name : 커넥션의 이름
	 * @return 파일 변경에 의해 삭제된 경우는 null을 리턴할 수 있다.
	 */
	public ConnectionEntry getEntry(String type, String name) {
		synchronized (getMutex()) {
			// Only the main file is checked here, at most every 5 s. Other files are rechecked in
			// getConnectionList.
			if (isNeedCheckFile() && _mainDefinition.isFileChanged()) {
				checkFile(_mainDefinition);
				return getEntryFromTypeMap(type, name);
			}
			return getEntryFromTypeMap(type, name);
		}
	}
	
	private ConnectionEntry getEntryFromTypeMap(String type, String name) {
		Map<String, ConnectionEntry> map = _typeMap.get(type);
		if (map == null) {
			return null;
		}
		return map.get(name);
	}
	
	/**
	 * OAuth 인증으로 얻어온 access token, refresh token 정보를 저장한다.
	 * 
	 * @param type
	 * @param name
	 * @param accessToken
	 * @param refreshToken
	 * @throws ConnectionException
	 * @throws IOException
	 */
	public void storeOAuthCredential(String type, String name, String accessToken, String refreshToken)
			throws ConnectionException, IOException 
	{
		// The entry must exist and be an OAuthConnectionEntry; otherwise a runtime exception is
		// thrown.
		OAuthConnectionEntry entry = (OAuthConnectionEntry) getEntry(type, name);
		Credential credential = OAuthUtil.createCredential(entry);
		credential.setAccessToken(accessToken);
		credential.setRefreshToken(refreshToken);

		OAuthUtil.storeCredential(credential, entry.getOAuthCredentialsStoreFolder());
	}

	/**
	 * 커넥션을 요청한다.
	 * 
	 * @param type 커넥션의 타입
	 * @param name 커넥션의 이름
	 * @return 커넥션을 리턴한다.
	 * @throws ConnectionException 정의가 없거나 연결에 문제가 있는 경우.
	 */
    public Connection getConnection(String type, String name)
            throws ConnectionException
    {
        ConnectionEntry entry = getEntry(type, name);
        if (entry == null)
            throw new ConnectionException(2002, type, name);
        return getConnection(entry);
    }

	/**
	 * 넘겨진 정의에 기반한 커넥션을 생성한다. 이 함수는 ConnectionManager 를 상속받은 클래스에서도 호출할 수 있다.
	 * 이 함수를 호출하는 클래스는 exists() 함수를 통해 생성 가능한 정의인지 확인해야한다.
	 * 
	 * @param entry 커넥션 정의
	 * @return 커넥션 객체
	 * @throws ConnectionException - 커넥션을 연결할 수 없는 경우
	 */
	protected Connection getConnection(ConnectionEntry entry) throws ConnectionException {
		Connection ret = null;
		// A pooled connection that is not alive is reopened. If reopening fails, it is dropped and
		// a new connection is created below.
		if (entry.isPool()) {
			synchronized (getMutex()) {
				if (_pool != null) {
					ret = _pool.getConnection(entry);
				}
			}
			if (ret != null) {
				try {
					if (!ret.isAlive()) {
						ret.open();
					}
					return ret;
				} catch (ConnectionException ex) {
					// ignore.
				}
			}
		}
		// A fresh connection is always opened. Open errors reach the caller.
		ret = _factory.createConnection(entry);
		ret.open();
		return ret;
	}

	/**
	 * 커넥션을 반납한다. 풀을 사용하는 경우 다시 풀로 들어가게 되고, 그렇지 않은 경우 쓰레드로 처리하여 커넥션을
	 * 닫는다.
	 * 
	 * @param con 커넥션 객체
	 */
	public void putConnection(Connection con) {
		synchronized (getMutex()) {
			// A connection goes back to the pool only if it was created under the current
			// timestamp. Connections from before a clearPool or reload are closed instead.
			if (_pool != null && con.getEntry().isPool() && _timestamp == con.getCreatedTime()) {
				// 커넥션의 재사용 횟수 초과하지 않았고, 타임스탬프가 유효하면 커넥션풀로 반납
				if (con.incUseCount() < _pool.getReuseCount()) {
					_pool.putConnection(con);
					return;
				}
				if (log.isDebugEnabled()) {
					log
							.debug(204, new Object[] { con.getEntry().getName(),
									Integer.toString(_pool.getReuseCount())});
				}
			}
		}
		// 커넥션 풀을 사용하지 않거나 재사용 횟수를 초과했거나 유효한 상태가 아닌 경우 종료.
		ConnectionCloser closer = ConnectionCloser.getInstance();
		// Closing is handed to ConnectionCloser outside the mutex.
		closer.add(con);
	}

	/**
	 * 커넥션 정의 목록을 리턴한다.
	 * 
	 * @param type 리턴할 커넥션 정의의 타입명 (또는 커넥션 타입).
	 * @return 목록
	 */
	public ConnectionEntry[] getConnectionList(String type) {
		synchronized (getMutex()) {
			// ensure all loaded files changed.
			for (int i = 0; i < _fileList.size(); i++) {
				// Unlike getEntry, every loaded file is checked each time, with no 5 s throttle.
				checkFile(_fileList.get(i));
			}

			Map<String, ConnectionEntry> map = _typeMap.get(type);
			if (map == null) {
				return new ConnectionEntry[0];
			}
			Collection<ConnectionEntry> values = map.values();
			ConnectionEntry[] ret = new ConnectionEntry[values.size()];
			// Returns a snapshot array in HashMap order, which is unspecified.
			return values.toArray(ret);
		}
	}

	/**
	 * 커넥션 풀을 리셋한다. 내부 적으로 연결을 종료할 수 있으므로 커넥션을 사용하는 웹어플리케이션에서도 이 함수를
	 * 호출해야한다.
	 */
	public void clearPool() {
		List<Connection> connections = null;

		synchronized (getMutex()) {
			// clear own connection pool.
			if (_pool != null) {
				connections = _pool.clear();
			}

			// increase timestamp. 다른 모듈의 커넥션 재활용을 막기위함.
			_timestamp++;
		}

		// Connections are collected under the mutex but closed after it is released, so a slow
		// close does not hold up other threads.
		if (connections == null || connections.size() == 0) {
			return;
		}

		// 동기화범위에 속하지 않는다!
		ConnectionCloser closer = ConnectionCloser.getInstance();
		for (Connection con : connections) {
			closer.add(con);
		}
	}

	/**
	 * Only the target's connections are removed, but the timestamp still rises, so checked-out
	 * connections of every entry become stale.
	 */
	public void clearPool(ConnectionEntry target) {
		List<Connection> connections = null;

		synchronized (getMutex()) {
			// clear own connection pool.
			if (_pool != null) {
				connections = _pool.clear(target);
			}

			// increase timestamp. 다른 모듈의 커넥션 재활용을 막기위함.
			_timestamp++;
		}

		if (connections == null || connections.size() == 0) {
			return;
		}

		// 동기화범위에 속하지 않는다!
		ConnectionCloser closer = ConnectionCloser.getInstance();
		for (Connection con : connections) {
			closer.add(con);
		}
	}

	/**
	 * 풀 목록을 가져온다.
	 * 
	 * @return 풀에 있는 커넥션 정보.
	 */
	public ConnectionPool.PoolItem[] dumpPool() {
		return dumpPool(false);
	}
	

	/**
	 * 풀 목록을 가져온다.
	 * 
	 * @param bAllPoolItems <code>true</code> 인 경우, 커넥션 풀에 전부 리턴한다. <code>false</code> 인 경우, 커넥션 정의마다 하나씩 정보를
	 *  가져온다.
	 * @return 풀에 있는 커넥션 정보.
	 */
	public ConnectionPool.PoolItem[] dumpPool(boolean bAllPoolItems) {
		// Reads the pool without the mutex.
		if (_pool == null) {
			return new ConnectionPool.PoolItem[0];
		}
		if (bAllPoolItems) {
			return _pool.dumpAll();
		}
		return _pool.dump();
	}

	/**
	 * 풀의 타임 스탬프를 증가 시킨다
	 */
	void incTimestamp() {
		synchronized (getMutex()) {
			++_timestamp;
		}
	}

	/**
	 * 팩토리가 지원하는 커넥션 형식을 리턴한다.
	 * 
	 * @return 연결 유형명
	 */
	public String[] getSupportConnectionTypes() {
		return _factory.getSupportConnectionTypes();
	}

	/**
	 * 요청된 이름의 커넥션 형식을 처리하는가의 여부를 리턴한다.
	 * 
	 * @param connType : 커넥션 형식명
	 * @return 처리 여부
	 */
	public boolean isSupportConnectionType(String connType) {
		return _factory.isSupportConnectionType(connType);
	}

	/**
	 * ConnectionException 에 대해서 메시지를 기록한다.
	 * 
	 * @param ex 예외 객체
	 * @param overrideCode 메시지 코드를 전달한다.
	 *            "-1" 로 설정하면 3001 코드로 예외 메시지를 기록한다.
	 * @param method LOG_WARNING 이면 log.warn(), LOG_ERROR 이면 log.error() 로 기록한다.
	 *            log.debug() 는 항상 기록한다.
	 */
	private void writeExceptionLog(ConnectionException ex, int overrideCode, int method) {
		Object logArg = null;
		int code = overrideCode;
		// -1 logs code 3001 with the message. Other codes log the hints when present, else the
		// message. The stack trace always goes to debug.
		if (code == -1) {
			code = 3001;
			logArg = ex.getMessage();
		} else {
			if (ex.hasHints()) {
				logArg = ex.getHints();
			} else {
				logArg = ex.getMessage();
			}
		}

		switch (method) {
		case LOG_WARNING:
			log.warn(code, logArg);
			break;
		case LOG_ERROR:
			log.error(code, logArg);
			break;
		default:
			break;
		}
		log.debug(ex.getMessage(), ex);
	}

	/**
	 * 커넥션을 설정한다.
	 * 
	 * @param entry 설정할 커넥션
	 * @throws IOException 파일처리 에러
	 * @throws ConnectionException 생성된 커넥션에 대한 처리 예외
	 */
	public void setConnectionEntry(ConnectionEntry entry) throws IOException, ConnectionException {
		// 변경 또는 추가
        ConnectionEntry old = getEntry(entry.getConnectionType(), entry.getName());
		// An existing entry is changed in place and saved to the file that owns it. New entries go
		// to the main definition file.
		if (old != null) {
			// 정의를 복사하고 다시 초기화한다.
			old.assign(entry);
			// If init throws, the in-memory entry has already been overwritten, and no save
			// happens.
			old.init();
			// 정의 파일이 위치한 쪽 저장.
			old.getOwnerFile().save();
		}
        else {
			getMainDefinitionFile().addStruct(entry);
			getMainDefinitionFile().save();
		}
	}

	/**
	 * 지정한 커넥션을 삭제한다.
	 * 
	 * @param connType 커넥션 타입
	 * @param connName 삭제할 커넥션 이름
	 * @throws IOException 파일 처리 에러
	 * @return 삭제되었는지 여부
	 */
	public boolean removeConnectionEntry(String connType, String connName) throws IOException {
		ConnectionEntry entry = getEntry(connType, connName);
		if (entry == null) {
			return false;
		}

		// Removes only from the file that owns the entry, and saves only when something was
		// removed.
		DefinitionFile df = entry.getOwnerFile();
		boolean ret = df.removeStruct(connType, connName);
		if (ret) {
			df.save();
		}

		return ret;
	}

	/**
	 * 커넥션 정의 리스너를 추가한다.
	 * 
	 * @param l 리스너 객체
	 */
	public void addDefinitionListener(DefinitionListener l) {
		// Reaches only files loaded so far, so call it after init().
		for (int i = 0; i < _fileList.size(); i++) {
			DefinitionFile df = _fileList.get(i);
			df.addListener(l);
		}
	}

	/**
	 * 커넥션 정의 리스너를 제거한다.
	 * 
	 * @param l
	 */
	public void removeDefinitionListener(DefinitionListener l) {
		for (int i = 0; i < _fileList.size(); i++) {
			DefinitionFile df = _fileList.get(i);
			df.removeListener(l);
		}
	}

	/**
	 * 정의 파일 객체의 개수를 리턴한다.
	 * 
	 * @return 리턴 갯수
	 */
	public int getDefinitionFileCount() {
		return _fileList.size();
	}

	/**
	 * 정의 파일 객체를 리턴한다.
	 * 
	 * @param idx 파일 순번
	 * @return 파일 모델
	 */
	public DefinitionFile getDefinitionFile(int idx) {
		return _fileList.get(idx);
	}

	/**
	 * 내부 커넥션 풀을 리턴한다.
	 * 
	 * @return 커넥션 풀
	 */
	ConnectionPool getConnectionPool() {
		return _pool;
	}

	/**
	 * 커넥션 풀을 설정한다.
	 * 
	 * @param p 설정 커넥션 풀
	 */
	void setConnectionPool(ConnectionPool p) {
		_pool = p;
	}

	/**
	 * 커넥션 뮤텍스를 가져온다.
	 * 
	 * @return 쓰레드 간 동기화를 위한 뮤텍스
	 */
	protected Object getMutex()
	{
		// Null until init() has set the mutex.
		return _mutexHolder.getMutex();
	}

	/**
	 * 커넥션 뮤텍스를 설정한다. 한 번만 설정할 수 있다.
	 * 
	 * @param mutex 쓰레드 간 동기화를 위한 뮤텍스
	 */
	private void setMutex(Object mutex)
	{
		_mutexHolder.setMutex(mutex);
	}

	/**
	 * 커넥션 정의 리스너
	 */
	private class Listener implements DefinitionListener {
		public void onAddStruct(Struct st) {
			if (!(st instanceof ConnectionEntry)) {
				return;
			}
			ConnectionEntry entry = (ConnectionEntry) st;
			if (addEntry(entry)) {
				Object[] args = {entry.getConnectionType(), entry.getName()};
                log.info(101, args);
			}
		}

		public void onRemoveStruct(Struct st) {
			if (!(st instanceof ConnectionEntry)) {
				return;
			}
			ConnectionEntry entry = (ConnectionEntry) st;
			if (removeEntry(entry)) {
				Object[] args = {entry.getConnectionType(), entry.getName()};
                log.info(104, args);
			}
		}

		public void onLoad(DefinitionFile df) {
		}

		/**
		 * Registers a file's entries during load.
		 */
		public void onPreLoad(DefinitionFile df) {
			setEntries(df);
		}

		public void onSave(DefinitionFile df) {
			log.info(105, df.getFile());
		}
	}
}
