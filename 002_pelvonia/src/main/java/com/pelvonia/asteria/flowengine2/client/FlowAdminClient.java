package com.pelvonia.asteria.flowengine2.client;

import com.pelvonia.asteria.command.CommandResponse;
import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.flowengine2.aac.UserEvent;
import com.pelvonia.asteria.flowengine2.ashttpd.ProtocolInfo;
import com.pelvonia.asteria.flowengine2.checkpoint.data.CheckPointInfo;
import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.framework.RequestInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.flowengine2.jar.JarInfo;
import com.pelvonia.asteria.flowengine2.server.ServerInformation;
import com.pelvonia.asteria.repository.client.ExternalFileClient;
import com.pelvonia.asteria.repository.client.FileClient;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.value.VariableList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * System Management Page 전용 Client입니다.
 * 
 */
public class FlowAdminClient extends AsteriaSessionClient {

    /**
     * Every call in this class goes to the FLOW context, the same value getContextType reports.
     */
    private static final CallHandlerInterface.ContextType CONTEXT = CallHandlerInterface.ContextType.FLOW;
    
    public static final String NOTIFY_EVENT_HOLIDAY = "Holiday";
    /**
     * The timeout sent when a caller gives none. showWorker documents it in seconds.
     */
    private static final int DEFAULT_TIMEOUT = 5;

    public FlowAdminClient(CallHandlerInterface callHandler) {
        super(callHandler);
    }
    
    public FlowAdminClient(AsteriaSessionClient asteriaClient) {
        super(asteriaClient);
    }
    
    @Override
    public CallHandlerInterface.ContextType getContextType() {
        return CONTEXT;
    }
    
    
    /**
     * 엔진의 Asteria command line을 실행합니다.
     * 
     * @param name Command Name
     * @param args command argument's list
     * @return Execute result
     * @throws AsteriaClientException
     */
    public CommandResponse executeCommand(String name, String[] args)
    throws AsteriaClientException{
        // Each Pair name is the key the server-side method reads. Renaming a key still compiles
        // but breaks the call.
        return invokeMethod(CONTEXT, "executeCommand", CallHandlerInterface.CallType.PROCESS, CommandResponse.class,
                new Pair("commandName", name) , new Pair("arguments", args));
    }

    /**
     * AAC Cache 정보를 초기화 합니다.
     * 
     * @throws AsteriaClientException
     */
    public void clearAAC()
    throws AsteriaClientException{
        invokeMethod(CONTEXT, "clearAACCache", CallHandlerInterface.CallType.PROCESS, Void.class);
    }

    /**
     * 전체 프로젝트 캐쉬 정보를 초기화 합니다.
     * 
     * @throws AsteriaClientException
     */
    public void clearProject()
    throws AsteriaClientException{
    	invokeMethod(CONTEXT, "clearProjectCache", CallHandlerInterface.CallType.PROCESS, Void.class);
    }

    /**
     * 특정 사용자의 권한에 대한 전체 프로젝트 캐쉬 정보를 초기화 합니다.
     * 
     * @throws AsteriaClientException
     */
    public void clearProject(User user)
    throws AsteriaClientException{
    	// This is the same server method as the no-argument overload, told apart only by the extra
    	// "user" key.
    	invokeMethod(CONTEXT, "clearProjectCache", CallHandlerInterface.CallType.PROCESS, Void.class,
    	        new Pair("user", user));
    }

    /**
     * Connection Pool 정보를 초기화 합니다.
     * 
     * @throws AsteriaClientException
     */
    public void clearConnection()
    throws AsteriaClientException{
        invokeMethod(CONTEXT, "clearConnectionPool", CallHandlerInterface.CallType.PROCESS, Void.class);
    }

    /**
     * 현재 로그인한 사용자의 프로젝트 리스트를 가져옵니다.
     * 
     * @throws AsteriaClientException
     */
    public ProjectId[] getProjectList()
    throws AsteriaClientException{
        // Passes false, so only the current login's projects are listed.
        return getProjectList(false);
    }

    /**
     * 프로젝트 리스트를 가져옵니다.
     * 
     * @param bAll 모든 프로젝트 리스트를 보고 싶다면 이 값을 참으로 설정합니다.
     * @return 프로젝트 리스트
     * @throws AsteriaClientException
     */
    public ProjectId[] getProjectList(boolean bAll)
    throws AsteriaClientException{
        return invokeMethod(CONTEXT, "getProjectList", CallHandlerInterface.CallType.GET, ProjectId[].class,
                new Pair("bAll", bAll));
    }
    
    /**
     * 외부 Jar 파일 리스트를 가져옵니다.
     * 
     * @return 파일 리스트
     * @throws AsteriaClientException
     */
    public String[] getJarList()
    throws AsteriaClientException{
    	return invokeMethod(CONTEXT, "getJarList", CallHandlerInterface.CallType.GET, String[].class);
    }
    
    /**
     * 외부 Jar 파일 정보를 가져옵니다.
     * @param filename Jar 파일명
     * @param l 로케일
     * @return Jar 파일 정보
     * @throws AsteriaClientException
     */
    public JarInfo getJarInfo(String filename, Locale l)
    throws AsteriaClientException{
    	return invokeMethod(CONTEXT, "getJarInfo", CallHandlerInterface.CallType.GET, JarInfo.class,
    	        new Pair("filename", filename), new Pair("locale", l));
    }
    
    /**
     * 외부 Jar 파일을 다운로드합니다.
     * @param filename Jar 파일명
     * @return Jar 파일 내용
     * @throws AsteriaClientException
     * @throws IOException
     */
    public InputStream downloadJar(String filename)
    throws AsteriaClientException, IOException{
    	// The server first copies the jar to a temporary file and returns its name. The download
    	// then reads that copy, and if this step throws, nothing is downloaded.
    	String tempfile = invokeMethod(CONTEXT, "tempJarCopy", CallHandlerInterface.CallType.GET, String.class,
    	        new Pair("filename", filename));
    	FileClient fc = new ExternalFileClient(this);
    	// The returned stream goes to the caller, which must close it.
    	return fc.download(tempfile);
    }
    
    /**
     * 해당 종류의 실행 요청의 실행 상태를 가져옵니다. 
     * 
     * @param requestId 실행 요청에 대한 ID 
     * @return request info
     * @throws AsteriaClientException
     */
    public RunningStatus showRequest(String requestId)
    throws AsteriaClientException{
        return showRequest(requestId, DEFAULT_TIMEOUT);
    }
    
    /**
     * 해당 종류의 실행 요청의 실행 상태를 가져옵니다. 
     * 
     * @param requestId 실행 요청에 대한 ID 
     * @param timeout
     * @return request info
     * @throws AsteriaClientException
     */
    public RunningStatus showRequest(String requestId, int timeout)
    throws AsteriaClientException{
        // bDeep is always TRUE. bIgnoreTimeout is left out entirely, so the server's own default
        // applies.
        return invokeMethod(CONTEXT, "getRequestStatus", CallHandlerInterface.CallType.GET, RunningStatus.class,
                new Pair("requestId", requestId), new Pair("timeout", timeout),
                new Pair("bDeep", Boolean.TRUE));
    }

    /**
     * 해당 종류의 실행 요청의 실행 상태를 가져옵니다. 
     * 
     * @param requestId 실행 요청에 대한 ID 
     * @param timeout
     * @param bIgnoreTimeout
     * @return request info
     * @throws AsteriaClientException
     */
    public RunningStatus showRequest(String requestId, int timeout, boolean bIgnoreTimeout)
    throws AsteriaClientException{
        // Same request as the two-argument overload plus the bIgnoreTimeout key.
        return invokeMethod(CONTEXT, "getRequestStatus", CallHandlerInterface.CallType.GET, RunningStatus.class,
                new Pair("requestId", requestId), new Pair("timeout", timeout),
                new Pair("bDeep", Boolean.TRUE), new Pair("bIgnoreTimeout", bIgnoreTimeout));
    }
    
    /**
     * 해당 ID의 Worker Job의 실행 상태를 가져옵니다. 
     * 
     * @param workerId Worker Instance ID 
     * @return Worker Running Information
     * @throws AsteriaClientException
     */
    public RunningStatus showWorker(String workerId)
    throws AsteriaClientException{
        return showWorker(workerId, DEFAULT_TIMEOUT);
    }
    
    /**
     * 해당 ID의 Worker Job의 실행 상태를 가져옵니다. 
     * 
     * @param workerId Worker Instance ID 
     * @param timeout Timeout Second
     * @return Worker Running Information
     * @throws AsteriaClientException
     */
    public RunningStatus showWorker(String workerId, int timeout)
    throws AsteriaClientException{
        // Like showRequest, this always asks for the deep status.
        return invokeMethod(CONTEXT, "getWorkerStatus", CallHandlerInterface.CallType.GET, RunningStatus.class,
                new Pair("workerId", workerId), new Pair("timeout", timeout),
                new Pair("bDeep", Boolean.TRUE));
    }
    
    /**
     * 현재 로컬 엔진에 있는 데몬 Job들의 리스트를 가져옵니다.
     * 
     * @return 데몬 Job 리스트
     * @throws AsteriaClientException
     */
    public RequestInfo[] listWorker()
    throws AsteriaClientException{
        return invokeMethod(CONTEXT, "getWorkerList", CallHandlerInterface.CallType.GET, RequestInfo[].class);
    }
    
    /**
     * 현재 로컬 엔진에 있는 실행 요청된 Job들의 리스트를 가져옵니다.
     * 
     * @return 실행요청 Job 리스트 
     * @throws AsteriaClientException
     */
    public RequestInfo[] listRequest()
    throws AsteriaClientException{
        return invokeMethod(CONTEXT, "getRequestList", CallHandlerInterface.CallType.GET, RequestInfo[].class);
    }
    
    /**
     * ASHTTPD의 프로토콜 설정 정보를 조회합니다.
     * 
     * @return 프로토콜정보 
     * @throws AsteriaClientException
     */
    public ProtocolInfo getProtocolInfo()
    throws AsteriaClientException{
        return invokeMethod(CONTEXT, "getProtocolInfo", CallHandlerInterface.CallType.GET, ProtocolInfo.class);
    }
    
    /**
     * ASHTTPD의 프로토콜별로 설정된 여부를 조회합니다.
     * 
     * @param protocol 정보를 알기위한 프로토콜
     * @return 프로토콜정보 
     * @throws AsteriaClientException
     */
    public ProtocolInfo getProtocolInfo(String protocol)
    throws AsteriaClientException{
        return invokeMethod(CONTEXT, "getProtocolInfo", CallHandlerInterface.CallType.GET, ProtocolInfo.class,
                new Pair("protocol", protocol));
    }
    
    /**
     * 현재 로컬 엔진에 사용자 정보 변경을 알립니다.
     * 
     * @param user
     * @throws AsteriaClientException
     */
    public void notifyChangeUser(User user)
    throws AsteriaClientException{
        invokeMethod(CONTEXT, "notifyChangeUser", CallHandlerInterface.CallType.PROCESS, Void.class,
                new Pair("user", user));
    }
    
    /**
     * 현재 로컬 엔진에 변경 사항을 알립니다.
     * 
     * @param changeString
     * @throws AsteriaClientException
     */
    public void notifyChange(String changeString)
    throws AsteriaClientException{
        invokeMethod(CONTEXT, "notifyChange", CallHandlerInterface.CallType.PROCESS, Void.class,
                new Pair("changeString", changeString));
    }
    
    /**
     * 현재 로컬 엔진에 사용자 이벤트를 알립니다.
     * 
     * @param event
     * @throws AsteriaClientException
     */
    public void notifyUserEvent(UserEvent event)
    throws AsteriaClientException{
        invokeMethod(CONTEXT, "notifyUserEvent", CallHandlerInterface.CallType.PROCESS, Void.class,
                new Pair("event", event));
    }
    
    /**
     * 플로우의 인수 목록을 조회합니다.
     * 
     * @param projectName
     * @param flowName
     * @return 인수 목록
     * @throws AsteriaClientException
     */
    public VariableList getFlowArguments(String projectName, String flowName)
    throws AsteriaClientException{
        // Sends a null user, so which permissions apply is left to the server.
        return getFlowArguments(null, projectName, flowName);
    }
    
    /**
     * 사용자 권한으로 플로우의 인수 목록을 조회합니다.
     * 
     * @param user
     * @param projectName
     * @param flowName
     * @return 인수 목록
     * @throws AsteriaClientException
     */
    public VariableList getFlowArguments(User user, String projectName, String flowName)
    throws AsteriaClientException{
        return invokeMethod(CONTEXT, "listFlowArguments", CallHandlerInterface.CallType.PROCESS, VariableList.class,
                new Pair("user", user), new Pair("projectName", projectName),
                new Pair("flowName", flowName));
    }

    /**
     * 해당 서비스가 존재하고 사용가능한 상태인지 조회합니다.
     * 
     * @param serviceName 서비스 이름
     * @return 존재여부
     * @throws AsteriaClientException
     */
    public boolean isServiceAvailable(String serviceName)
    throws AsteriaClientException{
        // If the server returns a null Boolean, unboxing throws NullPointerException.
        return invokeMethod(CONTEXT, "isServiceAvailable", CallHandlerInterface.CallType.GET, Boolean.class,
                new Pair("serviceName", serviceName)).booleanValue();
    }
    
    /**
     * FTP 경로의 파일로 실행을 요청합니다.
     * 
     * @param username 사용자
     * @param password 사용자 인증정보
     * @param relativePath 파일정보
     * @return 수행후 결과
     * @throws AsteriaClientException
     */
    public String[] execByFtp(String username, Password password, String relativePath)
    throws AsteriaClientException{
        // This call is made without a login session, so the credentials travel in the call under
        // the key "credentials". A null password throws NullPointerException before anything is
        // sent.
        return invokeMethodNotLoggedIn(CONTEXT, "execByFtp", CallHandlerInterface.CallType.PROCESS, String[].class,
                new Pair("username", username), new Pair("credentials", password.getPassword()),
                new Pair("relativePath", relativePath));
    }

    /**
     * 정지된 실행 요청을 재개합니다.
     *  
     * @param request
     * @return RunningStatus
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    public RunningStatus resume(RunningStatusRequest request)
    throws FlowClientException{
        // Uses -1 rather than DEFAULT_TIMEOUT, unlike suspend. What -1 means is decided by the
        // server.
        return resume(request, -1);
    }
    
    /**
     * 정지된 실행 요청을 재개합니다.
     * 
     * @param request
     * @param timeout 서버로 요청시 대기 시간
     * @return RunningStatus
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    public RunningStatus resume(RunningStatusRequest request, int timeout)
    throws FlowClientException{
        try {
            return invokeMethod(CONTEXT, "resume", CallHandlerInterface.CallType.PROCESS, RunningStatus.class,
                    new Pair("request", request), new Pair("timeout", timeout),
                    new Pair("bDeep", Boolean.TRUE));
        } catch (AsteriaClientException e) {
            // Wrapped so that the flow control calls throw FlowClientException, the type
            // ExecuteClient declares.
            throw new FlowClientException(e);
        }
    }

    /**
     * 실행 요청을 일시 정지합니다.
     * 
     * @param request
     * @return RunningStatus
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    public RunningStatus suspend(RunningStatusRequest request)
    throws FlowClientException{
        // Uses DEFAULT_TIMEOUT, unlike resume, which sends -1.
        return suspend(request, DEFAULT_TIMEOUT);
    }
    
    /**
     * 실행 요청을 일시 정지합니다.
     * 
     * @param request
     * @param timeout 서버로 요청시 대기 시간
     * @return RunningStatus
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    public RunningStatus suspend(RunningStatusRequest request, int timeout)
    throws FlowClientException{
        try {
            return invokeMethod(CONTEXT, "suspend", CallHandlerInterface.CallType.PROCESS, RunningStatus.class,
                    new Pair("request", request), new Pair("timeout", timeout),
                    new Pair("bDeep", Boolean.TRUE));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }
    
    /**
     * 트랜잭션을 회복시킵니다.
     * 
     * @param tid 트랜잭션 ID
     * @return success or fail
     * @exception AsteriaClientException 요청 과정에 예외가 발생한 경우
     */
    public boolean recoverTransaction(String tid)
    throws AsteriaClientException{
        return invokeMethod(CONTEXT, "recoverTransaction", CallHandlerInterface.CallType.PROCESS, Boolean.class,
                new Pair("transactionId", tid)).booleanValue();
    }

    /**
     * External Library 경로 정보를 리턴합니다.
     * key 값은 External Library Path, value 값은 해당 Path에 있는 Jar File 정보입니다.
     * 
     * @return External Library 경로 정보를 리턴
     * @exception AsteriaClientException
     */
    public Map<String, Map<String, Integer>> getExternalLibraryDirInfo()
    throws AsteriaClientException {
        // Map.class alone loses the generic types. The Type array gives the key type String and
        // the value type Map<String, Integer> so the result is rebuilt with those types.
        return invokeMethod(CONTEXT, "getExternalLibraryDirInfo", CallHandlerInterface.CallType.GET, Map.class,
                new Type[]{
                        String.class,
                        CallHandlerInterface.getType(Map.class, String.class, Integer.class)
                    });
    }
    
    /**
     * External Library 경로의 Jar 파일 목록을 설정합니다.
     * 
     * @param dirName External Library Path
     * @param jarInfo 수정할 Jar 파일 목록
     * @return 수정된 결과를 리턴
     * @exception AsteriaClientException
     */
    public Map<String, Map<String, Integer>> setExternalLibraryDirInfo(String dirName, Map<String, Integer> jarInfo)
    throws AsteriaClientException {
        // The server reads the jar map under "jarsInfo", not "jarInfo". It returns the whole
        // directory map in the same shape as the getter.
        return invokeMethod(CONTEXT, "setExternalLibraryDirInfo", CallHandlerInterface.CallType.SET, Map.class,
                new Type[]{
                        String.class,
                        CallHandlerInterface.getType(Map.class, String.class, Integer.class)
                    }, new Pair("dirName", dirName), new Pair("jarsInfo", jarInfo));
    }

    /**
     * Jar 파일을 전송합니다.
     * 
     * @param dirName  jar 파일을 추가할 library 경로
     * @param fileName 서버에 설정될 파일명
     * @param file     jar 파일
     * @throws IOException
     * @throws AsteriaClientException
     */
    public void uploadExternalJar(String dirName, String fileName, File file)
    throws IOException, AsteriaClientException {
        // The target directory rides on the file name as a query suffix. For example, fileName
        // "a.jar" and dirName "lib" give "a.jar?extlib=lib".
        new ExternalFileClient(this).upload(fileName + "?extlib=" + dirName, file);
    }

    /**
     * CheckPoint가 발생한 요청 목록을 조회합니다.
     * 
     * @param yyyyMMdd 
     * @param requestId
     * @param serverId
     * @param ownerDomain
     * @param ownerName
     * @param project
     * @param flow
     * @param checkPointStatus
     * @param requestStatus
     * @param sortKey
     * @param start
     * @param size
     * @return checkpoint list
     * @throws FlowClientException
     */
    public CheckPointInfo[] listRequestWithCheckPoint(
            String yyyyMMdd, String requestId, String serverId, String ownerDomain,
            String ownerName, String project, String flow, String checkPointStatus,
            String requestStatus, String sortKey, int start, int size)
    throws FlowClientException {
        try {
            // The login is checked before the request is sent. An AsteriaClientException from the
            // check is wrapped like one from the call itself.
            checkLogin();
            // These filter keys match countRequestWithCheckPoint, so a page and its total count
            // use the same criteria. start and size select the page.
            return invokeMethod(CONTEXT, "getRequestsWithCheckPoint", CallHandlerInterface.CallType.GET, CheckPointInfo[].class, 
                    new Pair("yyyyMMdd", yyyyMMdd), new Pair("requestId", requestId),
                    new Pair("serverId", serverId), new Pair("ownerDomain", ownerDomain),
                    new Pair("ownerName", ownerName), new Pair("project", project),
                    new Pair("flow", flow), new Pair("checkPointStatus", checkPointStatus),
                    new Pair("requestStatus", requestStatus), new Pair("sortKey", sortKey),
                    new Pair("start", start), new Pair("size", size));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /**
     * CheckPoint가 발생한 요청 목록의 count를 조회합니다.
     * 
     * @param yyyyMMdd
     * @param requestId
     * @param serverId
     * @param ownerDomain
     * @param ownerName
     * @param project
     * @param flow
     * @param checkPointStatus
     * @param requestStatus
     * @return CheckPoint가 발생한 요청 목록 카운트
     * @throws FlowClientException
     */
    public int countRequestWithCheckPoint(
            String yyyyMMdd, String requestId, String serverId, String ownerDomain,
            String ownerName, String project, String flow, String checkPointStatus,
            String requestStatus)
    throws FlowClientException {
        try {
            checkLogin();
            // A null Integer from the server makes intValue throw NullPointerException.
            return invokeMethod(CONTEXT, "getRequestsWithCheckPointCount", CallHandlerInterface.CallType.GET, Integer.class, 
                    new Pair("yyyyMMdd", yyyyMMdd), new Pair("requestId", requestId),
                    new Pair("serverId", serverId), new Pair("ownerDomain", ownerDomain),
                    new Pair("ownerName", ownerName), new Pair("project", project),
                    new Pair("flow", flow), new Pair("checkPointStatus", checkPointStatus),
                    new Pair("requestStatus", requestStatus)).intValue();
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }
    
    /**
     * 현재 CheckPoint가 사용 중인지 실제 사용여부를 조회합니다.
     * @return CheckPoint 사용여부
     * @throws FlowClientException
     */
    public boolean useCheckPoint()
    throws FlowClientException {
        try {
            checkLogin();
            // The server method name differs from this method's name and must stay
            // "areCheckPointsUsed".
            return invokeMethod(CONTEXT, "areCheckPointsUsed", CallHandlerInterface.CallType.GET, Boolean.class).booleanValue();
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /**
     * CheckPoint 사용 가능 여부를 조회합니다.
     * @return CheckPoint 가능 여부
     * @throws FlowClientException
     */
    public boolean isCheckPointAvailable()
    throws FlowClientException {
        try {
            checkLogin();
            return invokeMethod(CONTEXT, "isCheckPointAvailable", CallHandlerInterface.CallType.GET, Boolean.class).booleanValue();
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }
    
    /**
     * CheckPoint용 Table 정보를 조회합니다.
     * @return CheckPoint table 정보
     * @throws FlowClientException
     */
    public String[] getCheckPointTableList()
    throws FlowClientException {
        try {
            checkLogin();
            return invokeMethod(CONTEXT, "getCheckPointTableList", CallHandlerInterface.CallType.GET, String[].class);
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /**
     * Checkpoint가 발생한 Request를 삭제합니다.
     * 
     * @param yyyyMMdd
     * @param requestId
     * @return checkpoint request 삭제 결과
     * @throws FlowClientException
     */
    public FlowResponse deleteRequest(String yyyyMMdd, String requestId)
    throws FlowClientException {
        try {
            checkLogin();
            return invokeMethod(CONTEXT, "deleteRequest", CallHandlerInterface.CallType.DELETE, FlowResponse.class, 
                    new Pair("yyyyMMdd", yyyyMMdd), new Pair("requestId", requestId));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }
    
    /**
     * Checkpoint가 발생한 Request를 복구합니다.
     * 
     * @param yyyyMMdd
     * @param requestId
     * @throws FlowClientException
     */
    public void repair(String yyyyMMdd, String requestId)
    throws FlowClientException {
        try {
            checkLogin();
            invokeMethod(CONTEXT, "repairRequest", CallHandlerInterface.CallType.PROCESS, Void.class, 
                    new Pair("yyyyMMdd", yyyyMMdd), new Pair("requestId", requestId));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /**
     * Purge 기능을 수행합니다.
     * 
     * @param daysBefore
     * @return Purge 결과
     * @throws FlowClientException
     */
    public FlowResponse purgeRequest(Long daysBefore)
    throws FlowClientException {
        try {
            // Unlike the other checkpoint calls, this one runs without a login check. daysBefore
            // is boxed, so null is passed through as is.
            return invokeMethodNotLoggedIn(CONTEXT, "purgeRequests", CallHandlerInterface.CallType.DELETE, FlowResponse.class, 
                    new Pair("daysBefore", daysBefore));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /**
     * Asteria 엔진 서버 정보 리스트 조회
     * @return Asteria 엔진 서버 정보 (ServerInformation)
     * @throws FlowClientException
     */
    @SuppressWarnings("unchecked")
    public List<ServerInformation> getServerInfoList()
    throws FlowClientException {
        try {
            checkLogin();
            // List.class with element type ServerInformation lets the items come back typed. The
            // raw-to-generic return is the unchecked conversion being suppressed.
            return invokeMethod(CONTEXT, "getServerInfoList", CallHandlerInterface.CallType.GET, List.class, new
                    Type [] {ServerInformation.class});
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /**
     * Asteria 엔진 서버 정보 조회
     * @return Asteria 엔진 서버 정보 (ServerInformation)
     * @throws FlowClientException
     */
    public ServerInformation getServerInfo()
    throws FlowClientException {
        try {
            checkLogin();
            return invokeMethod(CONTEXT, "getServerInfo", CallHandlerInterface.CallType.GET, ServerInformation.class);
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }

    /**
     * 서버명 변경
     * @param serverName
     * @return Server Name 수정 유무 (수정 true)
     * @throws FlowClientException
     */
    public boolean updateMyServerName(String serverName)
    throws FlowClientException {
        try {
            checkLogin();
            // The Boolean result is unboxed into the boolean return, so a null result throws
            // NullPointerException.
            return invokeMethod(CONTEXT, "updateMyServerName", CallHandlerInterface.CallType.SET, Boolean.class, 
                    new Pair("serverName", serverName));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }
    
    /**
     * 서버 정보 삭제
     * @param serverId
     * @param forever
     * @throws FlowClientException
     */
    public void deleteServer(String serverId, boolean forever)
    throws FlowClientException {
        try {
            checkLogin();
            // The forever flag is passed through unchanged, and the server decides its effect.
            invokeMethod(CONTEXT, "deleteServer", CallHandlerInterface.CallType.DELETE, Void.class, 
                    new Pair("serverId", serverId), new Pair("forever", forever));
        } catch (AsteriaClientException e) {
            throw new FlowClientException(e);
        }
    }
}
