package com.pelvonia.asteria.flowengine2.parallel;

import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.parallel.request.RequestInfo;

import java.util.List;

/**
 * 병렬처리를 위한 WorkInfo에 대한 Util함수 
 */
public class ParallelFlowWorkInfoUtil {

	/**
	 * The setters and getters share these keys. Renaming one breaks the round trip through
	 * FlowWorkInfo.
	 */
	private static String KEY_REQUEST_INFO = "__ParallelRequestInfo";
	private static String KEY_EXTERNAL_VARIABLES = "__ParallelExternalVariables";

	/**
	 * All members are static, so no instances are made.
	 */
	private ParallelFlowWorkInfoUtil() {
		
	}
	
	/**
	 * 요청에 대한 정보를 업무처리 정보에 저장한다.
	 * @param requestInfo 요청 정보
	 * @param info 업무처리 정보
	 */
	public static void setRequestInfoToWorkInfo(RequestInfo requestInfo, FlowWorkInfo info) {
		info.putAdditionalProperty(KEY_REQUEST_INFO, requestInfo);
	}
	
	/**
	 * 업무처리 정보에 외부변수 리스트 정보를 저장한다.
	 * @param externalVariablesList 외부변수 리스트
	 * @param info 업무처리 정보
	 */
	public static void setExternalVariablesList(List<ExternalVariables> externalVariablesList, FlowWorkInfo info) {
		info.putAdditionalProperty(KEY_EXTERNAL_VARIABLES, externalVariablesList);
	}

	/**
	 * 업무처리 정보에서 요청에 대한 정보를 반환한다.
	 * @param info 업무처리 정보
	 * @return 요청 정보
	 */
	public static RequestInfo getRequestInfoFromWorkInfo(FlowWorkInfo info) {
		return (RequestInfo)info.getAdditionalProperty(KEY_REQUEST_INFO);
	}
	
	/**
	 * 업무처리 정보에서 외부변수 리스트를 반환한다.
	 * @param info 업무처리 정보
	 * @return 외부변수 리스트
	 */
	public static List<ExternalVariables> getExternalVariablesList(FlowWorkInfo info) {
		// The cast is unchecked. A list holding other element types only fails when an element is
		// used.
		return (List<ExternalVariables>)info.getAdditionalProperty(KEY_EXTERNAL_VARIABLES);
	}
}
