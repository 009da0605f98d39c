package com.pelvonia.asteria.flowengine2.parallel;

/**
 * 병렬처리 나 플로우 실행이 취소되었을때 던져주는 예외이다.
 * 
 */
public class ParallelSubFlowCancelException extends Exception {
	private static final long serialVersionUID = -6013978828538566014L;
	private String _requestId = null;

	/**
	 * 생성자
	 * @param requestId 요청번호
	 * @param cause 발생될 Exception의 원인이 된 Exception
	 */
	public ParallelSubFlowCancelException(String requestId, Throwable cause) {
		// The request id is kept alongside the cause so the canceled request can be identified.
		super(cause);
		_requestId = requestId;
	}
	
	/**
	 * 요청번호를 반환한다.
	 * @return 요청번호
	 */
	public String getRequestId() {
		return _requestId;
	}
}
