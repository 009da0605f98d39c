package com.pelvonia.asteria.flowengine2.parallel;

import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;

/**
 * 병렬처리의 완료처리를 수행하기 위한 인터페이스.<br> 
 * <br>
 * 
 */
public interface ParallelEndComponent {
	/**
	 * 병렬 출력 스트림을 설정함.
	 * @param stream	스트림 데이터 객체
	 * @throws FlowException 	처리 실패시 예외.
	 */
	public void setParallelOutputStream(StreamDataObject stream) throws FlowException;
}
