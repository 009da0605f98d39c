package com.pelvonia.asteria.flowengine2.client;

import com.pelvonia.asteria.flowengine2.execute.RunningStatus;
import com.pelvonia.asteria.flowengine2.execute.debugger.BreakInfo;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowengine2.interfaces.RunningStatusRequest;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;

/**
 * 작업 정의(JobDefinition) 실행을 요청할 Client입니다.
 * 
 */
public interface ExecuteClient {

    /**
     * 작업 정의(JobDefinition) 실행 서버에 사용자 ID/패스워드로 로그인합니다.
     * 
     * @param  id       로그인 사용자
     * @param  password 로그인 암호
     * @param  lTimeout 타임아웃
     * @return 대화 ID
     * @exception FlowClientException 로그인 과정에 예외가 발생한 경우
     */
    String login(String id, Password password, long lTimeout)
            throws FlowClientException;
    /**
     * 작업 정의(JobDefinition) 실행 서버에 사용자 토큰으로 로그인합니다.
     * 
     * @param  user     로그인 사용자 토큰
     * @param  lTimeout 타임아웃
     * @return 대화 ID
     * @exception FlowClientException 로그인 과정에 예외가 발생한 경우
     */
    String login(User user, long lTimeout)
            throws FlowClientException;
    
    /**
     * 작업 정의(JobDefinition) 실행 서버에서 로그아웃합니다.
     * 
     * @exception FlowClientException 로그아웃 과정에 예외가 발생한 경우
     */
    boolean logout() throws FlowClientException;
    
    /**
     * 작업 정의(JobDefinition) 실행 서버의 세션을 해제합니다.
     * 
     * @param sessionId 해제할 세션
     * @exception FlowClientException 세션 해제 과정에 예외가 발생한 경우
     */
    boolean releaseSession(String sessionId) throws FlowClientException;

    /**
     * 실행 요청 <code>FlowRequest</code> 을 요청합니다. 
     * <p>
     * Request id 값을 반환합니다.
     * 
     * @param  flowRequest 실행할 JobDefinition에 대한 실행 요청 정보
     * @return Request ID 고유 요청 값
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    String post(FlowRequest flowRequest) throws FlowClientException;
    
    /**
     * 실행 요청 <code>FlowRequest</code> 을 요청합니다. 
     * <p>
     * Request id 값을 반환합니다.
     * 
     * @param  flowRequest 실행할 JobDefinition에 대한 실행 요청 정보
     * @param bHeadersOnly 파일 전송인 경우에만 사용되는 파라메터, true 경우 headers only 로 호출
     * @return Request ID 고유 요청 값
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    String post(FlowRequest flowRequest, boolean bHeadersOnly) throws FlowClientException;

    /**
     * 실행 요청 <code>FlowRequest</code> 을 요청합니다. 
     * 
     * @param  flowRequest 실행할 JobDefinition에 대한 실행 요청 정보
     * @param  bHeadersOnly 파일 전송인 경우에만 사용되는 파라메터, true 경우 headers only 로 호출
     * @param  bWaitForResult 수행 결과를 Block 되어 받을지 여부
     * @return Request ID 고유 요청 값
     * @exception FlowClientException  작업 요청 과정에 예외가 발생한 경우
     */
    String post(FlowRequest flowRequest, boolean bHeadersOnly, boolean bWaitForResult)
            throws FlowClientException;
    
    /**
     * 실행 요청 <code>FlowRequest</code> 을 요청합니다. 
     * 
     * @param  flowRequest 실행할 JobDefinition에 대한 실행 요청 정보
     * @return FlowResponse 수행 결과
     * @exception FlowClientException  작업 요청 과정에 예외가 발생한 경우
     */
    FlowResponse execute(FlowRequest flowRequest)
            throws FlowClientException;

    /**
     * requestId 로 식별되는 요청문을 다시 실행합니다.
     * 
     * @param  requestId  재 실행할 Request ID
     * @param  dateFolder  Request가 존재하는 날짜 폴더 정보
     * @return 새로운 Request ID
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    String rerun(String requestId, String dateFolder) throws FlowClientException;

    /**
     * 실행 중인 Request Id 를 가지는 작업을 강제 종료요청 합니다.
     *  
     * @param  requestId 종료할 작업의 실행 요청 ID
     * @return Request ID
     * @exception FlowClientException 작업 종료 과정에 예외가 발생한 경우
     */
    String killFlow(String requestId) throws FlowClientException;

    /**
     * 실행 중인 Request Id 를 가지는 작업을 강제 종료요청 합니다. 
     * 
     * @param  requestId 종료할 작업의 실행 요청 ID
     * @param  timeOut 서버로 요청시 대기 시간
     * @return Request ID
     * @exception FlowClientException 작업 종료 과정에 예외가 발생한 경우
     */
    String killFlow(String requestId, int timeOut) throws FlowClientException;

    /**
     * 정지해 있는 작업의 실행을 재개합니다.
     * 
     * @param request 실행 상태 요청 정보
     * @return RunningStatus 실행 상태
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    RunningStatus resume(RunningStatusRequest request) throws FlowClientException;

    /**
     * 정지해 있는 작업의 실행을 재개합니다.
     * 
     * @param request 실행 상태 요청 정보
     * @param timeout 서버로 요청시 대기 시간
     * @return RunningStatus 실행 상태
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    RunningStatus resume(RunningStatusRequest request, int timeout) throws FlowClientException;
    
    /**
     * 정지해 있는 작업을 한 단계 실행합니다.
     * 
     * @param request 실행 상태 요청 정보
     * @return RunningStatus 실행 상태
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    RunningStatus step(RunningStatusRequest request) throws FlowClientException;

    /**
     * 정지해 있는 작업을 한 단계 실행합니다.
     * 
     * @param request 실행 상태 요청 정보
     * @param timeout 서버로 요청시 대기 시간
     * @return RunningStatus 실행 상태
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    RunningStatus step(RunningStatusRequest request, int timeout) throws FlowClientException;
    
    /**
     * 정지해 있는 작업을 step out 합니다.
     * 
     * @param request 실행 상태 요청 정보
     * @return RunningStatus 실행 상태
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    RunningStatus stepOut(RunningStatusRequest request) throws FlowClientException;
    
    /**
     * 정지해 있는 작업을 step out 합니다.
     * 
     * @param request 실행 상태 요청 정보
     * @param timeout 서버로 요청시 대기 시간
     * @return RunningStatus 실행 상태
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    RunningStatus stepOut(RunningStatusRequest request, int timeout) throws FlowClientException;
    
    /**
     * 정지해 있는 작업을 step over 합니다.
     * 
     * @param request 실행 상태 요청 정보
     * @return RunningStatus 실행 상태
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    RunningStatus stepOver(RunningStatusRequest request) throws FlowClientException;
    
    /**
     * 정지해 있는 작업을 step over 합니다.
     * 
     * @param request 실행 상태 요청 정보
     * @param timeout 서버로 요청시 대기 시간
     * @return RunningStatus 실행 상태
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    RunningStatus stepOver(RunningStatusRequest request, int timeout) throws FlowClientException;

    /**
     * 실행 요청한 작업에 BreakPoint 정보를 설정합니다. 
     * 
     * @param requestId 수행 요청한 작업 실행 ID
     * @param breakInfo 설정하려고 하는 브레이크 포인트 정보
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    void setBreakInfo(String requestId, BreakInfo breakInfo) throws FlowClientException;
    
    /**
     * 실행 요청한 작업의 BreakPoint 정보를 삭제 합니다. 
     * 
     * @param requestId 수행 요청한 작업 실행 ID
     * @param breakInfo 삭제할 브레이크 포인트 정보
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    void removeBreakInfo(String requestId, BreakInfo breakInfo) throws FlowClientException;
    
    /**
     * 실행 요청한 작업 <code>FlowRequest</code>의 현재 실행 상태를 요청합니다.
     *  
     * @param request 실행 상태 요청 정보
     * @return 작업 수행 상태
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    RunningStatus showRequest(RunningStatusRequest request) throws FlowClientException;

    /**
     * 실행 요청한 작업 <code>FlowRequest</code>의 현재 실행 상태를 요청합니다.
     * 
     * @param request 실행 상태 요청 정보
     * @param timeout 서버로 요청시 대기 시간
     * @return 작업 수행 상태
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    RunningStatus showRequest(RunningStatusRequest request, int timeout) throws FlowClientException;

    /**
     * 실행 요청한 작업 <code>FlowRequest</code>을 일시 정지합니다.
     * 
     * @param request 실행 상태 요청 정보
     * @return 작업 수행 상태
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    RunningStatus suspend(RunningStatusRequest request) throws FlowClientException;

    /**
     * 실행 요청한 작업 <code>FlowRequest</code>을 일시 정지합니다.
     * 
     * @param request 실행 상태 요청 정보
     * @param timeout 서버로 요청시 대기 시간
     * @return 작업 수행 상태
     * @exception FlowClientException 작업 요청 과정에 예외가 발생한 경우
     */
    RunningStatus suspend(RunningStatusRequest request, int timeout) throws FlowClientException;
}
