package com.pelvonia.asteria.mc.webapi.util.logic;

import com.pelvonia.asteria.connection.ConnectionEntry;
import com.pelvonia.asteria.connection.ConnectionManager;
import com.pelvonia.asteria.connection.SystemConnectionManager;
import com.pelvonia.asteria.flowengine2.log.LogConnectionManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;
import com.pelvonia.asteria.mc.webapi.connection.ConnectionConverter;
import com.pelvonia.asteria.mc.webapi.connection.ConnectionConverterManager;
import com.pelvonia.asteria.mc.webapi.connection.McLogConnectionManager;
import com.pelvonia.asteria.mc.webapi.connection.McSystemConnectionManager;
import com.pelvonia.asteria.mc.webapi.connection.McUserConnectionManager;
import com.pelvonia.asteria.mc.webapi.connection.definition.model.ConnectionMetadata;
import com.pelvonia.asteria.mc.webapi.servlet.RestException;
import com.pelvonia.asteria.mc.webapi.user.McUser;
import com.pelvonia.asteria.security.aac.User;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

/**
 * Connection 정보를 관리하기 위한 Function들의 필요한 유틸리티 함수들이 포함되어 있는 클래스
 */
public class ConnectionUtil {

	/**
	 * Both managers are built once at class load and shared by every caller.
	 */
	private static SystemConnectionManager _systemConnectionManager;
	private static LogConnectionManager _logConnectionManager;

	static {
		// A failure in either init escapes the static initializer, so the class fails to load and
		// every method here becomes unusable.
		try {
			_systemConnectionManager = new McSystemConnectionManager();
			_systemConnectionManager.init();
		} catch(Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Can not initialize McSystemConnectionManager", e);
		}

		try {
			_logConnectionManager = new McLogConnectionManager();
			_logConnectionManager.init();
		} catch(Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Can not initialize McLogConnectionManager", e);
		}
	}

	// Constructor

	private ConnectionUtil() {
	}

	/**
	 * 관리자용 시스템 Connection 정보를 관리하기 위한 System Connection Manager 조회
	 */
	public static ConnectionManager getSystemConnectionManager() throws ResourceNotFoundException {
		// Returns the shared instance; nothing is created per call.
		return _systemConnectionManager;
	}

	/**
	 * 로그용 Connection 정보를 관리하기 위한 Log Connection Manager 조회
	 */
	public static LogConnectionManager getLogConnectionManager() throws ResourceNotFoundException {
		return _logConnectionManager;
	}

	/**
	 * 사용자 별 Connection 정보를 관리하기 위한 User Connection Manager 조회
	 */
	public static ConnectionManager getUserConnectionManager(McUser targetUser) throws ResourceNotFoundException {
		// targetUser must be non-null, or this throws NullPointerException.
		return getUserConnectionManager(targetUser.getAacUser());
	}

	/**
	 * <code>ownerType</code>에 따른 Connection Manager 조회
	 */
	public static ConnectionManager getConnectionManager(String ownerType, McUser targetUser) throws ResourceNotFoundException {
		return getConnectionManager(ownerType, targetUser.getAacUser());
	}

	/**
	 * 지원하는 Connection 타입 정보 조회
	 * 
	 * @return Set<String> Connection 타입 정보
	 */
	public static Set<String> getSupportedTypes() throws RestException {
		return ConnectionConverterManager.getInstance().getSupportedTypes();
	}

	/**
	 * Connection 타입 정보를 확인
	 * 
	 * @return 존재 여부
	 */
	public static boolean isSupportedType(String type) throws RestException {
		return ConnectionConverterManager.getInstance().isSupportedType(type);
	}

	/**
	 * Request Parameter의 타입
	 * 
	 * @param requestParamType
	 *            Connection 추가,편집시 Request Parameter의 타입
	 * @return Map에서 사용할 타입을 검색 후 값 반환
	 */
	public static String getConnectionType(String requestParamType) throws RestException {
		return ConnectionConverterManager.getInstance().getConnectionType(requestParamType);
	}

	/**
	 * Connection 타입에 따른 Connection Converter를 생성 반환
	 * 
	 * @param type
	 *            Connection에 사용하기 위한 Converter의 타입
	 * @return Converter
	 */
	public static ConnectionConverter getConnectionConverter(String type) throws RestException {
		try {
			return ConnectionConverterManager.getInstance().getConverterByType(type);
		} catch(InstantiationException | IllegalAccessException e) {
			throw new RestException(5102, e);
		}
	}

	/**
	 * Connection 타입별 모델 정보 조회
	 * 
	 * @param type
	 *            Connection 정보
	 * @return Connection 모델 메타 데이터
	 */
	public static ConnectionMetadata getConnectionMetadata(String type) throws RestException {
		return ConnectionConverterManager.getInstance().getConnectionMetadata(type);
	}

	/**
	 * Connection 타입별 모델 정보 조회, 로케일 적용
	 * 
	 * @param type
	 *            Connection 정보 타입
	 * @param lang
	 *            Connection 모델 로케일
	 * @return Connection 모델 메타 데이터
	 */
	public static ConnectionMetadata getConnectionMetadata(String type, String lang) throws RestException {
		return ConnectionConverterManager.getInstance().getConnectionMetadata(type, lang);
	}

	/**
	 * Connection 존재 여부 확인
	 * 
	 * @param type
	 *            Connection의 타입
	 * @param connectionName
	 *            Connection의 이름
	 * @param connectionManager
	 *            검색할 Connection Manager
	 * @return ConnectionEntry
	 */
	public static ConnectionEntry checkConnectionEntryExist(String type, String connectionName, ConnectionManager connectionManager)
			throws RestException {
		// The request parameter type is mapped through getConnectionType before the lookup.
		ConnectionEntry entry = connectionManager.getEntry(getConnectionType(type), connectionName);
		if(entry == null) {
			throw new RestException(4005);
		}
		return entry;
	}

	/**
	 * User Connection, System Connection에서 <code>type</code>, <code>connectionName</code>으로 검색하여
	 * ConnectionEntry가 존재하는 지 확인
	 */
	public static void checkConnectionEntryExist(String type, String connectionName, McUser targetUser) throws RestException {
		// User connections are searched first, then system ones. A name found in either passes.
		try {
			ConnectionManager userConnectionManager = getUserConnectionManager(targetUser);
			ConnectionEntry entry = userConnectionManager.getEntry(getConnectionType(type), connectionName);
			if(entry == null) {
				ConnectionManager systemConnectionManager = getSystemConnectionManager();
				entry = systemConnectionManager.getEntry(getConnectionType(type), connectionName);

				if(entry == null) {
					throw new RestException(4005);
				}
			}
		} catch(ResourceNotFoundException e) {
			throw new RestException(5000);
		} catch(NullPointerException e) {
			throw new RestException(4005);
		}
	}

	/**
	 * <code>connectionName</code>으로 검색하여 ConnectionEntry를 반환
	 */
	public static ConnectionEntry getConnectionEntry(String type, String connectionName, ConnectionManager connectionManager)
			throws RestException {
		ConnectionEntry entry = connectionManager.getEntry(getConnectionType(type), connectionName);
		if(entry == null) {
			// Unlike checkConnectionEntryExist, this error carries the connection name.
			throw new RestException(4005, connectionName);
		}
		return entry;
	}

	/**
	 * ConnectionEntry 오름 차순
	 */
	public static void sortConnectionEntries(ConnectionEntry[] entries) {

		// compare function
		Comparator<ConnectionEntry> asc = new Comparator<ConnectionEntry>() {
			@Override
			public int compare(ConnectionEntry entry0, ConnectionEntry entry1) {
				String name0 = entry0.getName();
				String name1 = entry1.getName();

				// Plain case-sensitive String order, so uppercase names sort before lowercase
				// ones. A null name throws.
				return name0.compareTo(name1);
			}
		};

		Arrays.sort(entries, asc);
	}

	// AAC User

	/**
	 * <code>ownerType</code>에 따른 Connection Manager 조회
	 */
	public static ConnectionManager getConnectionManager(String ownerType, User targetUser) throws ResourceNotFoundException {
		// Only the exact string "system" selects the shared manager. Every other value gets the
		// user manager, and a null ownerType throws.
		if(ownerType.equals("system")) {
			return getSystemConnectionManager();
		}

		return getUserConnectionManager(targetUser);
	}

	/**
	 * 사용자별 Connection Manager 조회
	 */
	public static synchronized ConnectionManager getUserConnectionManager(User targetUser) throws ResourceNotFoundException {
		File userDir = new File(targetUser.getHomeDirectory(), "_connections");
		if(!userDir.exists()) {
			// mkdir creates only the last level, so the user's home directory must already exist.
			userDir.mkdir();
		}

		ConnectionManager cm = new McUserConnectionManager(userDir);
		cm.init();
		return cm;
	}
}
