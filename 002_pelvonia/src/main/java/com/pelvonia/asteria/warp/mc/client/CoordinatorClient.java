package com.pelvonia.asteria.warp.mc.client;

import com.pelvonia.asteria.net.http.speaker.client.Client;
import com.pelvonia.asteria.net.http.speaker.client.ClientException;
import com.pelvonia.asteria.net.http.speaker.client.HttpHeader;
import com.pelvonia.asteria.net.http.speaker.client.HttpsInitializable;
import com.pelvonia.asteria.net.http.speaker.client.ResponseConverterFactory;
import com.pelvonia.asteria.net.http.speaker.client.ResponseResult;

import java.io.File;
import java.net.Proxy;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a Client whose requests all go under "/pipelineapi", and keeps the session header set by
 * login. Commands sent through execute need that header, so login must succeed first.
 */
public class CoordinatorClient {

	//User-Agent 문자열
	public static final String HEADER_USER_AGENT = "User-Agent";
	public static final String USER_AGENT = "CoordinatorClient/1.0";
	
	/**
	 * 기본 호스트 : localhost
	 */
	public static final String DEFAULT_HOST = "localhost";
	
	/**
	 * 기본 포트 : 25080
	 */
	public static final int DEFAULT_PORT = 25080;
	
	/**
	 * 기본 유저 : /pipeline
	 */
	public static final String DEFAULT_USER = "/pipeline";
	
	/**
	 * Callers pass 1 or 2 to setResponseFormat, but the field and every Command use 10 or 20. Keep
	 * the two sets of values apart.
	 */
	public static final int RESPONSE_FORMAT_XML = 1;
	public static final int RESPONSE_FORMAT_JSON = 2;
	
	//Command 응답 형식 (10 : XML, 20 : JSON)
	protected int responseFormat = 10;
	
	//호출 Client
	protected Client client = null;
	
	//로그인 후 처리되는 SessionID 를 저장하고 있는 Header
	protected HttpHeader header = null;

	public CoordinatorClient()
	{
		this(DEFAULT_HOST, DEFAULT_PORT);
	}
	
	public CoordinatorClient(int port)
	{
		this(DEFAULT_HOST, port);
	}
	
	public CoordinatorClient(String host)
	{
		this(host, DEFAULT_PORT);
	}
	
	public CoordinatorClient(String host, int port)
	{
		client = new Client(null, host, port, null, "/pipelineapi");
	}
	
	public CoordinatorClient(String id, String host, int port) throws ClientException
	{
		try {
			client = new Client(null, host, port, null, "/pipelineapi", id);
		}catch(Throwable t) {
			// Any failure while building the Client, checked or not, reaches the caller as a
			// ClientException.
			throw new ClientException(t);
		}
	}
	
	public CoordinatorClient(HttpsInitializable httpsInitializable, String host, int port) throws NoSuchAlgorithmException, KeyManagementException, ClientException
	{
		try {
			client = new Client(null, host, port, null, "/pipelineapi", httpsInitializable);
		}catch(NoSuchAlgorithmException e) {
			// The two TLS setup exceptions are rethrown as they are, so callers can catch them as
			// declared. Their catch blocks must stay ahead of the Throwable block.
			throw e;
		}catch(KeyManagementException e) {
			throw e;
		}catch(Throwable t) {
			throw new ClientException(t);
		}
	}
	
	public void setResponseFormat(int responseFormat) 
	{
		// Any value other than RESPONSE_FORMAT_JSON selects XML. That includes 20: passing the
		// internal JSON code directly gives 10.
		if (responseFormat == RESPONSE_FORMAT_JSON) {
			this.responseFormat = 20;
		} else {
			this.responseFormat = 10;
		}
	}
	
	/**
	 * Returns the internal code, 10 or 20, not RESPONSE_FORMAT_XML or RESPONSE_FORMAT_JSON.
	 */
	public int getResponseFormat() 
	{
		return responseFormat;
	}
	
	public boolean login(String password) throws ClientException
	{
		return login(DEFAULT_USER, password);
	}
	
	/**
	 * Synchronized together with logout, so a login and a logout never replace the header at the
	 * same time.
	 */
	public synchronized boolean login(String user, String password) throws ClientException
	{
		Login login = new Login();
		login.setUsername(user);
		login.setPassword(password);
		
		// The login request is sent without the session header. A status other than 1 throws here,
		// before the header is touched, so an earlier session stays in place.
		ResponseResult result = client.post(login.getCommandPath(),login.getQueryString());
		if (result.getStatus() != 1) {
			throw new ClientException("Error Status");
		}
		
		login.setResponseResult(result);
		boolean isLogined = login.isLogined();
		if (isLogined) {
			// Build order is the client's request header, then User-Agent, then the session
			// cookie, for example "SESSIONID=abc123". If the server refuses the login, any earlier
			// session is dropped.
			header = new HttpHeader();
			
			{
				HttpHeader requestHeader = client.getRequestHeader();
				header.setHeader(requestHeader);
				header.setHeader(HEADER_USER_AGENT,USER_AGENT);
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("SESSIONID").append('=').append(login.getSessionId());
			header.setHeader("Cookie", sb.toString());
		} else {
			header = null;
		}
		return isLogined;
	}
	
	/**
	 * Login했는지 여부
	 * @return	로그인 성공 시 true 반환, 로그인 실패 시 false 반환
	 */
	public boolean isLogined()
	{
		return header != null;
	}
	
	/**
	 * 로그 아웃
	 */
	public synchronized void logout()
	{
		// Logout is best effort. Any failure of the request is ignored, and the header is always
		// cleared, so isLogined() then returns false.
		if (isLogined()) {
			try {
				Logout logout = new Logout();
				client.post(logout.getCommandPath(), logout.getQueryString(), header);
			} catch (Throwable t) {
			} finally {
				header = null;
			}
		}
	}
	
	/**
	 * Command를 수행한다.
	 * command가 null 인 경우 예외가 발생한다.
	 * 로그인 처리를 하지 않으면 예외가 발생한다.
	 * @param command
	 * @throws ClientException
	 */
	public void execute(Command command) throws ClientException
	{
		// A null command gets past this check only when logged in, and then fails on the next
		// line.
		if (header == null) {
			throw new ClientException("Client is Not Logined!");
		}
		command.mergeHeader(header);
		
		// method : 1 = GET, 2 = POST, 4 = PUT, 8 = DELETE
		ResponseResult result = null;
		// Only method codes 1, 2, 4 and 8 are sent.
		if (command.method() == 1) {
			result = client.get(command.getCommandPath(), command.getQueryString(), header);
		} else if (command.method() == 2) {
			result = client.post(command.getCommandPath(), command.getQueryString(), header);
		} else if (command.method() == 4) {
			result = client.put(command.getCommandPath(), command.getQueryString(), header);
		} else if (command.method() == 8) {
			result = client.delete(command.getCommandPath(), command.getQueryString(), header);
		}
		
		// This is checked before the status. A response with X-CONTENT-STATUS set to
		// API-Authenticate means the server session is gone: the header is dropped, and the caller
		// must log in again.
		if (result.existsHeader("X-CONTENT-STATUS","API-Authenticate")) {
			header = null;
			throw new ClientException("not exists session. need login.");
		}
		
		if (result.getStatus() != 1) {
			throw new ClientException("Error Status " + result.getHeaderValueString("X-CONTENT-STATUS"));
		}
		
		// The response is attached to the command only when the call succeeds.
		command.setResponseResult(result);
	}
	
	/**
	 * Pipeline 리스트 조회
	 * @return
	 * @throws ClientException
	 */
	public List<PipelineInfo> getPipelineList() throws ClientException
	{
		return getPipelineList(null);
	}
	
	/**
	 * Pipeline 리스트 조회
	 * @param keyword
	 * @return
	 * @throws ClientException
	 */
	public List<PipelineInfo> getPipelineList(String keyword) throws ClientException
	{
		PipelineList pipelineList = new PipelineList(responseFormat);
		pipelineList.setKeyword(keyword);
		execute(pipelineList);
		return pipelineList.getList();
	}

	/**
	 * 파이프라인 조회
	 * @param pipelineId: 조회할 파이프라인 ID
	 * @return
	 * @throws ClientException
	 */
	public PipelineInfo getPipelineListItem(String pipelineId) throws ClientException
	{
		PipelineList pipelineList = new PipelineList(responseFormat);
		pipelineList.setPipelineId(pipelineId);
		execute(pipelineList);
		List<PipelineInfo> list = pipelineList.getList();
		// Returns null when no pipeline matches the id.
		return list.size() > 0 ?  list.get(0) : null;
	}
	
	/**
	 * 파이프라인 수행
	 * @param pipelineId: 수행할 파이프라인 ID
	 * @return
	 * @throws ClientException
	 */
	public boolean executePipeline(String pipelineId, Map<String, String> arguments) throws ClientException
	{
		Execute execute = new Execute(responseFormat);
		execute.setPipelineId(pipelineId);
		// A null map sends no arguments. Entries with a null value are skipped, not sent empty.
		if (arguments != null) {
			for (String name : arguments.keySet()) {
				String value = arguments.get(name);
				if (value != null) {
					execute.addArgument(name, value);
				}
			}
		}
		execute(execute);
		return execute.isSuccessfull();
	}
	
	/**
	 * 휴지된 파이프라인 재개
	 * @param pipelineId: 재개시킬 파이프라인 ID
	 * @return
	 * @throws ClientException
	 */
	public boolean resumePipeline(String pipelineId) throws ClientException
	{
		// true resumes the pipeline. false, used in suspendPipeline, suspends it.
		ChangeRunMode changeRunMode = new ChangeRunMode(true, responseFormat);
		changeRunMode.setPipelineId(pipelineId);
		execute(changeRunMode);
		return changeRunMode.isSuccessfull();
	}
	
	/**
	 * 파이프라인 휴지
	 * @param pipelineId: 휴지시킬 파이프라인 ID
	 * @return
	 * @throws ClientException
	 */
	public boolean suspendPipeline(String pipelineId) throws ClientException
	{
		ChangeRunMode changeRunMode = new ChangeRunMode(false, responseFormat);
		changeRunMode.setPipelineId(pipelineId);
		execute(changeRunMode);
		return changeRunMode.isSuccessfull();
	}
	
	/**
	 * MC Engine Version 조회
	 * @return
	 * @throws ClientException
	 */
	public String getVersion() throws ClientException
	{
		Version version = new Version(responseFormat);
		execute(version);
		return version.getVersion();
	}
	
	/**
	 * 요청 목록 조회
	 * @param <E>
	 * @return	요청 검색 정보
	 * @throws ClientException
	 */
	public <E extends RequestInfo> RequestListSearchInfo<E> getRequestList() throws ClientException
	{
		return getRequestList(false);
	}
	
	/**
	 * 요청 목록 조회
	 * @param <E>
	 * @param error	open error request list
	 * @return	요청 검색 정보
	 * @throws ClientException
	 */
	public <E extends RequestInfo> RequestListSearchInfo<E> getRequestList(boolean error) throws ClientException
	{
		// Defaults are no pipeline or date filter, start index 0 and 20 records.
		return getRequestList(null, null, 0, 20, error);
	}
	
	/**
	 * 요청 목록 조회
	 * @param <E>
	 * @param pipelineId	파이프라인 id
	 * @param date			조회 날짜정보 혹은 현재날짜
	 * @param index			조회 컬럼 시작 위치
	 * @param amount		한번에 조회할 레코드 개수
	 * @param error			open error request list
	 * @return	요청 검색 정보
	 * @throws ClientException
	 */
	public <E extends RequestInfo> RequestListSearchInfo<E> getRequestList(String pipelineId, Date date, int index, int amount, boolean error) throws ClientException
	{
		// A page size below 1 falls back to 20. The start index is sent unchanged, even if
		// negative.
		if (amount < 1) amount = 20;

		RequestList requestList = new RequestList(responseFormat);
		if (pipelineId != null) requestList.setPipelineId(pipelineId);
		if (date != null) requestList.setDate(date);
		requestList.setStartIndex(index);
		requestList.setPageSize(amount);
		requestList.setError(error);
		
		execute(requestList);
		RequestListSearchInfo<E> info = requestList.getSearchInfo();
		info.setRecord((List<E>) (List<?>) requestList.getList());
		
		return info;
	}
	
	/**
	 * 요청 상세 조회
	 * @param requestId	요청 식별자
	 * @return	요청 상세정보
	 * @throws ClientException
	 */
	public RequestDetailInfo getRequestDetail(String requestId) throws ClientException
	{
		return getRequestDetail(requestId, false);
	}
	
	/**
	 * 요청 상세 조회
	 * @param requestId	요청 식별자
	 * @param logFlag	요청 로그 포함 여부
	 * @return	요청 상세정보
	 * @throws ClientException
	 */
	public RequestDetailInfo getRequestDetail(String requestId, boolean logFlag) throws ClientException
	{
		return getRequestDetail(requestId, logFlag, false, false);
	}
	
	/**
	 * 요청 상세 조회
	 * @param requestId	요청 식별자
	 * @param logFlag	요청 로그 포함 여부
	 * @param appFlag	요청 로그 조회 여부
	 * @param entryFlag	외부 어플리케이션 로그 조회 여부
	 * @return	요청 상세정보
	 * @throws ClientException
	 */
	public RequestDetailInfo getRequestDetail(String requestId, boolean logFlag, boolean appFlag, boolean entryFlag) throws ClientException
	{
		RequestDetail requestDetail = new RequestDetail(responseFormat);
		// Rejected before any request is sent, with an unchecked IllegalArgumentException rather
		// than a ClientException.
		if (requestId == null || requestId.length() == 0) {
			throw new IllegalArgumentException("Illegal Request ID [" + requestId + "]");
		}
		requestDetail.setRequestId(requestId);
		// appFlag goes to setRequestLog and entryFlag to setApplicationLog. logFlag is never sent;
		// it only affects how getInfo reads the response.
		requestDetail.setRequestLog(appFlag);
		requestDetail.setApplicationLog(entryFlag);
		
		execute(requestDetail);
		RequestDetailInfo info = requestDetail.getInfo(logFlag);
		return info;
	}
	
	/**
	 * 오류로 등록된 요청을 재시도 한다.
	 * @param requestId	오류 등록 요청 식별자 
	 * @return
	 * @throws ClientException
	 */
	public boolean retryRequest(String requestId) throws ClientException
	{
		Retry retry = new Retry(responseFormat);
		retry.setRequestId(requestId);
		execute(retry);
		return retry.isSuccessfull();
	}
	
	/**
	 * 파이프라인에 등록된 요청을 취소시킨다.
	 * @param requestId	요청 식별자
	 * @return
	 * @throws ClientException
	 */
	public boolean cancelRequest(String requestId) throws ClientException
	{
		Cancel cancel = new Cancel(responseFormat);
		cancel.setRequestId(requestId);
		execute(cancel);
		return cancel.isSuccessfull();
	}
	
	/**
	 * 시스템 DB 조회
	 * @param tableName	조회 테이블 이름
	 * @return
	 * @throws ClientException
	 */
	public DBResult selectSystemDB(String tableName) throws ClientException
	{
		// Default page is records 0 to 49.
		return selectSystemDB(tableName, 0, 50);
	}
	
	/**
	 * 시스템 DB 조회
	 * @param tableName	조회 테이블 이름
	 * @param startRec	조회 레코드 시작 위치
	 * @param pageSize	조회 레코드 수
	 * @return
	 * @throws ClientException
	 */
	public DBResult selectSystemDB(String tableName, int startRec, int pageSize) throws ClientException
	{
		SystemDB systemDB = new SystemDB(responseFormat);
		systemDB.setTableName(tableName);
		systemDB.setOffset(startRec);
		systemDB.setPageSize(pageSize);
		
		execute(systemDB);
		SearchInfo<String[]> info = systemDB.getInfo();
		info.setRecord(systemDB.getRecord());
		return new DBResult(systemDB.getHeader(), info);
	}
	
	/**
	 * 상태 DB 조회
	 * @param tableName 조회 테이블 이름
	 * @return
	 * @throws ClientException
	 */
	public DBResult selectStatusDB(String tableName) throws ClientException
	{
		return selectStatusDB(tableName, 0, 50);
	}
	
	/**
	 * 상태 DB조회
	 * @param tableName	조회 테이블 이름
	 * @param startRec	조회 레코드 시작 위치
	 * @param pageSize	조회 레코드 수
	 * @return
	 * @throws ClientException
	 */
	public DBResult selectStatusDB(String tableName, int startRec, int pageSize) throws ClientException
	{
		StatusDB statusDB = new StatusDB(responseFormat);
		statusDB.setTableName(tableName);
		statusDB.setOffset(startRec);
		statusDB.setPageSize(pageSize);
		
		execute(statusDB);
		SearchInfo<String[]> info = statusDB.getInfo();
		info.setRecord(statusDB.getRecord());
		return new DBResult(statusDB.getHeader(), info);
	}
	
	/**
	 * 로그 저장 DB 조회
	 * @param tableName	조회 테이블 이름
	 * @return
	 * @throws ClientException
	 */
	public DBResult selectActionDB(String tableName) throws ClientException
	{
		return selectActionDB(tableName, 0, 50);
	}
	
	/**
	 * 로그 저장 DB 조회
	 * @param tableName	조회 테이블 이름
	 * @param startRec	조회 레코드 시작 위치
	 * @param pageSize	조회 레코드 수
	 * @return
	 * @throws ClientException
	 */
	public DBResult selectActionDB(String tableName, int startRec, int pageSize) throws ClientException
	{
		ActionDB actionDB = new ActionDB(responseFormat);
		actionDB.setTableName(tableName);
		actionDB.setOffset(startRec);
		actionDB.setPageSize(pageSize);
		
		execute(actionDB);
		SearchInfo<String[]> info = actionDB.getInfo();
		info.setRecord(actionDB.getRecord());
		return new DBResult(actionDB.getHeader(), info);
	}
	
	/**
	 * 지정 파이프라인 캐시 정보 초기화
	 * @param pipelineId
	 * @param regular
	 * @param addDynamic
	 * @param accessInfo
	 * @return
	 * @throws ClientException
	 */
	public boolean clearPipelineCache(String pipelineId, boolean regular, boolean addDynamic, boolean accessInfo) throws ClientException
	{
		ClearPipelineCache cache = new ClearPipelineCache(responseFormat);
		cache.setFlags(regular, addDynamic, accessInfo);
		cache.setPipelineId(pipelineId);
		execute(cache);
		return cache.isSuccessfull();
	}
	
	/**
	 * 액션 테이블을 삭제한다.
	 * @param tableName	삭제할 테이블 이름
	 * @return
	 * @throws ClientException
	 */
	public boolean deleteActionTable(String tableName) throws ClientException
	{
		DeleteActionTable deleteActionTable = new DeleteActionTable(responseFormat);
		deleteActionTable.setTableName(tableName);
		execute(deleteActionTable);
		return deleteActionTable.isSuccessfull();
	}
	
	/**
	 * 액션 테이블을 삭제한다.
	 * @param tableName	삭제할 테이블 이름
	 * @return
	 * @throws ClientException
	 */
	public boolean dropActionTable(String tableName) throws ClientException
	{
		DropActionTable dropActionTable = new DropActionTable(responseFormat);
		dropActionTable.setTableName(tableName);
		execute(dropActionTable);
		return dropActionTable.isSuccessfull();
	}
	
	/**
	 * 파이프라인을 파일로 내보내기한다.
	 * @param toFile	내보내기한 파일을 다운받을 파일 경로
	 * @throws ClientException
	 */
	public void exportPipeline(File toFile) throws ClientException
	{
		exportPipeline(toFile, null);
	}
	
	/**
	 * 파이프라인을 파일로 내보내기한다.
	 * @param toFile		내보내기한 파일을 다운받을 파일 경로
	 * @param pipelineIds	내보내기할 파이프라인 ids이며 null인 경우 모든 파이프라인을 내보낸다.
	 * @throws ClientException
	 */
	public void exportPipeline(File toFile, String[] pipelineIds) throws ClientException
	{
		// Export uses download, not execute. The session-expiry and status checks of execute do
		// not run here.
		if (header == null) {
			throw new ClientException("Client is Not Logined!");
		}
		if (toFile == null) {
			throw new ClientException("file is not specified[" + toFile + "]");
		}
		
		Export export = new Export(toFile);
		// A null array exports everything. An empty array exports with no ids, which gives an
		// empty query string.
		if (pipelineIds == null) {
			export.exportAll(true);
		} else {
			export.exportAll(false);
			for (String pipelineId : pipelineIds) {
				export.addPipelineId(pipelineId);
			}
		}
		HttpHeader sendHeaders = new HttpHeader(header);
		client.download(export.getCommandPath(), export.getQueryString(), export.getFile(), sendHeaders);
	}
	
	/**
	 * zip 파일을 서버에 가져오기한다.
	 * @param fromFile
	 * @return
	 * @throws ClientException
	 */
	public ImportResult importPipeline(File fromFile) throws ClientException
	{
		// fromFile is not checked here. The outcome is read only from the ImportResult, because
		// the status is not checked before parsing.
		if (header == null) {
			throw new ClientException("Client is Not Logined!");
		}

		Import _import = new Import(fromFile);
		HttpHeader sendHeaders = new HttpHeader(header);
		ResponseResult result = client.upload(_import.getCommandPath(), _import.getQueryString(), _import.getFile(), sendHeaders);
		_import.setResponseResult(result);
		return _import.getResult();
	}
	
	/**
	 * set proxy
	 * @param proxy
	 */
	public void setProxy(Proxy proxy) 
	{
		client.setProxy(proxy);
	}
	
	/**
	 * get proxy
	 * @return
	 */
	public Proxy getProxy() 
	{
		return client.getProxy();
	}
	
	/**
	 * set hostnameVerifier for https
	 * @param hostnameVerifier
	 */
	public void setHostnameVerifier(HostnameVerifier hostnameVerifier) 
	{
		client.setHostnameVerifier(hostnameVerifier);
	}
	
	/**
	 * get hostnameVerifier
	 * @return
	 */
	public HostnameVerifier getHostnameVerifier() 
	{
		return client.getHostnameVerifier();
	}
	
	/**
	 * set SSLSocketFactory for https
	 * @param sslSocketFactory
	 */
	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) 
	{
		client.setSSLSocketFactory(sslSocketFactory);
	}
	
	/**
	 * get SSLSocketFactory for https
	 * @return
	 */
	public SSLSocketFactory getSSLSocketFactory() 
	{
		return client.getSSLSocketFactory();
	}
	
	
	/**
	 * 서버의 응답메세지를 Factory 클래스를 이용하여 적절한 응답 처리 클래스로 변환한다.
	 * @param responseFactory
	 */
	public void setResponseCoverterFactory(ResponseConverterFactory responseFactory)
	{
		client.setResponseConverterFactory(responseFactory);
	}
	
	public void setConnectTimeout(int timeout) 
	{
		// Only negative values are rejected; zero is passed to the Client unchanged.
		if (timeout < 0) {
			throw new IllegalArgumentException("Illegal timeout time ." + timeout);
		}
		client.setConnectTimeout(timeout);
	}
	
	public void setReadTimeout(int timeout) 
	{
		if (timeout < 0 ) {
			throw new IllegalArgumentException("Illegal timeout time ." + timeout);
		}
		client.setReadTimeout(timeout);
	}
}
