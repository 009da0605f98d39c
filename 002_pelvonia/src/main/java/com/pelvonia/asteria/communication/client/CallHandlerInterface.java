package com.pelvonia.asteria.communication.client;

import com.pelvonia.asteria.httpclient.HttpHeaders;
import com.pelvonia.asteria.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * RPC(Remote Method Call)에 대한 규칙으로서 interface이다. 실제 통신 방식은 구현 클래스에 추상화되어 있다.
 * 
 * 구현된 내용으로는 REST call 방식의 {@link com.pelvonia.asteria.rest.RestCallHandler}가 사용된다.
 * 
 * @see AsteriaClient
 * @see AsteriaSessionClient
 * @see com.pelvonia.asteria.rest.RestCallHandler
 */
public interface CallHandlerInterface {

	/* Call 타입 */
	public enum CallType {
		PROCESS, // execute a method
		GET, // get variables
		DELETE, // delete variables
		SET // set variables
	};

	/* Target service의 context type */
	public enum ContextType {
		DEFAULT, FLOW, AAC, SCHEDULER, FLOWSCHEDULE, FLOWMETRICS
	};

	/**
	 * 파라미터를 이용하여 특정 method를 invoke한다. 서버와 통신을 통해서 파라미터들과 정보로서 호출이 되면 결과를 리턴한다.
	 *
	 * @param <T> 반환 타입
	 * @param contextType Context 타입
	 * @param authorizationToken 인증 토큰
	 * @param methodName 호출할 method 이름
	 * @param callType 호출하는 call의 타입
	 * @param returnType 반환 타입 클래스
	 * @param params 호출 시에 사용할 parameter
	 *
	 * @return 서버로 method를invoke한 결과로서 받은 반환 객체
	 *
	 * @throws AsteriaClientException 클라이언트 데이타 에러
	 */
	<T> T sendCall(ContextType contextType, String authorizationToken, String methodName, CallType callType, Class<T> returnType,
				   Pair<String, Object>... params) throws AsteriaClientException;

	/**
	 * 파라미터를 이용하여 특정 method를 invoke한다. 서버와 통신을 통해서 파라미터들과 정보로서 호출이 되면 결과를 리턴한다.
	 * 
	 * @param <T> 반환 타입
	 * @param contextType Context 타입
	 * @param authorizationToken 인증 토큰
	 * @param methodName 호출할 method 이름
	 * @param callType 호출하는 call의 타입
	 * @param returnTypeRaw 기본 retrun type 클래스
	 * @param returnTypeParameters 복수개 return type인 경우의 타입 클래스들
	 * @param params 호출 시에 사용할 parameter
	 * 
	 * @return 서버로 method를invoke한 결과로서 받은 반환 객체
	 * 
	 * @throws AsteriaClientException 클라이언트 데이타 에러
	 */
	<T> T sendCall(ContextType contextType, String authorizationToken, String methodName, CallType callType,
			Class<T> returnTypeRaw, Type[] returnTypeParameters, Pair<String, Object>... params) throws AsteriaClientException;

	/**
	 * 서버에 있는 file을 download한다.
	 * 
	 * @param contextType Context 타입
	 * @param authorizationToken 인증 토큰
	 * @param fileName 다운받을 파일 이름
	 * @param methodName 파일을 다운받기 위해 호출할 method 이름
	 * 
	 * @return 다운받은 파일 stream
	 * 
	 * @throws IOException 클라라이언트 데이타 에러
	 * @throws AsteriaClientException
	 */
	HttpClientInputStreamWrapper download(ContextType contextType, String authorizationToken, String fileName, String methodName)
			throws IOException, AsteriaClientException;

	/**
	 * file을 서버로 업로드한다.
	 * 
	 * @param contextType Context 타입
	 * @param authorizationToken 인증 토큰
	 * @param fileName 업로드할 file 이름
	 * @param methodName file을 upload하기 위해 호출할 method 이름
	 * @param inputStream file의 inputStream
	 * @param length 파일 크기
	 * 
	 * @throws IOException 클라이언트 데이타 에러
	 * @throws AsteriaClientException
	 */
	void upload(ContextType contextType, String authorizationToken, String fileName, String methodName, InputStream inputStream, int length)
			throws IOException, AsteriaClientException;

	/**
	 * basic address 값을 반환한다.
	 * 
	 * @return Asteria server의 기본 주소
	 */
	String getBaseUrl();

	/**
	 * 접속 시 서버 인증을 받을 계정 username 정보를 설정한다.
	 * 
	 * @param username 사용자 username
	 */
	void setUsername(String username);

	/**
	 * 접속 시 서버 인증을 받을 계정 username 정보를 반환한다.
	 * 
	 * @return 사용자 username
	 */
	String getUsername();

	/**
	 * 접속 시 서버 인증을 받을 계정 username 정보를 처리하기 위한 password를 설정한다.
	 * 
	 * @param password 사용자 password
	 */
	void setPassword(String password);

	/**
	 * 접속 시 서버 인증을 받을 계정 username 정보를 처리하기 위한 password를 반환한다.
	 * 
	 * @return 사용자 password
	 */
	String getPassword();

	/**
	 * 접속 시 사용할 proxy 서버 주소를 설정한다.
	 * 
	 * @param proxyHost proxy 서버 주소
	 */
	void setProxyHost(String proxyHost);

	/**
	 * 접속 시 사용할 proxy 서버 주소를 반환한다.
	 * 
	 * @return proxy 서버 주소
	 */
	String getProxyHost();

	/**
	 * 접속 시 사용할 proxy 서버 port를 설정한다.
	 * 
	 * @param proxyPort proxy 서버 port
	 */
	void setProxyPort(int proxyPort);

	/**
	 * 접속 시 사용할 proxy 서버 port를 반환한다.
	 * 
	 * @return proxy 서버 port
	 */
	int getProxyPort();

	/**
	 * 접속 시 사용할 proxy 서버 접속 계정 username을 설정한다.
	 * 
	 * @param proxyUsername proxy username
	 */
	void setProxyUsername(String proxyUsername);

	/**
	 * 접속 시 사용할 proxy 서버 접속 계정 username을 반환한다.
	 * 
	 * @return proxy username
	 */
	String getProxyUsername();

	/**
	 * 접속 시 사용할 proxy 서버 접속 계정 password를 설정한다.
	 * 
	 * @param proxyPassword proxy password
	 */
	void setProxyPassword(String proxyPassword);

	/**
	 * 접속 시 사용할 proxy 서버 접속 계정 password를 반환한다.
	 * 
	 * @return proxy password
	 */
	String getProxyPassword();

	/**
	 * 접속 시 timeout을 설정한다.
	 * 
	 * @param timeoutInMillis 접속 결과를 기다리는 ms 단위 timeout
	 */
	void setTimeout(int timeoutInMillis);

	/**
	 * 접속 시 timeout을 반환한다.
	 * 
	 * @return timeout in ms
	 */
	int getTimeout();

	/**
	 * return type 클래스와 복수개 return type의 파라미터 클래스들을 결합시켜서 복수개 return type 타입을 구성한다.
	 * 
	 * @param <T> 반환 타입
	 * @param rawClass return type 클래스
	 * @param parameters return type인 경우의 파라미터 클래스들
	 * 
	 * @return Return type
	 */
	static <T> Type getType(Class<T> rawClass, Type... parameters) {

		// Builds a ParameterizedType for generic return types. For example, getType(List.class,
		// String.class) describes List<String>.
		return new ParameterizedType() {

			@Override
			public Type[] getActualTypeArguments() {
				// Null or empty parameters give an empty array, never null.
				if ((parameters == null) || (parameters.length <= 0)) {
					return new Type[0];
				}

				// A fresh copy on every call, so changes to the returned array never reach the
				// captured parameters.
				Type[] paramTypes = new Type[parameters.length];
				for (int i = 0; i < paramTypes.length; i++) {
					paramTypes[i] = parameters[i];
				}

				return paramTypes;
			}

			@Override
			public Type getRawType() {
				return rawClass;
			}

			@Override
			public Type getOwnerType() {
				// A null owner marks the type as top-level, not nested in another class.
				return null;
			}

		};

	}

	/**
	 * HTTP header를 포함하면서 stream을 처리하고자 할 때 HTTP header 정보와 stream을 함께 담을 수 있는 wrapper 객체
	 * 
	 * @see HttpHeaders
	 * @see InputStream
	 */
	public class HttpClientInputStreamWrapper {

		/**
		 * HTTP header 객체
		 */
		private HttpHeaders _headers;

		/**
		 * File contents를 담은 stream
		 */
		private InputStream _stream;

		/**
		 * 초기화하는 생성자
		 * 
		 * @param stream  file contents를 담은 InputStream
		 * @param headers HTTP header 객체
		 */
		public HttpClientInputStreamWrapper(InputStream stream, HttpHeaders headers) {
			// Only references are kept. The wrapper neither reads nor closes the stream, so
			// closing it is up to the caller.
			_stream = stream;
			_headers = headers;
		}

		/**
		 * file contents를 담은 input stream 객체를 반환한다.
		 * 
		 * @return InputStream 객체
		 */
		public InputStream getInputStream() {
			return _stream;
		}

		/**
		 * HTTP header 객체를 반환한다.
		 * 
		 * @return HTTP header 객체
		 */
		public HttpHeaders getHeaders() {
			return _headers;
		}
	}

}
